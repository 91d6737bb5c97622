// Stand-in for the Flutter engine (not served by any registry): it holds only the dart executor's
// binary messenger, through which the channels of the app and of the Dart side meet.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * Flutter's DartExecutor is itself a BinaryMessenger; this one only holds one.
     */
    public static class DartExecutor {
        private final BinaryMessenger binaryMessenger = new BinaryMessenger();

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
