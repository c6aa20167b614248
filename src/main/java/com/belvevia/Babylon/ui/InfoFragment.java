/*
 * Shows the app's version name and links to the agreement, tutorial and contact pages, and runs a
 * membership cancellation flow. Pages open through the hosting activity, which onAttach casts to
 * BBFragmentManager and onDetach clears. Cancelling asks for confirmation in an AlertViewManager
 * prompt. Confirming calls ServiceController.cancelMember, and the reply comes back through
 * OnDataUpdated under the "cancel-member" tag registered in onResume. If the reply's JSON "Status"
 * is true, the fragment stops playback, hides both players, unregisters push notifications, pops
 * the back stack and quits; any other outcome shows an error toast.
 */
package com.belvevia.Babylon.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;
import com.belvevia.Babylon.manager.AlertViewManager;
import com.belvevia.Babylon.manager.AnalyticsManager;
import com.belvevia.Babylon.manager.BBFragmentManager;
import com.belvevia.Babylon.manager.PushNotificationManager;
import com.belvevia.Babylon.manager.RadioManager;
import com.belvevia.Babylon.manager.SpotifyPlayerManager;
import com.belvevia.Babylon.other.ServiceController;
import com.belvevia.Babylon.service.DataListener;
import com.belvevia.Babylon.service.LoyaltyServiceClient;
import com.belvevia.Babylon.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BBFragmentManager} interface
 * to handle interaction events.
 * Use the {@link InfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InfoFragment extends Fragment implements DataListener{
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private TextView txtVersion, txtBtnNonDisclosureAgreement, txtContact, txtTutorial, txtCancel;
	private View mainView;
	/**
	 * Host activity seen as BBFragmentManager. It is non-null only between onAttach and onDetach,
	 * and the click handlers and OnDataUpdated dereference it without a check.
	 */
	private BBFragmentManager fragmentManager;
	private AlertViewManager alertViewManager;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment. The parameters are not used.
	 *
	 * @return A new instance of fragment InfoFragment.
	 */
	public static InfoFragment newInstance(String param1, String param2) {
		InfoFragment fragment = new InfoFragment();
		Bundle args = new Bundle();
		// Only a "title" key is stored here, so the ARG_PARAM1 and ARG_PARAM2 lookups in onCreate
		// find nothing and both fields stay null.
		args.putString("title", "INFO");
		fragment.setArguments(args);
		return fragment;
	}
	public InfoFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Returns the view inflated earlier by this instance, for example when coming back from
		// the back stack, so the listeners and the alert manager are built only once.
		if(mainView != null) {
			return mainView;
		}

		// Inflate the layout for this fragment
		mainView = inflater.inflate(R.layout.fragment_info, container, false);

		txtVersion = (TextView)mainView.findViewById(R.id.info_version);
		txtBtnNonDisclosureAgreement = (TextView)mainView.findViewById(R.id.info_agreement);
		txtContact = (TextView)mainView.findViewById(R.id.info_contact);
		txtTutorial = (TextView)mainView.findViewById(R.id.info_tutorial);
		txtCancel = (TextView)mainView.findViewById(R.id.info_cancel_member);

		// The alert overlay is attached to the main layout and is shared by the cancel prompt and
		// by OnDataUpdated, which hides it after a successful cancellation.
		alertViewManager = new AlertViewManager((RelativeLayout)mainView.findViewById(R.id.layout_info_main));

		// The version name is read from the package manager, and any exception is swallowed, so on
		// failure the text view keeps its layout default.
		try {
			PackageInfo pInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
			txtVersion.setText(pInfo.versionName);
		} catch ( Exception ignored ) {}

		txtBtnNonDisclosureAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentManager.openPage(AgreementFragment.newInstance(false));
			}
		});

		txtTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentManager.openPage(TutorialFragment.newInstance(true));
			}
		});

		txtContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentManager.openPage(ContactFormFragment.newInstance(null, null));
			}
		});

		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The prompt gets two callbacks. The first sends the cancellation request and the
				// second only hides the alert. The alert stays up after the request is sent until
				// OnDataUpdated sees a true status.
				alertViewManager.showPromptWithCallback(null, Util.getString(R.string.other_cancel_member_sure), Util.getString(R.string.other_cancel_member), Util.getString(R.string.other_cancel_member_cancel), new Callback() {
					@Override
					public void success(Object o, Response response) {
						// The request runs asynchronously and its response is delivered to
						// OnDataUpdated with the "cancel-member" tag, not to this callback.
						ServiceController.cancelMember(LoyaltyServiceClient.getMember().EntityModel.MemberGuid);
					}

					@Override
					public void failure(RetrofitError error) {

					}
				}, new Callback() {
					@Override
					public void success(Object o, Response response) {
						alertViewManager.hideAlert();
					}

					@Override
					public void failure(RetrofitError error) {

					}
				});
			}
		});

		return mainView;
	}

	/**
	 * Passes the URI to the host only while attached; after onDetach it does nothing.
	 */
	public void onButtonPressed(Uri uri) {
		if (fragmentManager != null) {
			fragmentManager.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the cast fails, it is rethrown as a ClassCastException that names the activity.
			fragmentManager = (BBFragmentManager) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered on each resume and removed only in onDetach, so it stays
		// registered while the fragment is paused.
		ServiceController.registerDataListener("cancel-member", this);
		AnalyticsManager.getSharedManager().sendAnalyticsScreenName(AnalyticsManager.BBAnalyticsScreenInfo);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		ServiceController.unregisterDataListener("cancel-member", this);
		fragmentManager = null;
	}

	@Override
	public void OnDataUpdated(String tag, Object data) {
		if(tag.equals("cancel-member")) {
			// Null data means the request produced no response, and the user sees the same error
			// toast as for a false status.
			if(data == null) {
				Toast.makeText(Application.getContext(), Util.getString(R.string.info_cancel_member_error), Toast.LENGTH_SHORT).show();
			} else {
				Response result = (Response)data;
				// The cast assumes the body is a TypedByteArray. Its raw bytes are decoded with
				// the platform default charset before JSON parsing.
				String resultJSON = new String(((TypedByteArray) result.getBody()).getBytes());
				try {
					JSONObject json = new JSONObject(resultJSON);
					// getBoolean throws JSONException if "Status" is missing or not a boolean, and
					// the catch below turns that into the error toast.
					boolean resultValue = json.getBoolean("Status");
					if(resultValue) {
						alertViewManager.hideAlert();

						// Only a player that is actually running is stopped, and then both player
						// bars are hidden and the bottom padding is removed.
						if(RadioManager.getInstance().isRadioPlaying())
							RadioManager.getInstance().stopPlayer();
						if(SpotifyPlayerManager.getInstance().spotifyPlayerState == SpotifyPlayerManager.BBPlayerPlayState.PLAYING)
							SpotifyPlayerManager.getInstance().stopPlaying();

						Application.getmMainActivity().setRadioState(RadioManager.BBPlayerState.HIDDEN, RadioManager.BBAnimatedStyle.ANIMATED);
						Application.getmMainActivity().setSpotifyState(RadioManager.BBPlayerState.HIDDEN, RadioManager.BBAnimatedStyle.ANIMATED);
						Application.getmMainActivity().removeBottomPadding();

						PushNotificationManager.manager().unregisterFromService();

						FragmentManager fm = getActivity().getSupportFragmentManager();
						// popBackStack is asynchronous, so the count does not shrink during the
						// loop and one pop is queued per entry. For example, 3 entries queue 3
						// pops.
						for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
							fm.popBackStack();
						}

						// Runs last, after playback, push registration and the back stack have
						// been cleaned up.
						fragmentManager.quitApplication();
					} else {
						Toast.makeText(Application.getContext(), Util.getString(R.string.info_cancel_member_error), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(Application.getContext(), Util.getString(R.string.info_cancel_member_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
