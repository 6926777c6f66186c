package detect.polygon;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Makes decoded bitmaps ready for OpenCV.
 */
public class BitmapProcessor {
    BitmapProcessor(Context context) throws IOException {

    }
    /**
     * An ARGB_8888 copy, the config that Utils.bitmapToMat reads; the input stays as it was.
     */
    public Bitmap process(Bitmap bitmap) {
        // False asks for an immutable copy; bitmapToMat only reads its pixels.
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
