// Stand-in for the audio_service plugin's media-button receiver: it takes the key events that
// media buttons (such as the home widget's) broadcast to this package and hands each on to the
// Dart side's listener.
package com.ryanheise.audioservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.function.Consumer;

public class MediaButtonReceiver extends BroadcastReceiver {

    /** The Dart side's media-key handler; keys that come while it is unset are dropped. */
    public static volatile Consumer<KeyEvent> dartSide;

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Consumer<KeyEvent> listener = dartSide;
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && key != null && listener != null) {
            listener.accept(key);
        }
    }
}
