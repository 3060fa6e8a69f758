// Stand-in for Flutter's method channel: a name on a messenger, with one handler.
package z1;

import io.flutter.embedding.android.B_2;

public final class q_2 {

    private final B_2 messenger;
    private final String name;

    public q_2(B_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler that answers this channel's calls. */
    public void b(o_2 handler) {
        messenger.setHandler(name, handler);
    }
}
