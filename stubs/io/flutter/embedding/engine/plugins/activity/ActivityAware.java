// Stand-in for the Flutter engine's plug-in API (io.flutter.embedding.engine.plugins.activity.ActivityAware):
// the engine's Android embedding is served by no registry here. Only the callbacks this plug-in overrides.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
