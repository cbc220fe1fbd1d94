/*
 * Stand-in for the Marmalade engine's loader activity (the engine is not part of this project).
 * It loads the extensions' native side (stubs/native) and keeps the running activity.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {
    static {
        System.loadLibrary("marmalade_natives");
    }

    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
