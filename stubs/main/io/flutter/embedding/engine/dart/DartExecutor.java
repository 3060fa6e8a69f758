// Stand-in for the Flutter engine's Dart executor: it hands out the binary messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {

    private final BinaryMessenger binaryMessenger;

    public DartExecutor(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    /** The messenger that channels are opened on. */
    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
