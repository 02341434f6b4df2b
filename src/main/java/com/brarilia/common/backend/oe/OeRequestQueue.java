/*
 * Creates one Volley queue lazily on first use and returns it on every later call. Being
 * synchronized keeps two first callers from each creating a queue.
 */
package com.brarilia.common.backend.oe;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue that the backend requests share.
 */
public class OeRequestQueue
{
    private static RequestQueue sQueue;

    public static synchronized RequestQueue getInstance(Context context)
    {
        if (sQueue == null)
        {
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sQueue;
    }
}
