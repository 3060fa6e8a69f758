// Stand-in for the audio_service plugin's activity (a FlutterActivity; neither is served here):
// it creates the Flutter engine when the activity is created and lets the app configure it.
package com.ryanheise.audioservice;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class AudioServiceActivity extends Activity {

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Where the app opens its method channels on the engine. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine, through whose messenger the Dart side calls the channels. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
