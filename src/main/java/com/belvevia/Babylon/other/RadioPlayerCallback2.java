/*
 * Callback through which radio playback reports media changes, completion, status and errors.
 */
package com.belvevia.Babylon.other;

public interface RadioPlayerCallback2
{
    void setCurrentMediaId(String mediaId);
    void onCompletion();
    void onPlaybackStatusChanged(int state);
    void onError(String error);
}
