package detect.polygon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Does the Flutter engine's part: attaches the plug-in to the engine and to an activity, then sends it
 * each call through the channel image_processor and prints the answers.
 * mvn -q test -Dtest=PluginExample -Dimage=photo.jpg -Dout=target/example
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /**
     * Attaches a new plug-in as the engine does and returns the messenger that reaches it.
     */
    static BinaryMessenger attach(Activity activity) {
        BinaryMessenger messenger = new BinaryMessenger();
        ImageProcessorPlugin plugin = new ImageProcessorPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger));
        // Engine first, then activity, the order the engine follows.
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        return messenger;
    }

    /**
     * Sends a call with its arguments given as key, value, ... and waits for the answer.
     */
    static Object send(BinaryMessenger messenger, String method, Object... keysAndValues) throws InterruptedException {
        return await(dispatch(messenger, method, keysAndValues));
    }

    /**
     * Sends a call and returns where its answer will be: the result, "error: " and the message, or
     * "not implemented".
     */
    static AtomicReference<Object> dispatch(BinaryMessenger messenger, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // keysAndValues needs an even length and String keys, or this loop throws; a repeated key
        // keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        final AtomicReference<Object> answer = new AtomicReference<>();
        // With no handler on the channel, nothing comes back, so answer stays null and await runs
        // to its deadline.
        messenger.send("image_processor", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                // A null result leaves answer null too, which await cannot tell from no answer.
                answer.set(result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the message is kept; code and details are dropped, and a null message reads
                // "error: null".
                answer.set("error: " + errorMessage);
            }

            public void notImplemented() {
                answer.set("not implemented");
            }
        });
        return answer;
    }

    /**
     * Waits for an answer, idling the main looper so that answers posted to it arrive.
     */
    static Object await(AtomicReference<Object> answer) throws InterruptedException {
        // After 60 s it gives up and returns null.
        long deadline = System.currentTimeMillis() + 60000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            // idle runs what was posted to the main looper; the sleep gives work on other threads
            // time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer.get();
    }

    @Test
    public void run() throws Exception {
        // Without -Dimage, Paths.get below gets null and the run fails.
        String image = System.getProperty("image");
        String out = System.getProperty("out", "target/example");
        new File(out).mkdirs();
        BinaryMessenger messenger = attach(Robolectric.buildActivity(Activity.class).setup().get());

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the size, without decoding pixels, for getEdges's width and height.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, bounds);
        byte[] bytes = Files.readAllBytes(Paths.get(image));

        print("getPlatformVersion", send(messenger, "getPlatformVersion"));
        String points = (String) send(messenger, "getEdgesFromFile", "fileName", image);
        print("getEdgesFromFile", points);
        print("getEdges", send(messenger, "getEdges", "bytes", bytes, "width", bounds.outWidth, "height", bounds.outHeight));
        // processImage takes the JSON that getEdgesFromFile answered as its points.
        print("processImage", send(messenger, "processImage", "points", points, "filePath", image, "destFile", out + "/warped.jpg"));
        print("decolorize", send(messenger, "decolorize", "filePath", image, "destFile", out + "/decolorized.jpg"));
        print("drawEdges", send(messenger, "drawEdges", "filePath", image, "destFile", out + "/edges.jpg"));
    }

    private static void print(String method, Object answer) {
        System.out.println(method + " -> " + answer);
    }
}
