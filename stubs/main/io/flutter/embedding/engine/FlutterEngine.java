// Stand-in for the Flutter engine (the embedding is not served here): it holds the Dart executor,
// whose messenger carries the method channels between the Dart side and the activity.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterEngine {

    private final DartExecutor dartExecutor = new DartExecutor(new BinaryMessenger());

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
