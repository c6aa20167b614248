/*
 * Shows one venue's details, looked up in Cache by the id passed in newInstance, along with an
 * image gallery pager, buttons that open the venue's web page and map, and a share action.
 * onCreateView builds the view only once and hands back the same root on later calls. Each build
 * asks ServiceController for the detail and fills the fields from whatever Cache already holds.
 * Data changes reported through OnDataUpdated refill the fields and refresh the gallery. This
 * listener is registered in onResume and removed in onDetach. The gallery adapter reads the cached
 * "ImageList" gallery every time it counts pages, caps pages at five to match the five indicator
 * circles, and shows or hides the gallery section as a side effect.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.ShareManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.Cache;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.dto.cms.Gallery;
import com.belvevia.Babylon.service.dto.cms.Venue;
import com.belvevia.Babylon.util.Util;
import com.koushikdutta.ion.Ion;

public class VenueDetailFragment extends Fragment implements DataListener {
    private static final String ARG_ID = "id";

    /**
     * This is the key for every Cache lookup. Each handler re-reads the cache with it at use time
     * instead of keeping a Venue object.
     */
    private String mId;
    private VenueGalleryPagerAdapter mVenueGalleryPagerAdapter;
    private ViewPager mViewPager;
    private Button btnShowMap;
    private Button btnShowMenus;

    private TextView txtDescription;
    private TextView txtAddress;
    private TextView txtPhone;
    private TextView txtEmail;
    private ImageView imgFeatured;
    private TextView txtTitle;
    /**
     * Holds the root built on the first onCreateView, so later view creations reuse it together
     * with its bound fields and listeners.
     */
    private View mainView;
    private BBFragmentManager fragmentManager;


    public static VenueDetailFragment newInstance(String venueId) {
        VenueDetailFragment fragment = new VenueDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, venueId);
        args.putString("title", Util.getString(R.string.venues_title));

        fragment.setArguments(args);
        return fragment;
    }


    public VenueDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString(ARG_ID);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a second call the saved root is returned as is, so no new service request is sent and
        // no listeners are attached again.
        if (mainView != null)
            return mainView;
        else {

            View view = inflater.inflate(R.layout.fragment_venue_detail, container, false);
            mainView = view;
            // A clickable root takes taps on its empty areas itself, so those taps do not reach
            // views behind it.
            mainView.setClickable(true);


            // The request only starts the load, and results come back through OnDataUpdated. The
            // fields are filled at the end of this method from the current cache contents, which
            // may still be empty.
            ServiceController.getVenueDetail(mId);

            txtTitle = (TextView) mainView.findViewById(R.id.venue_detail_title);
            txtDescription = (TextView) mainView.findViewById(R.id.venue_detail_desc);
            txtAddress = (TextView) mainView.findViewById(R.id.venue_detail_address);
            txtPhone = (TextView) mainView.findViewById(R.id.venue_detail_phone);
            txtEmail = (TextView) mainView.findViewById(R.id.venue_detail_email);

            imgFeatured = (ImageView) mainView.findViewById(R.id.venue_detail_image);
            mVenueGalleryPagerAdapter = new VenueGalleryPagerAdapter();
            mViewPager = (ViewPager) view.findViewById(R.id.pager_venue_gallery);
            mViewPager.setAdapter(mVenueGalleryPagerAdapter);

            // setOnPageChangeListener replaces any listener set earlier instead of adding one.
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                    // Each case turns one of the five circles white and the rest black. getCount
                    // never returns more than five, so the default branch is reached for position
                    // 4 and lights the fifth circle.
                    switch (position) {
                        case 0:
                            getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_white);
                            getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_black);
                            break;
                        case 1:
                            getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_white);
                            getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_black);
                            break;
                        case 2:
                            getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_white);
                            getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_black);
                            break;
                        case 3:
                            getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_white);
                            getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_black);
                            break;
                        default:
                            getView().findViewById(R.id.pager_gallery_circle_1).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_2).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_3).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_4).setBackgroundResource(R.drawable.pager_circle_black);
                            getView().findViewById(R.id.pager_gallery_circle_5).setBackgroundResource(R.drawable.pager_circle_white);
                            break;
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            btnShowMenus = (Button) view.findViewById(R.id.venue_detail_button_show_menus);
            btnShowMenus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The detail is read at click time, so the button does nothing until the venue
                    // is cached and has a web URL.
                    Venue venueDetail = Cache.getVenueDetail(mId);

                    if (venueDetail != null && venueDetail.getWebUrl() != null) {


                        String url = venueDetail.getWebUrl();
                        if (!url.startsWith("http") && !url.startsWith("https"))
                            url = "http://" + venueDetail.getWebUrl();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                        // The analytics event is sent only after the browser intent has been
                        // started.
                        AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToVenueWebPageFromVenueDetail, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);

                    }
                }
            });

            btnShowMap = (Button) view.findViewById(R.id.venue_detail_button_show_map);
            btnShowMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Venue venue = Cache.getVenueDetail(mId);
                    if (venue != null) {
                        // The map page is opened through the host and then given the cached venue
                        // object directly.
                        VenueMapFragment mapFragment = VenueMapFragment.newInstance(venue.getId(), venue.getTitle());
                        fragmentManager.openPage(mapFragment);
                        mapFragment.updateVenue(venue);
                        AnalyticsManager.getSharedManager().sendAnalyticsProcessWithType(AnalyticsManager.BBAnalyticsProcessGoToVenueMapFromVenueDetail, AnalyticsManager.BBAnalyticsProcessType.BBAnalyticsProcessTypeScreenChangeOther);
                    }

                }
            });

            View vwShare = mainView.findViewById(R.id.venue_detail_share);
            vwShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Venue venue = Cache.getVenueDetail(mId);
                    if(venue!=null) {
                        // This looks up the same view that the imgFeatured field points to,
                        // reading its drawable at click time.
                        ImageView imgFeatured = (ImageView) mainView.findViewById(R.id.venue_detail_image);
                        Bitmap bitmap = null;
                        if (imgFeatured != null) {
                            // An image loaded through Ion may not be a BitmapDrawable, so this
                            // falls back to asking Ion for the bitmap. If the view is missing, the
                            // bitmap stays null and is passed to shareItem as null.
                            if (imgFeatured.getDrawable() instanceof BitmapDrawable) {
                                bitmap = ((BitmapDrawable) imgFeatured.getDrawable()).getBitmap();
                            } else {
                                bitmap = Ion.with(imgFeatured).getBitmap();
                            }
                        }
                        ShareManager.shareManager.shareItem(venue.getTitle(), venue.getWebUrl(), bitmap, null, ShareManager.BBShareType.BBShareTypeVenueFromVenueDetail);
                    }
                }
            });

            // Fills the screen from the cache right away. If the venue is not cached yet,
            // updateVenue does nothing and the layout's default text stays until data arrives.
            updateVenue(Cache.getVenueDetail(mId));

        }
        return mainView;


    }


    /**
     * Writes the venue's fields into the views bound in onCreateView, so it must not run before
     * that. A null venue leaves the screen unchanged.
     */
    public void updateVenue(Venue venue) {
        if (venue != null) {
            txtTitle.setText(venue.getTitle());
            txtDescription.setText(venue.getDescription());
            txtAddress.setText(venue.getAddress());


            // Ten digits are formatted: "5321234567" becomes "0532 123 45 67". Any other number
            // is shown as it is.
            if (venue.getPhone() != null && venue.getPhone().matches("[0-9]{10}")) {

                // Formats a ten-digit number as "0XXX XXX XX XX"
                String phone = venue.getPhone();
                // For "5321234567", the area code is "532" and the subscriber number is "1234567",
                // which is split into "123", "45" and "67". The leading "0" is added when the
                // string is joined.
                String areaCode = phone.substring(0, 3);
                String subscriberNumber = phone.substring(3, 10);
                String firstPart = subscriberNumber.substring(0, 3);
                String secondPart = subscriberNumber.substring(3, 5);
                String thirdPart = subscriberNumber.substring(5, 7);

                phone = "0" + areaCode + " " + firstPart + " " + secondPart + " " + thirdPart;

                txtPhone.setText(phone);
            } else {
                txtPhone.setText(venue.getPhone());
            }

            txtEmail.setText(venue.getEmail());

            // Ion loads the extra-large image into the featured view asynchronously. The venue's
            // image set is read without a null check.
            Ion.with(imgFeatured).load(venue.getImages().getExtraLarge());

        }
    }


    @Override
    public void OnDataUpdated(String query, Object result) {
        updateVenue(Cache.getVenueDetail(mId));
        // Because getItemPosition returns POSITION_NONE, this rebuilds every gallery page, and
        // getCount recomputes the page count and the gallery visibility.
        mVenueGalleryPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // Registration happens on every resume, but it is removed only in onDetach, so pausing the
        // fragment does not stop updates.
        ServiceController.registerDataListener("venue-detail", this);
        AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenVenueDetail);
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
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
            // A host that does not implement BBFragmentManager fails here, and the exception is
            // thrown again with a message naming the host.
            fragmentManager = (BBFragmentManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Stops data updates before the fragment and its host are separated.
        ServiceController.unregisterDataListener("venue-detail", this);

        super.onDetach();
        fragmentManager = null;
    }

    /**
     * Shows or hides the gallery title, separator and container together, and hides the indicator
     * circles beyond size. For example, size 3 hides circles 4 and 5, while size 5 or any size not
     * listed hides none. Circles are never made visible again here. Nothing happens while
     * getView() is null, which includes a count taken during the first onCreateView.
     */
    private void toggleGallery(Boolean visible, int size) {


        if (getView() != null) {
            View view = getView();
            TextView txtGallery = (TextView) view.findViewById(R.id.text_venue_gallery);
            View vwSeparator = view.findViewById(R.id.view_gallery_separator);
            RelativeLayout lytGallery = (RelativeLayout) view.findViewById(R.id.layout_venue_gallery);

            if (!visible) {
                txtGallery.setVisibility(View.GONE);
                vwSeparator.setVisibility(View.GONE);
                lytGallery.setVisibility(View.GONE);


            } else {
                txtGallery.setVisibility(View.VISIBLE);
                vwSeparator.setVisibility(View.VISIBLE);
                lytGallery.setVisibility(View.VISIBLE);

                switch (size) {
                    case 1:
                        view.findViewById(R.id.pager_gallery_circle_2).setVisibility(View.GONE);
                        view.findViewById(R.id.pager_gallery_circle_3).setVisibility(View.GONE);
                        view.findViewById(R.id.pager_gallery_circle_4).setVisibility(View.GONE);
                        view.findViewById(R.id.pager_gallery_circle_5).setVisibility(View.GONE);

                        break;
                    case 2:
                        view.findViewById(R.id.pager_gallery_circle_3).setVisibility(View.GONE);
                        view.findViewById(R.id.pager_gallery_circle_4).setVisibility(View.GONE);
                        view.findViewById(R.id.pager_gallery_circle_5).setVisibility(View.GONE);

                        break;
                    case 3:
                        view.findViewById(R.id.pager_gallery_circle_4).setVisibility(View.GONE);
                        view.findViewById(R.id.pager_gallery_circle_5).setVisibility(View.GONE);

                        break;
                    case 4:
                        view.findViewById(R.id.pager_gallery_circle_5).setVisibility(View.GONE);

                        break;

                    default:
                        break;
                }
            }
        }


    }


    /**
     * Builds one page per item of the venue's first gallery whose type is "ImageList", reading the
     * cached venue each time.
     */
    public class VenueGalleryPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // Every page gets a new inflated view, because POSITION_NONE makes pages rebuild on
            // each refresh.
            View view = LayoutInflater.from(collection.getContext()).inflate(R.layout.include_event_gallery, null);

            ImageView galleryImage = (ImageView) view.findViewById(R.id.event_gallery_image);

            Venue venue = Cache.getVenueDetail(mId);


            if (venue.getGalleries() != null) {
                if (venue.getGalleries().size() > 0) {
                    Gallery imageListGallery = null;
                    for (Gallery gallery : venue.getGalleries()) {
                        // The first gallery of type "ImageList" is used, and any later ones are
                        // ignored.
                        if (gallery.getType().equals("ImageList")) {
                            imageListGallery = gallery;
                            break;
                        }
                    }
                    // The page position indexes straight into the gallery items, and getCount
                    // keeps the position below five and below the item count.
                    Ion.with(galleryImage).load(imageListGallery.getItems().get(position).getImages().getLarge());
                }
            }

            collection.addView(view);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged in OnDataUpdated drop all pages
            // and load them again.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {

            // The count is recomputed from the cache on every call, and the gallery section is
            // updated as a side effect. For example, 7 items give 5 pages with all circles shown,
            // 3 items give 3 pages with circles 4 and 5 hidden, and no ImageList items give 0
            // pages with the section hidden. When the venue is not cached, the result is 0 and the
            // visibility is left unchanged.
            Venue venue = Cache.getVenueDetail(mId);

            if (venue != null) {
                Gallery imageListGallery = null;
                if (venue.getGalleries() != null) {
                    for (Gallery gallery : venue.getGalleries()) {
                        if (gallery.getType().equals("ImageList")) {
                            imageListGallery = gallery;
                            break;
                        }
                    }
                }
                if (imageListGallery != null && imageListGallery.getItems().size() != 0) {
                    // At most five pages, one per indicator circle
                    if (5 > imageListGallery.getItems().size()) {
                        toggleGallery(true, imageListGallery.getItems().size());
                        return imageListGallery.getItems().size();

                    } else {
                        toggleGallery(true, 5);
                        return 5;


                    }

                } else {
                    toggleGallery(false, 0);
                    return 0;

                }

            } else {

                return 0;
            }


        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // Pages are keyed by their own view, so a page matches only the exact view returned
            // from instantiateItem.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
}
