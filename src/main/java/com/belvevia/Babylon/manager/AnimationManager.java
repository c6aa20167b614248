/*
 * Builds a looping frame animation from numbered drawables and starts or stops it on the
 * activity's UI thread. The AnimationDrawable is static, so every AnimationManager shares one
 * instance. getAnimation must have run before startAnimation or stopAnimation, which use the field
 * directly.
 */
package com.belvevia.Babylon.manager;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

public class AnimationManager {
    Activity activity;
    static AnimationDrawable animation;

    public AnimationManager(Activity activity) {
        this.activity = activity;
    }

    private AnimationDrawable createAnimation(){
        // Rebuilds when no animation exists yet or when it has no frames; otherwise the existing
        // one is reused.
        if (animation == null || animation.getNumberOfFrames() == 0){
            animation = new AnimationDrawable();
            animation.setOneShot(false);

            Drawable preLoader;

            Resources resources = this.activity.getResources();

            // Adds frames 1 to 92 at 33 ms each, with names padded to four digits, so i=7 gives
            // preload0007 and i=45 gives preload0045.
            for(int i = 1; i<93;i++) {
                int drawableID;
                String name;
                if(i % 100 < 10)
                    name = "preload000"+i;
                else
                    name = "preload00"+i;
                drawableID = resources.getIdentifier(name, "drawable", this.activity.getPackageName());
                preLoader = resources.getDrawable(drawableID);
                animation.addFrame(preLoader, 33);

            }
        }
        return animation;
    }

    public AnimationDrawable getAnimation(){
        return createAnimation();
    }

    public void startAnimation(){
        this.activity.runOnUiThread (new Runnable() {
            @Override
            public void run() {
                animation.start();
            }
        });
    }

    public void stopAnimation(){
        this.activity.runOnUiThread (new Runnable() {
            @Override
            public void run() {
                animation.stop();
            }
        });
    }

    public boolean isAnimationRunning(){
        if (animation == null)
            return false;
        return animation.isRunning();
    }
}
