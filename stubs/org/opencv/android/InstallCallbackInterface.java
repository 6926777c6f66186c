// Stand-in for OpenCV's Android install callback org.opencv.android.InstallCallbackInterface: OpenCV's
// Android package needs its phone-only native library, which can't load on these machines.
package org.opencv.android;

/**
 * Empty, unlike OpenCV's.
 */
public interface InstallCallbackInterface {
}
