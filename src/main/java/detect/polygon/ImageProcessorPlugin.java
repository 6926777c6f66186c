/*
 * Connects a Flutter method channel named "image_processor" to ImageProcessor. onAttachedToEngine
 * registers this object as the handler and loads OpenCV. onAttachedToActivity stores the activity
 * and builds the shared ImageProcessor in static fields that every later call reads, so any call
 * but getPlatformVersion needs an attached activity to succeed. Edge-detection calls run on new
 * threads and reply with the corner array as a JSON string, while the file-writing calls go
 * through answerInBackground and reply with a Boolean; both post their answer on the activity's UI
 * thread. An exception that ends a worker thread becomes an error reply posted on the main looper.
 */
package detect.polygon;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.function.Supplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.InstallCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;

/**
 * ImageProcessorPlugin
 */
public class ImageProcessorPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Set on attach and left in place by the detach callbacks; worker threads use it to post
     * replies, so a null activity makes the worker throw, and that is answered as an error.
     */
    private static Activity activity;

    /**
     * Rebuilt with the activity as context on each attach and shared by all calls.
     */
    static ImageProcessor processor;

    /**
     * Becomes true only in the asynchronous manager callback; a successful initDebug leaves it
     * false.
     */
    private static boolean openCvLoaded = false;


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        processor = new ImageProcessor(activity);
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onAttachedToEngine (FlutterPlugin.FlutterPluginBinding flutterPluginBinding){
        // The channel name must match the one the Dart side uses, or no calls arrive.
        final MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "image_processor");
        channel.setMethodCallHandler(this);

        if (!openCvLoaded) {
            Log.e("OpenCVLoader", "loading: " );

                // initDebug tries the native library bundled with the app; only when that fails is
                // the OpenCV Manager asked for version 4.1.2 asynchronously.
                if (!OpenCVLoader.initDebug()) {
                    Log.e("OpenCVLoader", "Unable to load: ");
                    OpenCVLoader.initAsync("4.1.2", flutterPluginBinding.getApplicationContext(), new BaseLoaderCallback(flutterPluginBinding.getApplicationContext()) {
                        @Override
                        public void onPackageInstall (int opencvInitStatus, InstallCallbackInterface packageInstallStatus) {
                            Log.i("OpenCVLoader","onPackageInstall: "+opencvInitStatus);
                        }

                        @Override
                        public void onManagerConnected (int status) {
                            // Marks OpenCV as loaded, so a later engine attach skips this whole
                            // block.
                            openCvLoaded = true;
                            Log.i("OpenCVLoader", "onManagerC`      onnected: " + status);

                        }
                    });
                } else {
                    Log.e("OpenCVLoader", "loaded: " );


                }


        }




    }

    @Override
    public void onDetachedFromEngine (FlutterPlugin.FlutterPluginBinding binding) { }


    /**
     * Answers the exception that ends a worker thread as an error, on the main thread, which serves
     * also before an activity attaches.
     */
    private static Thread.UncaughtExceptionHandler answerError(final MethodChannel.Result result) {
        // The handler runs on the dying worker thread, so the reply is posted to the main looper;
        // only the exception message is sent, with no details.
        return new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, final Throwable e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run()
                    {
                        result.error("error", e.getMessage(), null);
                    }
                });
            }
        };
    }

    /**
     * Runs the work on a worker thread and answers its result on the UI thread.
     */
    private static void answerInBackground(final MethodChannel.Result result, final Supplier<Object> work) {
        // background worker
        final Thread t = new Thread(new Runnable() {
            public void run()
            {
                // The work runs on the worker thread; if it throws, the thread ends and the
                // uncaught handler answers with an error instead.
                final Object answer = work.get();
                // ui runner
                activity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        result.success(answer);
                    }
                });
            }
        });
        // The handler is set before start, so an exception from the work or from posting the reply
        // is still answered.
        t.setUncaughtExceptionHandler(answerError(result));
        t.start();
    }

    /**
     * Unknown method names are answered as not implemented.
     */
    @Override
    public void onMethodCall (final MethodCall call, final MethodChannel.Result result){
        // One Gson instance serves every branch. Points encode by their x and y fields, e.g.
        // [{"x":10.0,"y":20.0}], and a null array encodes as "null".
        final Gson encoder = new Gson();
        // channel Establishment
        if (call.method.equals("getPlatformVersion")) {
            // Answered at once on the calling thread, since it needs neither the activity nor
            // OpenCV.
            String str = "Android " + Build.VERSION.RELEASE;
            result.success(str);
        }
        // Edge Detection
        else if (call.method.equals("getEdgesFromFile")) {
            // background worker
            final Thread t = new Thread(new Runnable() {
                public void run()
                {
                    final String fileName = call.argument("fileName");
                    // Detection reads and decodes the whole image, so it runs off the UI thread.
                    final Point[] points = processor.detectEdgesFromFile(fileName);
                    final String pointStr = encoder.toJson(points);
                    // ui runner
                    activity.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            result.success(pointStr);
                        }
                    });
                }
            });
            t.setUncaughtExceptionHandler(answerError(result));
            t.start();
        } else if (call.method.equals("getEdges")) {
            // background worker
            final Thread t = new Thread(new Runnable() {
                public void run()
                {
                    final byte[] bytes = call.argument("bytes");
                    final Integer width = call.argument("width");
                    final Integer height = call.argument("height");
                    // The raw bytes carry their own size; the width and height arguments are
                    // passed along with them.
                    final Point[] points = processor.detectEdgesFromBytes(bytes, width, height);
                    final String pointStr = encoder.toJson(points);
                    // ui runner
                    activity.runOnUiThread(new Runnable() {
                        public void run()
                        {
                            result.success(pointStr);
                        }
                    });
                }
            });
            t.setUncaughtExceptionHandler(answerError(result));
            t.start();
        }
        // Image Processing
        else if (call.method.equals("processImage")) {
            // Warp, decolorize and drawEdges read whole images, so they run on worker threads too.
            answerInBackground(result, new Supplier<Object>() {
                public Object get()
                {
                    String pointsStr = call.argument("points");
                    String filePath = call.argument("filePath");
                    String destFile = call.argument("destFile");
                    // The points JSON must have the same shape that getEdges returns, in the TL,
                    // TR, BR, BL order that warpToQuad expects.
                    Point[] points = encoder.fromJson(pointsStr, Point[].class);
                    return processor.warpImageFile(filePath, points, destFile);
                }
            });
        } else if (call.method.equals("decolorize")) {
            answerInBackground(result, new Supplier<Object>() {
                public Object get()
                {
                    String filePath = call.argument("filePath");
                    String destFile = call.argument("destFile");
                    return processor.decolorizeFile(filePath, destFile);
                }
            });
        } else if (call.method.equals("drawEdges")) {
            answerInBackground(result, new Supplier<Object>() {
                public Object get()
                {
                    String filePath = call.argument("filePath");
                    String destFile = call.argument("destFile");
                    return processor.drawEdgesToFile(filePath, destFile);
                }
            });
        } else {
            // Every other method name is reported back to Dart as not implemented.
            result.notImplemented();
        }
    }
}
