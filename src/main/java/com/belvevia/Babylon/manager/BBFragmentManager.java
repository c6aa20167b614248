/*
 * Declares the callbacks a fragment uses to drive its host: opening and popping pages, menu and
 * popup control, applying event filters and quitting.
 */
package com.belvevia.Babylon.manager;

import android.net.Uri;
import android.support.v4.app.Fragment;

public interface BBFragmentManager {
    void openPage(Fragment fragment);
    void pop();
    void popAll();
    void quitApplication();
    void openMenu();
    void closeMenu();
    void openPopup(Fragment fragment, String tag, final String title, Boolean containsEditText, Boolean dateButtons);
    void applyEventFilter(FilterManager.EventFilterManager filter);

    void onFragmentInteraction(Uri uri);
}
