// Stand-in for the Flutter engine's plug-in API (io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding):
// the engine's Android embedding is served by no registry here. It hands the plug-in the activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * A class here; Flutter's is an interface.
 */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
