/*
 * Shows a single loyalty campaign: its title, description, venues, date range, hours, valid
 * weekdays and image. newInstance puts the campaign into the arguments as Gson JSON and onCreate
 * reads it back. onCreateView inflates the layout once and fills it through updateCampaign.
 * updateCampaign chooses the English texts when that language is active and they are present, and
 * calls setCampaignDays to turn the validDays bitmask into a label. The barcode button opens
 * DisplayBarcodeFragment through the host BBFragmentManager and logs an analytics event, and
 * onResume reports the screen name.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.service.dto.loyalty.Campaign;
import com.belvevia.Babylon.service.dto.loyalty.CampaignBenefit;
import com.belvevia.Babylon.util.Util;
import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class CampaignDetailFragment extends Fragment {

    private BBFragmentManager fragmentManager;

    private View mainView;

    private Button btnShowBarcode;

    private TextView txtCampaignTitle;
    private TextView txtCampaignInfo;
    private TextView txtCampaignVenue;
    private TextView txtCampaignDates;
    private TextView txtCampaignHours;
    private ImageView imgCampaignImage;

    /**
     * Read in onCreate from the arguments, where newInstance puts the campaign as JSON beside the
     * title, so each instance, restored ones too, shows its own campaign.
     */
    private Campaign mCampaign;

    public static CampaignDetailFragment newInstance(Campaign campaign) {
        CampaignDetailFragment fragment = new CampaignDetailFragment();
        Bundle args = new Bundle();
        // A title string taken from resources is stored next to the campaign JSON in the same
        // bundle.
        args.putString("title", Util.getString(R.string.campaigns_title));
        args.putString("campaign", new Gson().toJson(campaign));
        fragment.setArguments(args);
        return fragment;
    }

    public CampaignDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs arguments to be set, as newInstance does; if the "campaign" entry is missing,
        // Gson returns null and updateCampaign then leaves the views unfilled.
        mCampaign = new Gson().fromJson(getArguments().getString("campaign"), Campaign.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is reused on later calls, so the fields are looked up and filled only once,
        // from the campaign read in onCreate.
        if (mainView != null) {
            return mainView;
        }

        mainView = inflater.inflate(R.layout.fragment_campaign_detail, container, false);
        mainView.setClickable(true);

        btnShowBarcode = (Button) mainView.findViewById(R.id.campaign_show_barcode);

        txtCampaignTitle = (TextView) mainView.findViewById(R.id.campaign_title);
        txtCampaignInfo = (TextView) mainView.findViewById(R.id.campaign_info);
        txtCampaignVenue = (TextView) mainView.findViewById(R.id.campaign_venue);
        txtCampaignDates = (TextView) mainView.findViewById(R.id.campaign_dates);
        txtCampaignHours = (TextView) mainView.findViewById(R.id.campaign_hours);
        imgCampaignImage = (ImageView) mainView.findViewById(R.id.campaign_image);

        btnShowBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The barcode page is opened first and the analytics event is sent afterwards.
                fragmentManager.openPage(DisplayBarcodeFragment.newInstance("message", "barcode"));

                AnalyticsManager
                        .getSharedManager()
                        .sendAnalyticsProcessWithType(
                                AnalyticsManager.BBAnalyticsProcessGoToShowBarcodeFromCampaignDetail,
                                AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther
                        );
            }
        });

        updateCampaign();

        return mainView;
    }

    /**
     * Fills every view from mCampaign. It must run after the views have been looked up in
     * onCreateView, and it returns without touching them when there is no campaign.
     */
    private void updateCampaign() {
        if (mCampaign == null) {
            return;
        }

        // The English name is used only when English is the current language and campaignNameEn is
        // non-null and non-empty; in every other case campaignName is shown, even if it is null.
        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH && mCampaign.campaignNameEn != null
                && mCampaign.campaignNameEn.length() > 0) {
            txtCampaignTitle.setText(mCampaign.campaignNameEn);
        } else {
            txtCampaignTitle.setText(mCampaign.campaignName);
        }

        if (Util.getCurrentLanguage() == Util.BBLanguage.ENGLISH && mCampaign.mobileDescriptionEn != null
                && mCampaign.mobileDescriptionEn.length() > 0) {
            txtCampaignInfo.setText(mCampaign.mobileDescriptionEn);
        } else {
            txtCampaignInfo.setText(mCampaign.mobileDescription);
        }

        try {
            List<String> storeNames = new ArrayList<String>();
            boolean concatStoreNames = true;
            // One particular StoreName literal replaces the whole list: the loop stops as soon as
            // that literal appears and nothing is joined. Otherwise every non-null name is joined
            // with ", ", so names A, null, B produce "A, B".
            for (CampaignBenefit campaignBenefit : mCampaign.campaignBenefits) {
                String storeName = campaignBenefit.StoreName;
                if(storeName!=null && storeName.equals("Tüm mekanlar")) {
                    txtCampaignVenue.setText("Tüm mekanlar");
                    concatStoreNames = false;
                    break;
                } else if (storeName!=null){
                    storeNames.add(storeName);
                }
            }
            if(concatStoreNames){
                txtCampaignVenue.setText(TextUtils.join(", ",storeNames));
            }

        } catch (Exception e) {
            // Any exception in the venue step, such as a null campaignBenefits list breaking the
            // for-each loop, leaves the venue text empty.
            txtCampaignVenue.setText("");
        }

        txtCampaignDates.setText(Util.GetPieceOfDateTime(mCampaign.getStartDate(), "dd.MM.yyyy") + " - " + Util.GetPieceOfDateTime(mCampaign.getEndDate(), "dd.MM.yyyy"));
        // Keeps the first five characters of each time string, so "09:30:00" is shown as "09:30".
        // Each time string must therefore have at least five characters.
        txtCampaignHours.setText(mCampaign.getStartTime().substring(0, 5) + " - " + mCampaign.getEndTime().substring(0, 5));

        setCampaignDays();

        // Ion loads the image from the URL into the ImageView in the background.
        Ion.with(imgCampaignImage).load(mCampaign.getCampaignImageURL());
    }

    /**
     * Decodes validDays as a seven-bit weekday mask. Bit 6 (64) stands for Monday and each lower
     * bit for the next day, down to bit 0 (1) for Sunday. Days are listed from Monday to Sunday
     * and joined with " - ". Only the low seven bits are read, so higher bits have no effect.
     */
    private void setCampaignDays() {
        TextView txtValidDays = (TextView) mainView.findViewById(R.id.campaign_days);
        int number = mCampaign.validDays;

        // Zero leaves the text from the layout unchanged. The values 127, 124 (Monday to Friday)
        // and 3 get fixed labels.
        if (number == 0) {
            return;
        } else if (number == 127) {
            txtValidDays.setText("All Days");
            return;
        } else if (number == 124) {
            txtValidDays.setText("Week Days");
            return;
        } else if (number == 3) {
            txtValidDays.setText("Weekend Days");
            return;
        }

        // Example: 40 has bits 5 and 3 set, so only sixthBit and fourthBit are true, which gives
        // tuesday + " - " + thursday. With 65, bits 6 and 0 give monday followed by sunday.
        boolean firstBit = ((number >> 0) & 1) != 0;
        boolean secondBit = ((number >> 1) & 1) != 0;
        boolean thirdBit = ((number >> 2) & 1) != 0;
        boolean fourthBit = ((number >> 3) & 1) != 0;
        boolean fifthBit = ((number >> 4) & 1) != 0;
        boolean sixthBit = ((number >> 5) & 1) != 0;
        boolean seventhBit = ((number >> 6) & 1) != 0;

        String str = "";
        boolean isStrAdded = false;
        String monday = "Pazartesi";
        String tuesday = "Salı";
        String wednesday = "Çarşamba";
        String thursday = "Perşembe";
        String friday = "Cuma";
        String saturday = "Cumartesi";
        String sunday = "Pazar";

        if (seventhBit) {
            str = str + monday;
            isStrAdded = true;
        }
        if (sixthBit) {
            // isStrAdded puts a separator before a day only when an earlier day has already been
            // written, so no label starts with " - ".
            if (isStrAdded) {
                str = str + " - ";
            } else {
                isStrAdded = true;
            }
            str = str + tuesday;
        }
        if (fifthBit) {
            if (isStrAdded) {
                str = str + " - ";
            } else {
                isStrAdded = true;
            }
            str = str + wednesday;
        }
        if (fourthBit) {
            if (isStrAdded) {
                str = str + " - ";
            } else {
                isStrAdded = true;
            }
            str = str + thursday;
        }
        if (thirdBit) {
            if (isStrAdded) {
                str = str + " - ";
            } else {
                isStrAdded = true;
            }
            str = str + friday;
        }
        if (secondBit) {
            if (isStrAdded) {
                str = str + " - ";
            } else {
                isStrAdded = true;
            }
            str = str + saturday;
        }
        // Sunday comes last, so this block writes the separator when needed but does not set
        // isStrAdded, since nothing follows it.
        if (firstBit) {
            if (isStrAdded) {
                str = str + " - ";
            }
            str = str + sunday;
        }

        txtValidDays.setText(str);
    }

    public void onButtonPressed(Uri uri) {
        if (fragmentManager != null) {
            fragmentManager.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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

    @Override
    public void onResume() {
        // The screen-name event is sent before super.onResume runs.
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenCampaignDetail);
        super.onResume();
    }
}
