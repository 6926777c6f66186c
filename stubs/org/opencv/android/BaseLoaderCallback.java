// Stand-in for OpenCV's Android loader callback org.opencv.android.BaseLoaderCallback: OpenCV's Android
// package needs its phone-only native library, which can't load on these machines.
package org.opencv.android;

import android.content.Context;

public abstract class BaseLoaderCallback {

    public BaseLoaderCallback(Context context) {
    }

    /**
     * Abstract here; OpenCV's gives it a body.
     */
    public abstract void onManagerConnected(int status);

    public abstract void onPackageInstall(int operation, InstallCallbackInterface callback);
}
