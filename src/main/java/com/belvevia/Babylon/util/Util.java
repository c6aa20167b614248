/*
 * Static helpers for date reformatting, resource strings, dp-to-pixel conversion, email checks,
 * keyboard control, language detection and preference storage. Preference helpers use the default
 * SharedPreferences, while the password and tokens go through a SecurePreferences file.
 * getSecureStringValue moves values found under the serial-keyed store or in plain preferences
 * into the current secure store when it reads them. Language is resolved once and then cached in
 * static fields for the life of the process.
 */
package com.belvevia.Babylon.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.dto.User;
import com.google.gson.Gson;
import com.securepreferences.SecurePreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    static boolean languagePreferred = false;
    static BBLanguage preferredLanguage = BBLanguage.ENGLISH;

    /**
     * Parses a service timestamp shaped yyyy-MM-dd'T'HH:mm:ss and reformats it with formatTerm; a
     * time part of 14:05:00 with "HH:mm" gives "14:05". Any failure returns an empty string,
     * including null or differently shaped input and an invalid pattern.
     */
    public static String GetPieceOfDateTime(String dateStr, String formatTerm){
        String result = "";
        try {
            SimpleDateFormat formatFromService = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = formatFromService.parse(dateStr);
            SimpleDateFormat format = new SimpleDateFormat(formatTerm);
            result = format.format(date);
        } catch (Exception e) {
        }
        return  result;

    }

    // String almak için kullanılan metod

    public static String getString(int res) {
        String msg = Application.getContext().getResources().getString(res);
        return msg;
    }

    /**
     * Multiplies by screen density and truncates toward zero: at density 1.5, 10 dp gives 15 px
     * and 3 dp gives 4 (from 4.5).
     */
    public static int getPx(int dp) {
        float scale = Application.getContext().getResources().getDisplayMetrics().density;
        int px = (int) (dp * scale);

        return px;
    }

    public static int getPx(float dp) {
        return (int) (dp * Application.getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps the top-left region the size of the view. The view must be laid out and no larger than
     * the bitmap, or Bitmap.createBitmap throws.
     */
    public static Bitmap cropBitmap(Bitmap orginalBitmap, View view){
        return Bitmap.createBitmap(orginalBitmap, 0, 0, view.getWidth(), view.getHeight());
    }

    public static boolean isEmailAddressValid(String email) {
        boolean isValid = false;

        String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern p = Pattern.compile(ePattern);
        Matcher m = p.matcher(email);

        isValid = m.matches();
        return isValid;
    }

    /**
     * Reads the lang resource once: "tr" selects TURKISH and anything else ENGLISH. Both branches
     * set languagePreferred, so later calls return the cached value.
     */
    public static BBLanguage getCurrentLanguage() {

        if (languagePreferred) {
            return preferredLanguage;
        } else {
            String lang = Application.getContext().getResources().getString(R.string.lang);
            if (lang != null && lang.equals("tr")) {
                languagePreferred = true;
                preferredLanguage = BBLanguage.TURKISH;
            } else {
                languagePreferred = true;
                preferredLanguage = BBLanguage.ENGLISH;
            }
        }

        return preferredLanguage;
    }

    public static void hideKeyboard(Activity activity) {
        try{
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // getCurrentFocus is null when nothing has focus; the resulting exception is
            // swallowed, so the call then does nothing.
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);

        } catch(Exception e) {
        }
    }

    public static void showKeyboard(Activity activity) {
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
        }
    }

    public enum BBLanguage {
        ENGLISH, TURKISH
    }

    public static SecurePreferences getSecurePreferences(){
        // No password: the library keeps its own random key in the app's private file.
        SecurePreferences prefs = new SecurePreferences(Application.getContext(), "", "prefs.xml");

        return prefs;
    }

    /**
     * The username comes from plain preferences and the password and tokens from the secure store;
     * missing values come back as empty strings.
     */
    public static User getUserInfo(){
        User user = new User();
        user.username =  getStringValueFromPrefs("username","");
        user.password =  getSecureStringValue("password","");
        user.facebookToken =  getSecureStringValue("fbToken","");
        user.accessToken = getSecureStringValue("accessToken", "");
        return user;
    }

    public static void setUserInfo(User user){
        writeStringValueToPrefs("username", user.username);
        writeSecureStringValue("password", user.password);
        writeSecureStringValue("fbToken", user.facebookToken);
        writeSecureStringValue("accessToken", user.accessToken);
    }

    /**
     * Looks first in the current secure store. When the key exists there but reads as null, it
     * tries the serial-keyed store. Last it tries plain preferences. A value found in a fallback
     * is written back to the current secure store, which also removes any plain copy. defaultValue
     * is returned only when all three lookups give nothing.
     */
    private static String getSecureStringValue(String key, String defaultValue) {
        SecurePreferences prefs = getSecurePreferences();
        String value = prefs.getString(key, null);
        if (value == null && prefs.contains(key)) {
            // Stored under the former serial-number key: read it once and store it again.
            value = new SecurePreferences(Application.getContext(), Build.SERIAL, "prefs.xml").getString(key, null);
            if (value != null) {
                writeSecureStringValue(key, value);
            }
        }
        if (value != null) {
            return value;
        }
        String stored = getStringValueFromPrefs(key, null);
        if (stored == null) {
            return defaultValue;
        }
        writeSecureStringValue(key, stored);
        return stored;
    }

    /**
     * A null value removes the entry. After a synchronous commit, the same key is removed from
     * plain preferences, so the value is kept only in the secure store.
     */
    private static void writeSecureStringValue(String key, String value) {
        SharedPreferences.Editor editor = getSecurePreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
        writeStringValueToPrefs(key, null);
    }

    /**
     * Keeps the stored username and writes empty strings for the password and tokens; these are
     * stored rather than removed.
     */
    public static void clearUserInfo(){
        User user = new User();
        user.username =  getStringValueFromPrefs("username","");
        user.password =  "";
        user.facebookToken =  "";
        user.accessToken = "";
        setUserInfo(user);
    }

    public static void skipTutorial() {
        writeBoolValueToPrefs("skip_tutorial", true);
    }

    public static boolean getTutorialSkipInfo() {
        return getBoolValueFromPrefs("skip_tutorial", false);
    }

    /**
     * Posting defers the check until the view has laid out its text, so getLineCount reflects real
     * wrapping. With lineCountBound 2 and text on 3 lines, the size becomes newTextSize sp and the
     * text is limited to 2 lines.
     */
    public static void setTitleLength(final TextView textView, final int lineCountBound, final float newTextSize) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                int lineCount = textView.getLineCount();
                if (lineCount > lineCountBound) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize);
                    textView.setMaxLines(lineCountBound);
                }
            }
        });
    }

    public static String getStringValueFromPrefs(String key, String defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

        return sharedPref.getString(key, defaultValue);
    }

    public static int getIntValueFromPrefs(String key, int defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

        return sharedPref.getInt(key, defaultValue);
    }

    public static boolean getBoolValueFromPrefs(String key, boolean defaultValue){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

        return sharedPref.getBoolean(key, defaultValue);
    }

    /**
     * A null value removes the key, so a later read returns the caller's default.
     */
    public static void writeStringValueToPrefs(String key, String value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        if(value == null) {
            editor.remove(key);
        }else {
            editor.putString(key, value);
        }

        editor.commit();
    }

    public static void writeIntValueToPrefs(String key, int value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(key, value);

        editor.commit();
    }


    public static void writeBoolValueToPrefs(String key, boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(key, value);

        editor.commit();
    }

    public static String convertObjectToJson(Object o) {
        Gson g = new Gson();
        return g.toJson(o);
    }

    /**
     * Copies by serialising to JSON and back with Gson, so only the fields Gson writes are copied.
     * On any failure it prints the stack trace and returns null.
     */
    public static <T> T deepCopy(T object, Class<T> type) {
        T result = null;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(gson.toJson(object, type), type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
