/*
 * Pass-through Processor: initialize does nothing, and process returns the given ResponseBody
 * unchanged.
 */
package com.raltatia.datacollection.network;

import android.content.Context;

import okhttp3.ResponseBody;

public class DefaultProcessor implements Processor
{
    @Override
    public void initialize(Context context)
    {

    }

    @Override
    public ResponseBody process(ResponseBody responseBody)
    {
        return responseBody;
    }
}
