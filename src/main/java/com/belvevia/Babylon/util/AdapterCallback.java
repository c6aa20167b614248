/*
 * Base for Retrofit callbacks that keep a BaseAdapter so their response handling can update that
 * adapter.
 */
package com.belvevia.Babylon.util;

import android.widget.BaseAdapter;

import retrofit.Callback;

public abstract class AdapterCallback<T> implements Callback<T> {

    protected BaseAdapter mAdapter;

    public AdapterCallback(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }
}
