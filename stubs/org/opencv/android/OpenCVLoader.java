// Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader: OpenCV's Android package needs its
// phone-only native library, which can't load on these machines. It hands on to org.openpnp's loader,
// which holds OpenCV's natives for x86_64 and Arm; initAsync stands in for the absent OpenCV Manager app.
package org.opencv.android;

import android.content.Context;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    /**
     * Loads OpenCV's native library; true when loaded.
     */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Loads the same way and reports to the callback: 0 when loaded, 255 when not.
     */
    public static void initAsync(String version, Context context, BaseLoaderCallback callback) {
        // Version ignored, callback at once; OpenCV's calls back later.
        callback.onManagerConnected(initDebug() ? 0 : 255);
    }
}
