// Stand-in for the Flutter engine's plug-in API (io.flutter.embedding.engine.plugins.FlutterPlugin):
// the engine's Android embedding is served by no registry here. Only the members this plug-in uses.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * What the engine hands a plug-in when it attaches: the application context and the messenger.
     */
    class FlutterPluginBinding {
        /**
         * Unlike Flutter's, this binding holds no engine, only these two.
         */
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
