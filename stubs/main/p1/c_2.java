// Stand-in for the Flutter engine (the embedding is not served here): it holds the Dart executor,
// whose messenger carries the method channels between the Dart side and the activity.
package p1;

import io.flutter.embedding.android.B_2;

import m.j_2;

public final class c_2 {

    /** The Dart executor. */
    public final j_2 c = new j_2(new B_2());
}
