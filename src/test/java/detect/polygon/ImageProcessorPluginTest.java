/*
 * Tests drive the plug-in the way the engine would, through the messenger PluginExample attaches,
 * and check each answer or each file it writes. Every test draws its own image with OpenCV into a
 * temporary folder. It then sends a call by name, with arguments given as key, value pairs. Corner
 * answers arrive as JSON arrays of points, which Gson decodes and which are compared in order
 * within a tolerance. One test clears the plug-in's static processor to act out a process with no
 * activity yet.
 */
package detect.polygon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.ExifInterface;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Each job through the channel of a plug-in attached to the engine and an activity, on images drawn
 * here: a light quadrilateral on a darker 600 x 800 ground.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessorPluginTest {

    /** A rectangle off the image's centre, so that each quarter turn moves it elsewhere. */
    private static final Point[] RECTANGLE = {new Point(80, 120), new Point(380, 120), new Point(380, 520), new Point(80, 520)};

    /**
     * Each test gets a fresh folder that is deleted after it, so file names such as rectangle.png
     * can repeat across tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BinaryMessenger messenger;

    @Before
    public void attach() {
        // A new activity and plug-in before every test, so each test reaches its own handler
        // registered under image_processor.
        messenger = PluginExample.attach(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Blocks for up to 60 seconds; with no answer by then this returns null and the assertion that
     * follows fails.
     */
    private Object send(String method, Object... keysAndValues) throws InterruptedException {
        return PluginExample.send(messenger, method, keysAndValues);
    }

    private String draw(String name, Point... corners) {
        // Mat takes rows first, so the image is 600 wide and 800 high, three-channel with a grey
        // of 60 in every channel.
        Mat image = new Mat(800, 600, CvType.CV_8UC3, new Scalar(60, 60, 60));
        Imgproc.fillPoly(image, Arrays.asList(new MatOfPoint(corners)), new Scalar(230, 230, 230));
        String path = new File(folder.getRoot(), name).getPath();
        // The extension picks the format: PNG keeps pixels exact, and JPEG is used only where an
        // EXIF tag is needed.
        Imgcodecs.imwrite(path, image);
        return path;
    }

    /**
     * Gson fills each Point's x and y from the JSON object's fields; the raw JSON is the failure
     * message, so a mismatch shows the whole answer.
     */
    private static void assertCorners(Object json, double tolerance, Point... expected) {
        Point[] found = new Gson().fromJson((String) json, Point[].class);
        assertEquals(json.toString(), expected.length, found.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(json.toString(), expected[i].x, found[i].x, tolerance);
            assertEquals(json.toString(), expected[i].y, found[i].y, tolerance);
        }
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() throws Exception {
        assertEquals("Android 15", send("getPlatformVersion"));
    }

    @Test
    public void getEdgesFromFileWithoutExifFindsTheCornersTurnedAQuarterCounterclockwise() throws Exception {
        // For example, the top-right corner (380, 120) becomes (120, 219), the top-left of the
        // turned 800 x 600 image.
        String path = draw("rectangle.png", RECTANGLE);
        // (x, y) becomes (y, 599 - x); the corners come top-left, top-right, bottom-right, bottom-left
        assertCorners(send("getEdgesFromFile", "fileName", path), 6,
                new Point(120, 219), new Point(520, 219), new Point(520, 519), new Point(120, 519));
    }

    @Test
    public void getEdgesFindsTheCornersOfTheEncodedImage() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(draw("rectangle.png", RECTANGLE)).toPath());
        // With no turn, the corners come back in RECTANGLE's own order: top-left, top-right,
        // bottom-right, bottom-left.
        assertCorners(send("getEdges", "bytes", bytes, "width", 600, "height", 800), 6, RECTANGLE);
    }

    @Test
    public void processImageWarpsTheQuadrilateralToItsSize() throws Exception {
        Point[] corners = {new Point(100, 100), new Point(420, 140), new Point(400, 600), new Point(120, 560)};
        String path = draw("skewed.png", corners);
        String dest = new File(folder.getRoot(), "warped.png").getPath();
        String points = new Gson().toJson(corners);

        // dispatch returns without waiting, so the answer can be checked before the looper is
        // idled.
        AtomicReference<Object> answer = PluginExample.dispatch(messenger, "processImage", "points", points, "filePath", path, "destFile", dest);
        assertNull("the warp ran on the platform thread", answer.get());
        assertEquals(true, PluginExample.await(answer));
        Mat warped = Imgcodecs.imread(dest);
        // the longer of each pair of opposite edges: 322 wide, 460 high
        assertEquals(322, warped.cols());
        assertEquals(460, warped.rows());
        // Channel 0 near the fill's 230 shows that the warp kept the quadrilateral and not the
        // ground around it.
        assertTrue(Core.mean(warped).val[0] > 200);
    }

    @Test
    public void decolorizeWritesAOneChannelImage() throws Exception {
        String dest = new File(folder.getRoot(), "decolorized.png").getPath();
        assertEquals(true, send("decolorize", "filePath", draw("rectangle.png", RECTANGLE), "destFile", dest));
        // IMREAD_UNCHANGED keeps the file's single channel; the default flag would load it as
        // three.
        Mat decolorized = Imgcodecs.imread(dest, Imgcodecs.IMREAD_UNCHANGED);
        assertEquals(1, decolorized.channels());
        assertEquals(800, decolorized.rows());
    }

    @Test
    public void drawEdgesDrawsOnTheImage() throws Exception {
        String path = draw("rectangle.png", RECTANGLE);
        String dest = new File(folder.getRoot(), "edges.png").getPath();
        assertEquals(true, send("drawEdges", "filePath", path, "destFile", dest));
        Mat difference = new Mat();
        // absdiff needs both images of the same size and type, so it also catches a drawEdges
        // output whose size differs.
        Core.absdiff(Imgcodecs.imread(path), Imgcodecs.imread(dest), difference);
        Imgproc.cvtColor(difference, difference, Imgproc.COLOR_BGR2GRAY);
        // More than 1000 changed pixels shows that lines were drawn, and not just the image
        // copied.
        assertTrue(Core.countNonZero(difference) > 1000);
    }

    @Test
    public void getEdgesFromFileWithExifOrientationSixFindsTheCornersTurnedAQuarterClockwise() throws Exception {
        String path = draw("rectangle.jpg", RECTANGLE);
        ExifInterface exif = new ExifInterface(path);
        // EXIF orientation 6 means the stored image must be turned a quarter clockwise for
        // display; the bottom-left corner (80, 520) becomes the top-left (279, 80).
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // (x, y) becomes (799 - y, x)
        assertCorners(send("getEdgesFromFile", "fileName", path), 6,
                new Point(279, 80), new Point(679, 80), new Point(679, 380), new Point(279, 380));
    }

    @Test
    public void outlineThatIsNotRightAngledFallsBackToPolygonDetector() throws Exception {
        String path = draw("trapezoid.png", new Point(150, 150), new Point(450, 150), new Point(530, 650), new Point(70, 650));
        // a mark on it, whose outline is no quadrilateral, so the contour search ends with none
        Mat image = Imgcodecs.imread(path);
        // A dark triangle cut into the middle of the light fill.
        Imgproc.fillPoly(image, Arrays.asList(new MatOfPoint(new Point(290, 380), new Point(330, 450), new Point(250, 450))), new Scalar(60, 60, 60));
        Imgcodecs.imwrite(path, image);
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // PolygonDetector's order: A top-left, B bottom-left, C bottom-right, D top-right; its Hough
        // lines, taken at 250 px high, place them to within 20 px here
        assertCorners(send("getEdges", "bytes", bytes, "width", 600, "height", 800), 20,
                new Point(150, 150), new Point(70, 650), new Point(530, 650), new Point(450, 150));
    }

    @Test
    public void missingFileGivesNoCornersAndFailedDecolorizeAndDrawEdges() throws Exception {
        String missing = new File(folder.getRoot(), "missing.png").getPath();
        // An empty JSON array rather than an error.
        assertEquals("[]", send("getEdgesFromFile", "fileName", missing));
        assertEquals(false, send("decolorize", "filePath", missing, "destFile", new File(folder.getRoot(), "out.png").getPath()));
        assertEquals(false, send("drawEdges", "filePath", missing, "destFile", new File(folder.getRoot(), "out.png").getPath()));
    }

    @Test
    public void edgeDetectionBeforeAnActivityAttachesAnswersAnError() throws Exception {
        // as in a process where the plug-in is attached to the engine and no activity yet
        ImageProcessorPlugin.processor = null;
        // Edge detection now answers through the error path, which PluginExample turns into
        // "error: " followed by the message.
        Object answer = send("getEdgesFromFile", "fileName", draw("rectangle.png", RECTANGLE));
        assertTrue(String.valueOf(answer), String.valueOf(answer).startsWith("error: "));
    }
}
