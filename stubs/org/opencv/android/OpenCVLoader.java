// Stand-in for the OpenCV Manager app's client library: instead of binding to the Manager, it
// loads the native library of the JVM package org.openpnp:opencv and reports the result.
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {

    public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

    /**
     * Ignores the version and context and calls back before returning, unlike OpenCV, which
     * reports later once the Manager answers.
     */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        int estado = LoaderCallbackInterface.SUCCESS;
        try {
            nu.pattern.OpenCV.loadLocally();
        } catch (Throwable e) {
            estado = LoaderCallbackInterface.INIT_FAILED;
        }
        callback.onManagerConnected(estado);
        return estado == LoaderCallbackInterface.SUCCESS;
    }
}
