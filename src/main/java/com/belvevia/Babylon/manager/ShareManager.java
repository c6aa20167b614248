/*
 * Builds one ACTION_SEND intent from a title, a url and an optional image, and starts it through a
 * chooser on the activity held in the shared instance. The chooser title follows the app language,
 * and the share type is stored on the activity just before launch.
 */
package com.belvevia.Babylon.manager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.belvevia.Babylon.ui.MainActivity;
import com.belvevia.Babylon.util.Util;

/**
 * Opens the share sheet. MainActivity writes itself into mainActivity in onCreate and reads the
 * result of SHARE_REQUEST_CODE in onActivityResult, where shareType picks the analytics label.
 */
public class ShareManager {

    public enum BBShareType {
        BBShareTypeEventFromEventDetail,
        BBShareTypeApplicationFromFriends,
        BBShareTypeRadioProgramGuide,
        BBShareTypeRadioPlayingNowFromState1,
        BBShareTypeRadioPlayingNowFromState2,
        BBShareTypeVenueFromVenueDetail,
        BBShareTypeApplicationFromCalendar,
        BBShareTypeNewsDetail
    }

    public static final int SHARE_REQUEST_CODE = 666;

    // Exists before MainActivity.onCreate writes mainActivity
    public static ShareManager shareManager = new ShareManager();

    /**
     * Must be set before shareItem runs: it supplies the content resolver and starts the chooser.
     */
    public MainActivity mainActivity;

    /**
     * Shares the title and the url as text, with the image when one is given and the phone lets
     * it be stored. The fourth argument is unused; every caller passes null.
     */
    public void shareItem(String title, String url, Bitmap image, Object extra, BBShareType type) {
        // Title "A" and url "B" give "A B"; a null title gives "B"; a null or empty url leaves
        // "A".
        String text = title == null ? "" : title;
        if (url != null && url.length() > 0) {
            text = text.length() > 0 ? text + " " + url : url;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is the raw title and may be null even when the text is not.
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        if (image != null) {
            // The stream needs the image in the media store, which needs the storage permission
            try {
                // insertImage returns null when it cannot store the image; the share then stays
                // plain text.
                String imageUri = MediaStore.Images.Media.insertImage(mainActivity.getContentResolver(), image, title, null);
                if (imageUri != null) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                }
            } catch (Exception ex) {
            }
        }

        String chooserTitle = Util.getCurrentLanguage() == Util.BBLanguage.TURKISH ? "Paylaş" : "Share";

        // Set before the chooser starts, so onActivityResult reads the type of this share.
        mainActivity.shareType = type;
        mainActivity.startActivityForResult(Intent.createChooser(intent, chooserTitle), SHARE_REQUEST_CODE);
    }
}
