/*
 * Shows a full-screen looping frame animation over a given layout while work runs. The constructor
 * inflates the overlay and attaches a shared AnimationDrawable, which is built once from numbered
 * drawable resources. startAnimation adds the overlay and starts the drawable on the UI thread,
 * and stopAnimation removes and stops it. A volatile flag keeps two starts or two stops in a row
 * from acting twice.
 */
package com.belvevia.Babylon.manager;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belvevia.Babylon.Application;
import com.belvevia.Babylon.R;

public class LoadingAnimationManager {
	
	Activity activity;
	RelativeLayout externalRelativeLayout;
	RelativeLayout internalRelativeLayout;
	/**
	 * Static, so every instance shares one drawable; createAnimation rebuilds it only when it is
	 * missing or has no frames.
	 */
	static AnimationDrawable animationDrawable;
	private volatile boolean isAnimationRunning = false;
	
	public LoadingAnimationManager(Activity activity,
								   RelativeLayout relativeLayout) 
	{
		this.activity = activity;
		this.externalRelativeLayout = relativeLayout;		
		this.internalRelativeLayout = (RelativeLayout)Application.getLayoutInflater().inflate(R.layout.layout_loading_animation, null);
		ImageView loadingImageView = (ImageView)internalRelativeLayout.findViewById(R.id.loading_animation_center_image);
		animationDrawable = getAnimation();
		loadingImageView.setBackgroundDrawable(animationDrawable);
	}
	
	private AnimationDrawable createAnimation(){
		if(animationDrawable == null || animationDrawable.getNumberOfFrames() == 0){
			animationDrawable = new AnimationDrawable();
			animationDrawable.setOneShot(false);
			Resources resources = activity.getResources();
	
			String fileName = "";			
			// i runs from 1 to 92, giving preload0001 to preload0009 and then preload0010 to
			// preload0092: 92 frames at 33 ms each, about 3036 ms per loop.
			for (int i = 1; i < 93; i++) {
				if(i % 100 < 10) {
					fileName = "preload000" + i;					
				}
				else {
					fileName = "preload00" + i;
				}
				// Frames are looked up by name at run time, so each numbered drawable must exist
				// in the package.
				int drawableID = resources.getIdentifier(fileName, "drawable", activity.getPackageName());
				
				Drawable preLoader = resources.getDrawable(drawableID);
				animationDrawable.addFrame(preLoader, 33);
			}			
		}
		return animationDrawable;
	}
	
	private AnimationDrawable getAnimation() {
		animationDrawable = createAnimation();		
		return animationDrawable;
	}

	public void startAnimation(){		
		// The start is skipped when the flag is set or no shared drawable exists.
		if(!isAnimationRunning()){			
			// The flag changes at the call, so a stop made before the posted block runs still
			// removes the overlay.
			isAnimationRunning = true;
			activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	RelativeLayout.LayoutParams toMainLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
    				RelativeLayout.LayoutParams.MATCH_PARENT);				
    				
    				externalRelativeLayout.addView(internalRelativeLayout, toMainLayoutParams);
                	animationDrawable.start();
                }
            });
        }
	}
	
	public void stopAnimation(){
		if(isAnimationRunning()){
			isAnimationRunning = false;
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	    			externalRelativeLayout.removeView(internalRelativeLayout);
	    			animationDrawable.stop();
	            }
	        });	
		}		
	}
	
	/**
	 * Returns false whenever no shared drawable exists, whatever the flag holds.
	 */
	public boolean isAnimationRunning(){
		if(animationDrawable == null){
			return false;
		}
		return isAnimationRunning;
	}		
}
