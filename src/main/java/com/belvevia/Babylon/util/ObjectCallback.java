/*
 * Base for Retrofit callbacks that carry one object of type O for use when the response arrives.
 */
package com.belvevia.Babylon.util;

import retrofit.Callback;

public abstract class ObjectCallback<T, O> implements Callback<T> {

    protected O mObject;

    public ObjectCallback(O object) {
        mObject = object;
    }

    public O getObject() {
        return mObject;
    }
}
