// Stand-in for the Flutter engine's Dart executor: it hands out the binary messenger.
package m;

import io.flutter.embedding.android.B_2;

public final class j_2 {

    /** The messenger that channels are opened on. */
    public final B_2 m;

    public j_2(B_2 messenger) {
        this.m = messenger;
    }
}
