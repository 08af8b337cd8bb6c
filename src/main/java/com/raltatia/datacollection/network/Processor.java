/*
 * Contract for setup with a Context and per-response ResponseBody transformation.
 */
package com.raltatia.datacollection.network;

import android.content.Context;

import okhttp3.ResponseBody;

public interface Processor
{
    void initialize(Context context);

    ResponseBody process(ResponseBody responseBody);
}
