/*
 * Shows the member's loyalty QR code and sizes it to fit the screen. The view is built once and
 * cached, and the loading text is first drawn as the QR image. Each onResume starts the loading
 * animation and asks LoyaltyServiceClient for a code using the stored loyalty token. On success
 * the image is replaced; an empty reply or a failure only shows a toast. A layout listener on the
 * holder recomputes the square QR size and the text margins whenever the holder is laid out.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.LoadingAnimationManager;
import com.belvevia.Babylon.other.QrCodeGenerator;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.LoyaltyServiceClient;
import com.belvevia.Babylon.service.dto.loyalty.QrCode;
import com.belvevia.Babylon.util.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DisplayBarcodeFragment extends Fragment {

    /**
     * Host activity cast in onAttach and set to null in onDetach; onButtonPressed checks for null
     * so it does nothing while detached.
     */
    private BBFragmentManager fragmentManager;

    private View mainView;
    private LinearLayout lyHolder;
    private TextView txtInfo;
    private TextView txtDescription;
    private FrameLayout lyDisplayBarcodeHolder;
    private RelativeLayout lyAnimationHolder;
    private LoadingAnimationManager animationManager;
    private ImageView imgQrCode;

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_BARCODE = "barcode";
    private String message;
    private String barcode;

    public DisplayBarcodeFragment() {}

    /**
     * The title string goes under the literal "title" key next to the message and barcode
     * arguments.
     */
    public static DisplayBarcodeFragment newInstance(String message, String barcode) {
        DisplayBarcodeFragment fragment = new DisplayBarcodeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_BARCODE, barcode);
        args.putString("title", Util.getString(R.string.right_menu_barcode));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them message stays null.
        if (getArguments() != null) {
            message = getArguments().getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view means the widgets, the animation manager and the layout
        // listener are created only on the first call.
        if (mainView != null) {
            return mainView;
        }

        mainView = inflater.inflate(R.layout.fragment_display_barcode, container, false);
        // A clickable root consumes touches so they do not fall through to views beneath this
        // page.
        mainView.setClickable(true);

        lyHolder = (LinearLayout) mainView.findViewById(R.id.display_barcode_holder);
        txtInfo = (TextView)mainView.findViewById(R.id.display_barcode_info);
        txtDescription = (TextView)mainView.findViewById(R.id.display_barcode_description);
        lyDisplayBarcodeHolder = (FrameLayout) mainView.findViewById(R.id.display_barcode_barcode_holder);
        lyAnimationHolder = (RelativeLayout)mainView.findViewById(R.id.display_barcode_loading_holder);
        imgQrCode = (ImageView)mainView.findViewById(R.id.image_qrcode);

        animationManager = new LoadingAnimationManager(getActivity(), lyAnimationHolder);
        // Until the server answers, the loading text itself is encoded as the QR image.
        changeQrCode("QR Kod Yükleniyor...");

                // Fit the QR code into the remaining space and spread the leftover height as margins
                lyHolder.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        int infoHeight = txtInfo.getHeight();
                        int descriptionHeight = txtDescription.getHeight();
                        int additionalMargin = Util.getPx(10);
                        // The QR side is the smaller of 70% of the holder width and the height
                        // left after four extra margins and both texts. Example: holder 1000x1200,
                        // getPx(10) giving 30, texts 100 each: width 700, height 1200-120-200=880,
                        // so finalSize is 700.
                        int barcodeWidth = v.getWidth() * 70 / 100;
                        int barcodeHeight = v.getHeight() - (additionalMargin * 4) - infoHeight - descriptionHeight;
                        int finalSize = barcodeWidth <= barcodeHeight ? barcodeWidth : barcodeHeight;

                        FrameLayout.LayoutParams layoutParamsQr = (FrameLayout.LayoutParams)lyDisplayBarcodeHolder.getLayoutParams();
                        layoutParamsQr.width = finalSize;
                        layoutParamsQr.height = finalSize;
                        lyDisplayBarcodeHolder.setLayoutParams(layoutParamsQr);

                        // Leftover height is split into four equal margins above and below each
                        // text; with the numbers above, (1200-700-200)/4 = 75.
                        int margin = (v.getHeight() - finalSize - infoHeight - descriptionHeight) / 4;
                        LinearLayout.LayoutParams layoutParamsInfo = (LinearLayout.LayoutParams) txtInfo.getLayoutParams();
                        layoutParamsInfo.topMargin = margin;
                        layoutParamsInfo.bottomMargin = margin;
                        txtInfo.setLayoutParams(layoutParamsInfo);


                        LinearLayout.LayoutParams layoutParamsDescription = (LinearLayout.LayoutParams) txtDescription.getLayoutParams();
                        layoutParamsDescription.topMargin = margin;
                        layoutParamsDescription.bottomMargin = margin;
                        txtDescription.setLayoutParams(layoutParamsDescription);

                    }
                });

        return mainView;
    }

    private void changeQrCode(String code) {
        // A null code is encoded as an empty string. Before onCreateView imgQrCode is null and the
        // bitmap is dropped.
        Bitmap bmp = QrCodeGenerator.generate(500, 500, code == null ? "" : code);
        if (imgQrCode != null)
            imgQrCode.setImageBitmap(bmp);
    }

    @Override
    public void onResume() {
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenViewBarcode);
        super.onResume();
        // Every resume requests a new code; both callbacks stop the animation before anything
        // else.
        animationManager.startAnimation();
        LoyaltyServiceClient.generateQrCode(ServiceController.getLoyaltyToken(), new Callback<QrCode>() {
            @Override
            public void success(QrCode qrCode, Response response) {
                animationManager.stopAnimation();
                // A null reply, a null code or an empty code keeps the current image and only
                // shows the toast.
                if (qrCode == null || qrCode.getQrCode() == null || qrCode.getQrCode().length() <= 0) {
                    Toast.makeText(Application.getContext(), Util.getString(R.string.barcode_cant_get_barcode), Toast.LENGTH_SHORT).show();
                    return;
                }

                changeQrCode(qrCode.getQrCode());
            }

            @Override
            public void failure(RetrofitError error) {
                animationManager.stopAnimation();
                Toast.makeText(Application.getContext(), Util.getString(R.string.barcode_cant_get_barcode), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BBFragmentManager; otherwise the cast fails and is
        // rethrown with a message naming the activity.
        try {
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentManager = null;
    }
}
