/*
 * Shows one modal overlay at a time on top of a RelativeLayout that the caller supplies. The
 * constructor inflates the overlay once and wires its views. Each show method then fills in the
 * title, description and buttons, attaches the overlay full-size to the outer layout and fades it
 * in. All instances share the static isActive flag, so while any overlay is up, every show call on
 * any instance does nothing until hideAlert clears it. The variants differ only in how the buttons
 * are wired: plain dismissal, caller callbacks, an app quit flow, or ticket buy and copy actions.
 */
package com.belvevia.Babylon.manager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;

import retrofit.Callback;

public class AlertViewManager {
	
	/**
	 * externalRelativeLayout is the host that the overlay is added to and removed from, and
	 * internalRelativeLayout is the inflated overlay, reused for every show call on this instance.
	 */
	RelativeLayout externalRelativeLayout;
	RelativeLayout internalRelativeLayout;
	
	private TextView txtTitle;
	private TextView txtDescription;
	private Button btnCancel;
	private Button  btnOk;
	
	/**
	 * Every show method sets this, and only hideAlert clears it; because it is static, it gates
	 * showing across all instances.
	 */
	public static boolean isActive = false;
	/**
	 * When true, taps on the overlay outside the inner box no longer close it; the buttons are not
	 * affected by this flag.
	 */
	public static boolean isLocked = false;
	/** The instance whose alert is open, so any instance's hideAlert closes it. */
	private static AlertViewManager shown;
	
	public AlertViewManager(RelativeLayout externalRelativeLayout) {
		this.externalRelativeLayout = externalRelativeLayout;
		// Inflated without a parent, so the show methods can attach it later with MATCH_PARENT
		// params.
		internalRelativeLayout = (RelativeLayout) Application.getLayoutInflater().inflate(R.layout.layout_alert_view, null);
		
		// The inner layout consumes its own clicks, so only taps outside it close the alert view
		internalRelativeLayout.setClickable(true);
		internalRelativeLayout.findViewById(R.id.alert_view_internal_linearlayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// do nothing
			}
		});
		
		// A tap on the overlay itself, outside the inner box, dismisses it unless isLocked is set.
		internalRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isLocked) {
					hideAlert();
				}
			}
		});
		
		txtTitle = ((TextView)internalRelativeLayout.findViewById(R.id.alert_view_title));
		txtDescription = ((TextView)internalRelativeLayout.findViewById(R.id.alert_view_description));
		btnCancel = ((Button)internalRelativeLayout.findViewById(R.id.alert_view_btn_cancel));
		btnOk = ((Button)internalRelativeLayout.findViewById(R.id.alert_view_btn_ok));
		
		// Default OK behaviour; each show method replaces this listener with its own before the
		// user can tap.
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAlert();
			}
		});
		
	}
	
	/**
	 * Single-button alert whose OK simply hides it. If an alert is already active, the call is
	 * ignored and its arguments are dropped.
	 */
	public void showAlert(String title, String description, String titleBtn) {
		
		if(!isActive) {
			
			isActive = true;
			shown = this;
			
			// A null or empty title hides the title view, so showAlert(null, "msg", "OK") shows
			// only the description and the button. A non-empty title is made visible again,
			// because an earlier call may have set it to GONE.
			if (title != null && title.length() != 0){
				txtTitle.setVisibility(View.VISIBLE);
				txtTitle.setText(title);
			}else{
				txtTitle.setVisibility(View.GONE);
			}
			
			
			
			txtDescription.setText(description);
			// Only OK: a cancel button left by an earlier prompt or ticket code is hidden.
			btnCancel.setVisibility(View.GONE);
			
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideAlert();
				}
			});
			btnOk.setText(titleBtn);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		    
			// findViewById on a view matches the view itself when the ids are equal, so this
			// condition holds whenever the outer layout has an id. Removing the overlay first
			// keeps addView from being handed a view that still has a parent.
			if(externalRelativeLayout.findViewById(externalRelativeLayout.getId()) != null){
		    	externalRelativeLayout.removeView(internalRelativeLayout);
		    }
		    
		    externalRelativeLayout.addView(internalRelativeLayout, params);
		    
		    // Fades alpha from 0 to 1 over 300 ms, slowing near the end; bringToFront then places
		    // the overlay above the host's existing children.
		    Animation fadeInAnimation = new AlphaAnimation(0,1);
		    fadeInAnimation.setInterpolator( new DecelerateInterpolator());
		    fadeInAnimation.setDuration(300);
		    
		    internalRelativeLayout.setAnimation(fadeInAnimation);
		    internalRelativeLayout.bringToFront();
		    
		}
	}
	
	/**
	 * Like showAlert, except OK only calls cb.success(true, null) on the raw retrofit Callback and
	 * does not remove the overlay itself. Closing is left to the callback calling hideAlert, or to
	 * an outside tap while unlocked; with a null cb, OK does nothing.
	 */
	public void showAlertWithCallback(String title, String description, String titleBtn, final Callback cb ) {
		
		if(!isActive) {

			isActive = true;
			shown = this;

			if (title != null && title.length() != 0){
				txtTitle.setVisibility(View.VISIBLE);
				txtTitle.setText(title);
			}else{
				txtTitle.setVisibility(View.GONE);
			}

			txtDescription.setText(description);
			btnCancel.setVisibility(View.GONE);

			btnOk.setText(titleBtn);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

			if(externalRelativeLayout.findViewById(externalRelativeLayout.getId()) != null){
		    	externalRelativeLayout.removeView(internalRelativeLayout);
		    }

		    externalRelativeLayout.addView(internalRelativeLayout, params);

		    Animation fadeInAnimation = new AlphaAnimation(0,1);
		    fadeInAnimation.setInterpolator( new DecelerateInterpolator());
		    fadeInAnimation.setDuration(300);

		    internalRelativeLayout.setAnimation(fadeInAnimation);
		    internalRelativeLayout.bringToFront();

		    View.OnClickListener internalListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(cb != null){
						cb.success(true, null);
					}
					
				}
			};

			btnOk.setOnClickListener(internalListener);

		}
	}
	

	/**
	 * Two-button variant in which OK calls cb and Cancel calls cancelCb, each with success(true,
	 * null). Neither button hides the overlay, and a null callback leaves its button inert.
	 */
	public void showPromptWithCallback(String title, String description, String titleBtn, String titleCancelBtn, final Callback cb, final Callback cancelCb) {
		
		if(!isActive) {
			
			isActive = true;
			shown = this;

			if (title != null && title.length() != 0){
				txtTitle.setVisibility(View.VISIBLE);
				txtTitle.setText(title);
			}else{
				txtTitle.setVisibility(View.GONE);
			}
			
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(titleCancelBtn);
			
			View.OnClickListener internalListenerCancel = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(cancelCb != null){
						cancelCb.success(true, null);
					}
					
				}
			};
			
			btnCancel.setOnClickListener(internalListenerCancel);

			txtDescription.setText(description);

			btnOk.setText(titleBtn);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

			if(externalRelativeLayout.findViewById(externalRelativeLayout.getId()) != null){
		    	externalRelativeLayout.removeView(internalRelativeLayout);
		    }

		    externalRelativeLayout.addView(internalRelativeLayout, params);

		    Animation fadeInAnimation = new AlphaAnimation(0,1);
		    fadeInAnimation.setInterpolator( new DecelerateInterpolator());
		    fadeInAnimation.setDuration(300);

		    internalRelativeLayout.setAnimation(fadeInAnimation);
		    internalRelativeLayout.bringToFront();

		    View.OnClickListener internalListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					if(cb != null){
						cb.success(true, null);
					}
					
				}
			};

			btnOk.setOnClickListener(internalListener);
			
		}
	}
	
	/**
	 * Confirmation prompt whose Cancel just hides the overlay, while OK shuts down playback and
	 * push registration and then asks mgr to quit the application.
	 */
	public void showPrompt(String title, String description, String titleOkBtn, String titleCancelBtn, final BBFragmentManager mgr) {
		
		if(!isActive) {
			
			isActive = true;
			shown = this;
			
			if (title != null && title.length() != 0){
				txtTitle.setVisibility(View.VISIBLE);
				txtTitle.setText(title);
			}else{
				txtTitle.setVisibility(View.GONE);
			}
			
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(titleCancelBtn);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideAlert();
				}
			});
			
			txtDescription.setText(description);
			
			btnOk.setText(titleOkBtn);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	
					// The overlay is hidden first, so isActive is already false when the teardown
					// steps below run.
					hideAlert();
					
					//Check if an streaming is active
					if(RadioManager.getInstance().isRadioPlaying()){
						RadioManager.getInstance().stopPlayer();
					}
					
					if(SpotifyPlayerManager.getInstance().spotifyPlayerState == SpotifyPlayerManager.BBPlayerPlayState.PLAYING){
						SpotifyPlayerManager.getInstance().stopPlaying();
					}
					
					Application.getmMainActivity().setRadioState(RadioManager.BBPlayerState.HIDDEN, RadioManager.BBAnimatedStyle.ANIMATED);
					Application.getmMainActivity().setSpotifyState(RadioManager.BBPlayerState.HIDDEN, RadioManager.BBAnimatedStyle.ANIMATED);
					
					Application.getmMainActivity().removeBottomPadding();
					PushNotificationManager.manager().unregisterFromService();
					mgr.quitApplication();
					
					
				}
			});
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		    
		    if(externalRelativeLayout.findViewById(externalRelativeLayout.getId()) != null){
		    	externalRelativeLayout.removeView(internalRelativeLayout);
		    }
		    externalRelativeLayout.addView(internalRelativeLayout, params);
		    
		    Animation fadeInAnimation = new AlphaAnimation(0,1);
		    fadeInAnimation.setInterpolator( new DecelerateInterpolator());
		    fadeInAnimation.setDuration(300);
		    
		    internalRelativeLayout.setAnimation(fadeInAnimation);
		    internalRelativeLayout.bringToFront();
		}
		
	}
	
	/**
	 * Shows a ticket code with two actions. The cancel slot, relabeled as a buy button, opens
	 * ticketUrl through an ACTION_VIEW intent. OK, relabeled as copy, puts the code on the
	 * clipboard and shows a toast. Neither button closes the overlay, so it stays until an outside
	 * tap or a hideAlert call.
	 */
	public void showTicketCode(String title, String description, final String code, final String ticketUrl, final Context context) {
		
		if(!isActive) {
			
			isActive = true;
			shown = this;

			if (title != null && title.length() != 0){
				txtTitle.setVisibility(View.VISIBLE);
				txtTitle.setText(title);
			}else{
				txtTitle.setVisibility(View.GONE);
			}
			
			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(R.string.coupon_popup_buy_button);
			
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ticketUrl));
                    context.startActivity(browserIntent);
					
				}
			});

			txtDescription.setText(description);
			
			btnOk.setText(R.string.coupon_popup_copy_button);
			btnOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// "ticket-code" is only the clip's label; the clipped text itself is code.
					ClipData clip = ClipData.newPlainText("ticket-code", code);
					clipboard.setPrimaryClip(clip);
					
					Toast.makeText(context, R.string.copy_to_clipboard_success, Toast.LENGTH_SHORT).show();
					
				}
			});

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

			if(externalRelativeLayout.findViewById(externalRelativeLayout.getId()) != null){
		    	externalRelativeLayout.removeView(internalRelativeLayout);
		    }
			
			externalRelativeLayout.addView(internalRelativeLayout, params);

		    Animation fadeInAnimation = new AlphaAnimation(0,1);
		    fadeInAnimation.setInterpolator( new DecelerateInterpolator());
		    fadeInAnimation.setDuration(300);

		    internalRelativeLayout.setAnimation(fadeInAnimation);
		    internalRelativeLayout.bringToFront();
			
		}
	}
	
	/**
	 * Removes the overlay of the instance recorded in shown, which need not be this one, and
	 * clears isActive; when nothing is active it does nothing. isLocked is not checked here, so
	 * buttons and callers can always close the overlay.
	 */
	public void hideAlert() {
		
		if(isActive) {
			shown.externalRelativeLayout.removeView(shown.internalRelativeLayout);
			isActive = false;
		}
	}
	
}
