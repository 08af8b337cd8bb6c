package com.raltatia.datacollection.network;

import android.content.Context;

import b.u;

/**
 * Pass-through processor: needs no setup and leaves the response body unchanged.
 */
public class DefaultProcessor implements Processor
{
    @Override
    public void initialize(Context context)
    {

    }

    @Override
    public u process(u responseBody)
    {
        // Returns the very instance passed in, including null.
        return responseBody;
    }
}
