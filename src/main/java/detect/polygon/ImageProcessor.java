/*
 * Finds the four corners of a document in a photo and writes derived images with OpenCV. Detection
 * loads an image from bytes or from a file (the file path first applies its EXIF orientation) and
 * passes the bitmap through processor.process. It then shrinks the image to 500 pixels tall, blurs
 * it, runs Canny edge detection and walks the contours largest first, keeping the largest
 * four-vertex approximation whose corners all turn by about 90 degrees. Corners come back ordered
 * top-left, top-right, bottom-right, bottom-left and scaled to the input size; when the search
 * yields nothing, PolygonDetector.detectCorners is asked instead. warpImageFile expects that same
 * corner order and stretches the enclosed quadrilateral into a rectangle, decolorizeFile writes an
 * inverted gradient sketch, and drawEdgesToFile writes PolygonDetector's annotated image.
 */
package detect.polygon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageProcessor {
    /**
     * Left null when the BitmapProcessor constructor throws IOException, which is only printed;
     * every image-loading path calls processor.process.
     */
    BitmapProcessor processor;

    public ImageProcessor(Context context){
        try {
            processor = new BitmapProcessor(context);
        }catch (IOException e) {
            e.printStackTrace();
        }
    }


    /*
    Extract Contours from images
 */
    private ArrayList<MatOfPoint> findContourList(Mat inputImage, double scale) {
        // reduce size
        Size stdSize = new Size(Double.valueOf(inputImage.size().width / scale).intValue(), Double.valueOf(inputImage.size().height / scale).intValue());
        // Each side is divided by scale and truncated; detectEdges passes 1, so the resize keeps
        // the input size.
        Mat smallMat = new Mat(stdSize, CvType.CV_8UC4);
        Mat gray = new Mat(inputImage.size(), CvType.CV_8UC4);
        Mat cannedMat = new Mat(inputImage.size(), CvType.CV_8UC1);
        Imgproc.resize(inputImage, smallMat, stdSize);

        // **************** CANNY ****************
        // eliminate noise
        Imgproc.cvtColor(smallMat, gray, Imgproc.COLOR_RGBA2GRAY, 4);
        // The 5x5 blur smooths pixel noise first, so Canny does not turn speckles into many tiny
        // contours.
        Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);

        // Gradients above 200 are kept as strong edges, and those between 75 and 200 are kept only
        // where they connect to a strong edge.
        Imgproc.Canny(gray, cannedMat, 75, 200);
        // **************** CONTOURS ****************
        ArrayList<MatOfPoint> contourList = new ArrayList<>();
        Mat hierarchy = new Mat();
        // RETR_TREE returns every contour, nested ones included; CHAIN_APPROX_SIMPLE keeps only
        // the end points of straight runs. The hierarchy is not read, so it is released at once.
        Imgproc.findContours(cannedMat, contourList, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);
        hierarchy.release();

        // largest contour area first
        Collections.sort(contourList, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint arg0, MatOfPoint arg1) {
                // The arguments are compared in reverse, so the largest area comes first. The area
                // is recomputed at each comparison.
                return Double.valueOf(Imgproc.contourArea(arg1)).compareTo(Imgproc.contourArea(arg0));
            }
        });

        // Only the intermediates are released here; the returned contours belong to the caller,
        // and detectEdges releases them after the search.
        smallMat.release();
        gray.release();
        cannedMat.release();
        return contourList;
    }
    /*
    Generate four-point perspective transform
 */
    private Mat warpToQuad(Mat image, Point[] corners) {
        // The corners must be in the order top-left, top-right, bottom-right, bottom-left, as
        // orderCorners produces; a null entry throws here.
        Point topLeft = corners[0];
        Point topRight = corners[1];
        Point bottomRight = corners[2];
        Point bottomLeft = corners[3];

        double widthA = Math.sqrt(Math.pow((bottomRight.x - bottomLeft.x), 2) + Math.pow((bottomRight.y - bottomLeft.y), 2));
        double widthB = Math.sqrt(Math.pow((topRight.x - topLeft.x), 2) + Math.pow((topRight.y - topLeft.y), 2));
        // The output width is the longer of the top and bottom edges, so edges of 300 and 320
        // pixels give 320.
        double maxWidth = Math.max(widthA, widthB);
        int width = Double.valueOf(maxWidth).intValue();
        double heightA = Math.sqrt(Math.pow((topRight.x - bottomRight.x), 2) + Math.pow((topRight.y - bottomRight.y), 2));
        double heightB = Math.sqrt(Math.pow((topLeft.x - bottomLeft.x), 2) + Math.pow((topLeft.y - bottomLeft.y), 2));
        double maxHeight = Math.max(heightA, heightB);
        int height = Double.valueOf(maxHeight).intValue();
        Mat finalMat = new Mat(height, width, CvType.CV_8UC4);
        Mat src = new Mat(4, 1, CvType.CV_32FC2);
        Mat dst = new Mat(4, 1, CvType.CV_32FC2);

        src.put(0, 0, topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y);
        // Each source corner maps to a corner of the rectangle from (0,0) to (maxWidth,maxHeight),
        // so the quadrilateral is stretched to fill the whole output.
        dst.put(0, 0, 0, 0, maxWidth, 0, maxWidth, maxHeight, 0, maxHeight);

        Mat m = Imgproc.getPerspectiveTransform(src, dst);
        // The 3x3 perspective matrix from the previous call resamples the whole image into the
        // width-by-height output.
        Imgproc.warpPerspective(image, finalMat, m, finalMat.size());
        m.release();
        src.release();
        dst.release();
        return finalMat;
    }



/* ***************
Functions used to process test image file
*************** */
/*
Decode image bitmaps to improve data
 */
    private Mat decodeBytesToMat(byte[] bytes, int height, int width) {
        // The compressed bytes are decoded to a bitmap, and the processed bitmap is scaled back to
        // the raw bitmap's size, so the points found match the decoded image.
        Bitmap rawBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Bitmap temp = Bitmap.createScaledBitmap(processor.process(rawBitmap), rawBitmap.getWidth(), rawBitmap.getHeight(), false);
        Mat image = new Mat(temp.getWidth(), temp.getHeight(), CvType.CV_8UC4);
        // bitmap to Mat
        Utils.bitmapToMat(temp, image);
        return image;
    }
    /*
Get the image’s saved orientation to use when displaying the image
 */
    private int readExifOrientation (String path) {
        // Returns the EXIF orientation tag; 0 comes back when the tag is absent or reading fails,
        // and loadImageMat treats 0 like 1.
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED)
                return orientation;
        } catch (IOException e) { e.printStackTrace(); }
        return 0;
    }

    /*
Grab saved image from file
 */
    private Mat loadImage(String path, int orientation) {
        // Always asks for the full path, so the clone is made and, for orientation 0 or 1,
        // replaced by the rotated copy.
        return loadImageMat(path, orientation, false);
    }
    private Mat loadImageMat(String path, int orientation, boolean onlyResized) {
        Bitmap rawBitmap = BitmapFactory.decodeFile(path);
        // rotateBitmap applies EXIF orientations 2 to 8 and recycles the decoded bitmap when it
        // makes a new one; for other values it returns the same bitmap.
        Bitmap rotatedBitmap = rotateBitmap(rawBitmap, orientation);
        // The processed bitmap is scaled back to the rotated size, so detected points are in the
        // coordinates of the rotated image.
        Bitmap temp = Bitmap.createScaledBitmap(processor.process(rotatedBitmap), rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), false);
        Mat image = new Mat(temp.getWidth(), temp.getHeight(), CvType.CV_8UC4);
        Mat modImage = null;
        // bitmap to Mat
        Utils.bitmapToMat(temp, image);
        if (!onlyResized) {
            modImage = image.clone();
        }
        // Orientation 0 (unknown) and 1 (normal) both get an extra counterclockwise quarter turn;
        // any rotImage replaces the clone, which is released first.
        if (orientation == 1 || orientation == 0) {
            Mat rotImage = new Mat(Double.valueOf(image.size().width).intValue(), Double.valueOf(image.size().height).intValue(), CvType.CV_8UC4);
            Core.rotate(image, rotImage, Core.ROTATE_90_COUNTERCLOCKWISE);
            if (modImage != null) modImage.release();
            modImage = rotImage;
        }
        // The source Mat is released once it has been cloned or rotated; the returned Mat belongs
        // to the caller.
        image.release();
        return modImage;

    }

    /**
     * Multiplies and truncates toward zero: (120.7, 80.2) at scale 2.4 becomes (289, 192).
     */
    private Point scalePoint(Point point, double scale) {
        int x = Double.valueOf(point.x * scale).intValue();
        int y = Double.valueOf(point.y * scale).intValue();
        return new Point(x,y);
    }


    /**
     * Returns in degrees the change in direction from the pt1→pt2 heading to the pt2→pt0 heading,
     * i.e. the turn at pt2, within (−360, 360). For example, (0,0)→(10,0)→(10,10) gives 0 − 90 =
     * −90.
     */
    static public double angleBetween(Point pt1, Point pt2, Point pt0) {
        double angle =  (Math.atan2(pt2.y - pt1.y, pt2.x - pt1.x) - Math.atan2(pt0.y - pt2.y, pt0.x - pt2.x))*180/Math.PI;
        return angle;
    }
    /**
     * Each contour is simplified to a polygon. Quadrilaterals that pass isRightAngled compete by
     * contour area, and the points of all other contours are pooled for a fallback.
     */
    private DetectionResult findDocumentQuad(ArrayList<MatOfPoint> contours, Size mSize) {
        List<Point> mPointBuf = new ArrayList();
        List<MatOfPoint> validPoints = new ArrayList<>();
        double maxArea = 0.0;
        Point[] bestPoints = null;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f temp = new MatOfPoint2f(contour.toArray());
            // The tolerance is 2% of the closed perimeter, so a contour 1000 pixels long may
            // deviate by up to 20 pixels from its approximation.
            double epsilon = Imgproc.arcLength(temp, true) * 0.02;
            MatOfPoint2f applyCurve = new MatOfPoint2f();
            Imgproc.approxPolyDP(temp, applyCurve, epsilon, true);
            List<Point> mPointBuf2 = applyCurve.toList();
            if (mPointBuf2.size() == 4) {
                boolean test = isRightAngled(mPointBuf2);
                // The area is taken from the raw contour, not from the four-point approximation.
                double newarea = Imgproc.contourArea(contour);
                if (newarea > maxArea && test) {

                    bestPoints = orderCorners(mPointBuf2.toArray(new Point[mPointBuf2.size()]));
                    maxArea = newarea;
                }
            } else {
                mPointBuf.addAll(contour.toList());
            }
            temp.release();
            applyCurve.release();
        }
        // no large enough quadrilateral: fall back to the points of all other contours
        if (maxArea<1000) {
            // With an empty pool, Collections.min throws; detectEdges catches that and returns
            // null, which sends its callers to PolygonDetector.
            bestPoints = orderCorners(mPointBuf.toArray(new Point[mPointBuf.size()]));
        }
        // The final check runs on whichever point set was chosen, in the ordered TL, TR, BR, BL
        // sequence; if it fails, no corners are reported.
        if (!isRightAngled(Arrays.asList(bestPoints))) {
            bestPoints = null;
        }

        // Only the points field of this result is read by detectEdges.
        return new DetectionResult(null, bestPoints);
    }

    /**
     * For each of the first four points in cyclic order, the turn at that point must be within 6
     * degrees of ±90 or ±270. A turn of 95 passes and 97 fails. The list must hold at least four
     * points, and all four turns are checked before the method returns.
     */
    private boolean isRightAngled(List<Point> mPointBuf2) {
        int triangles = 4;
        double angles[] = new double[triangles];
        boolean isRightAngled = true;
        for (int j = 0; j < triangles; j++) {
            Point curCorner = mPointBuf2.get((j + 0)%triangles);
            Point leftCorner = mPointBuf2.get((j + 1)%triangles);
            Point rightCorner = mPointBuf2.get((j + 2)%triangles);
            angles[j] = angleBetween(curCorner, leftCorner, rightCorner);
            if ((Math.abs(Math.abs(angles[j])-90)>6)&&(Math.abs(Math.abs(angles[j])-270)>6)) {
                Log.d("ANGLES", angles.toString());
                isRightAngled = false;
            }
        }
        return isRightAngled;
    }
    /**
     * Values 2 to 8 follow the EXIF orientation meanings (mirror, 180, 90 and −90 turns, and their
     * mirrored forms); any other value returns the bitmap unchanged.
     */
    public static Bitmap rotateBitmap(Bitmap original, int orientation) {
        Matrix matrix = new Matrix();
        Bitmap rotatedBitmap;

        switch (orientation) {
            case 2:
                matrix.setScale(-1, 1);
                break;
            case 3:
                matrix.setRotate(180);
                break;
            case 4:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case 5:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6:
                matrix.setRotate(90);
                break;
            case 7:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8:
                matrix.setRotate(-90);
                break;
            default:
                return original;
        }
        try {
            // Filtering is on for smoother resampling. Once a new bitmap exists, the original is
            // recycled, so callers must use only the returned bitmap; on OutOfMemoryError the
            // method returns null.
            rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            original.recycle();
            return rotatedBitmap;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }

    private Mat resizeMat(Mat mat, double scale) {
        // detectEdges passes height/500, so a 2000x1500 image gets scale 3 and becomes 666x500
        // after truncation.
        Size stdSize = new Size(Double.valueOf(mat.size().width / scale).intValue(), Double.valueOf(mat.size().height / scale).intValue());
        Mat smallMat = new Mat(stdSize, CvType.CV_8UC4);
        Imgproc.resize(mat, smallMat, stdSize);
        return smallMat;
    }




    /**
     * With y growing downward, top-left has the smallest x+y, bottom-right the largest, top-right
     * the smallest y−x and bottom-left the largest. For (10,10), (200,15), (210,300) and (5,290)
     * that gives TL (10,10), BR (210,300), TR (200,15) and BL (5,290). For degenerate point sets,
     * one point can fill two slots.
     */
    private Point[] orderCorners(Point[] corners) {
        ArrayList<Point> points = new ArrayList<>(Arrays.asList(corners));
        Point[] cornerResults = new Point[] { null, null, null, null };
        Comparator<Point> xThenYComparable = new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                return Double.valueOf(lhs.y + lhs.x).compareTo(rhs.y + rhs.x);
            }
        };
        Comparator<Point> yThenXComparable = new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                return Double.valueOf(lhs.y - lhs.x).compareTo(rhs.y - rhs.x);
            }
        };
        cornerResults[0] = Collections.min(points, xThenYComparable); //top-left corner = minimal sum
        cornerResults[2] = Collections.max(points, xThenYComparable); //bottom-right corner = maximal sum
        cornerResults[1] = Collections.min(points, yThenXComparable); //top-right corner = minimal difference
        cornerResults[3] = Collections.max(points, yThenXComparable); //bottom-left corner = maximal difference
        return cornerResults;
    }



/* ***************
Scripts accessible by dart
*************** */
/*
Apply black and white distortion using OpenCV to apply and save file
 */
    public boolean decolorizeFile(String path, String destPath) {
        // blockSize serves as both the colour and the space sigma of the bilateral filter below.
        int blockSize = 75;
        double contrastAmount = 0.5;
        double lightnessAmount = 0.5;
        double alphaLevel = 0.0;

        Mat blurred = new Mat();
        Mat grad_x = new Mat();
        Mat grad_y = new Mat();
        // If the file cannot be read, imread returns an empty Mat; cvtColor then throws, and the
        // method answers false.
        Mat dst = Imgcodecs.imread(path);
        boolean written;
        try {

            Imgproc.cvtColor(dst, dst, Imgproc.COLOR_RGB2GRAY);

            // A diameter of 9 with sigmas of 75 smooths flat areas while keeping strong edges for
            // the Sobel step.
            Imgproc.bilateralFilter(dst, blurred, 9,
                    blockSize, blockSize);

            // The gradients are computed in 64-bit floats so negative slopes survive;
            // convertScaleAbs then takes absolute values saturated to 8 bits.
            Imgproc.Sobel(blurred, grad_x, CvType.CV_64F, 1, 0, 3);
            Imgproc.Sobel(blurred, grad_y, CvType.CV_64F, 0, 1, 3);
            Core.convertScaleAbs(grad_x, grad_x);
            Core.convertScaleAbs(grad_y, grad_y);
            // Equal 0.5 weights average the two gradient magnitudes with no offset, so gx 100 and
            // gy 40 give 70.
            Core.addWeighted(grad_x, contrastAmount, grad_y, lightnessAmount, alphaLevel, blurred);
            blurred.convertTo(blurred, CvType.CV_8U);

            // Inverting turns strong edges dark on a light background before the result is
            // written.
            Core.bitwise_not(blurred, blurred);
            written = Imgcodecs.imwrite(destPath, blurred);

        } catch (Exception exception) {
            // Any failure answers false; the finally block still releases all four Mats.
            return false;
        } finally {
            blurred.release();
            grad_y.release();
            dst.release();
            grad_x.release();
        }

        return written;
    }
    /*
Annotate file with polygon
 */
    public boolean drawEdgesToFile(String filePath, String destPath) {
        boolean written;
        try {
            PolygonDetector detector = new PolygonDetector();
            Mat m = Imgcodecs.imread(filePath);
            Mat result = detector.processImage(m);
            // The reply is imwrite's own success flag; an exception from detection or writing
            // answers false instead.
            written = Imgcodecs.imwrite(destPath, result);
            m.release();
            result.release();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return written;
    }

    /*
    Extract Key points from decoded bytes
 */
    public Point[] detectEdges(Mat inputImage) {
        Mat smallMat = null;
        try {
            // The scale sets the working copy to 500 pixels tall; the points are multiplied back
            // by the same scale at the end.
            double scale = inputImage.size().height / 500;
            // Entries stay null when no corners are found, so callers test the first entry to
            // decide on the fallback.
            Point[] outputPoints = new Point[4];
            smallMat = resizeMat(inputImage, scale);
            // The image is already resized, so findContourList runs at scale 1.
            ArrayList<MatOfPoint> contours = findContourList(smallMat, 1);
            DetectionResult result = findDocumentQuad(contours, smallMat.size());
            // The contours are released once the search is done, since only the corner array is
            // used after this.
            for (MatOfPoint contour : contours) contour.release();
            Point[] boundingBox = result.points;
            if (boundingBox!=null) { // adjust bounding box pt locations based on scale
                for (int i=0; i<boundingBox.length; i++) {
                    // Maps each corner from the 500-pixel copy back to the coordinates of
                    // inputImage.
                    outputPoints[i] = scalePoint(boundingBox[i], scale);
                }
            }

            return outputPoints; //a point Array of bounding box (4 points per quadrilateral)
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            smallMat.release();
        }
        // An exception is printed and answered with null, which the byte and file entry points
        // treat like an empty result.
        return null;
    }


    /*
Extract Key points from decoded bytes
 */
    // actual entry point call
    public Point[] detectEdgesFromBytes(byte[] bytes, int height, int width) {
        // The empty Mat is replaced by the decoded one; the finally block releases whichever Mat
        // mat holds when the method ends.
        Mat mat = new Mat();
        try {
            // set up mats
            mat = decodeBytesToMat(bytes, height, width);
            //calculate contours
            Point[] outputPoints = detectEdges(mat);
            // Falls back to PolygonDetector when the contour search gave no corners or failed.
            if (outputPoints == null || outputPoints[0] == null) {
                PolygonDetector detector = new PolygonDetector();
                outputPoints = detector.detectCorners(mat);
            }

            return outputPoints; //a point Array of bounding box (4 points per quadrilateral)
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mat.release();
        }
        return null;
    }

    /*
Extract Key points from decoded bytes
 */
    // actual entry point call
    public Point[] detectEdgesFromFile(String filePath) {

        // Stays null if loading fails, so the finally block skips release.
        Mat mat = null;
        try {
            // set up mats
            int orientation = readExifOrientation(filePath);
            // The EXIF orientation is applied before detection, so the points match the upright
            // image.
            mat = loadImage(filePath, orientation);
            //calculate contours
            Point[] outputPoints = detectEdges(mat);
            // Same fallback as the byte path: a null result or an empty first slot hands the image
            // to PolygonDetector.
            if (outputPoints == null || outputPoints[0] == null) {
                PolygonDetector detector = new PolygonDetector();
                outputPoints = detector.detectCorners(mat);
            }

            return outputPoints; //a point Array of bounding box (4 points per quadrilateral)
        } catch (Exception e) {
            Log.e("ImageProcessor", "getSimpleEdgesA: " + e.getMessage());
            // Errors answer an empty array rather than null, which the plugin encodes as "[]".
            return new Point[0];
        } finally {
            if (mat != null) {
                mat.release();
            }
        }
    }


    /*
Script to write to file
 */

    public boolean warpImageFile(String path, Point[] sortedPoints, String outputPath) { // image path, key points and output location
        // sortedPoints must follow the TL, TR, BR, BL order; the warped size comes from the longer
        // opposite edges.
        Mat temp = Imgcodecs.imread(path);
        Mat warped = warpToQuad(temp, sortedPoints);
        boolean written = Imgcodecs.imwrite(outputPath, warped);
        warped.release();
        temp.release();
        return written;
    }

}
