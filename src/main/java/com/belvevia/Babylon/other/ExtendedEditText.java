/*
 * Handles the Back key on a barcode text field before the soft keyboard consumes it: it restores
 * the scanner view, reflows the bottom panel and restarts the camera in the fragment found by tag.
 * setActivity must be called before Back is pressed, because the fragment lookup goes through that
 * activity.
 */
package com.belvevia.Babylon.other;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.ui.EnterBarcodeFragment;

public class ExtendedEditText extends EditText {
    /**
     * Supplies the support fragment manager used to find EnterBarcodeFragment; it stays null until
     * setActivity is called.
     */
    private FragmentActivity activity;

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context) {
        super(context);
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean ret;
        // Only Back is handled here; every other key goes to the default pre-IME handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back while typing a code: show the scanner again and restart the camera
            dispatchKeyEvent(event);
            // Assumes the field sits exactly three levels below a RelativeLayout that holds both
            // the scanner and the bottom layout; any other nesting fails the cast.
            RelativeLayout layoutBarcodeTop = (RelativeLayout) getParent().getParent().getParent();
            layoutBarcodeTop.findViewById(R.id.barcode_scanner_layout).setVisibility(View.VISIBLE);
            LinearLayout lCodeBottom = (LinearLayout) layoutBarcodeTop.findViewById(R.id.layout_barcode_bottom);
            ((RelativeLayout.LayoutParams) lCodeBottom.getLayoutParams()).addRule(RelativeLayout.BELOW, 0);
            // The fragment must have been added with its class name as tag; if it was not, the
            // lookup returns null and startCamera fails.
            EnterBarcodeFragment enterBarcodeFromEvent = (EnterBarcodeFragment) activity.getSupportFragmentManager().findFragmentByTag(EnterBarcodeFragment.class.getName());
            enterBarcodeFromEvent.startCamera();
            // Returning false leaves the event unconsumed, so normal Back handling still runs
            // after the scanner is restored.
            ret = false;
        } else {
            ret = super.onKeyPreIme(keyCode, event);
        }
        return ret;
    }
}
