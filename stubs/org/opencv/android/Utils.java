// Stand-in for OpenCV's Android helper org.opencv.android.Utils: OpenCV's Android package needs its
// phone-only native library, which can't load on these machines. bitmapToMat does the real work in Java.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * Fills mat as CV_8UC4 in RGBA order, rows = height and cols = width, from the bitmap's pixels.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        // Any config works here; OpenCV's accepts only ARGB_8888 and RGB_565.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i];
            rgba[i * 4] = (byte) (argb >> 16);
            rgba[i * 4 + 1] = (byte) (argb >> 8);
            rgba[i * 4 + 2] = (byte) argb;
            rgba[i * 4 + 3] = (byte) (argb >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
