/*
 * Declares static native translation calls backed by the "translate" library, which is loaded once
 * when the class is first initialized.
 */
package com.tormeria.module.offline;

import android.util.Log;

public class OfflineTranslate {

    private static final String TAG = "Translate";

    static {
        try {
            System.loadLibrary("translate");
            Log.d(TAG, "Libraries loaded succesfully");
        } catch(UnsatisfiedLinkError e) {
            // A load failure is only logged, so any later call to the native methods throws
            // UnsatisfiedLinkError.
            Log.e(TAG, "Failed to load libraries", e);
        }
    }

    public static native void initTranslateModel(String langPairKey, String modelDir);
    public static native String translateFromJNI(String text, String from, String to);
    public static native void deleteTranslateModel(String langPairKey);
    public static native String[] getAllLoadedModels();

}
