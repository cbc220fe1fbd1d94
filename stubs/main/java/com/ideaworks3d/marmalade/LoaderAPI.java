/*
 * Stand-in for the Marmalade engine's Java API (the engine is not part of this project).
 */
package com.ideaworks3d.marmalade;

import android.util.Log;

public class LoaderAPI {
    public static final String TRACE_TAG = "Marmalade";

    public static LoaderActivity getActivity() {
        return LoaderActivity.m_Activity;
    }

    /**
     * Writes one line to the engine's trace, which is the log under TRACE_TAG.
     */
    public static void trace(String line) {
        Log.i(TRACE_TAG, line);
    }
}
