// Stand-in for the audio_service plugin's activity (a FlutterActivity; neither is served here):
// it creates the Flutter engine when the activity is created and lets the app configure it.
package com.ryanheise.audioservice;

import android.app.Activity;
import android.os.Bundle;

import p1.c_2;

public class AudioServiceActivity extends Activity {

    private c_2 flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new c_2();
        configureFlutterEngine(flutterEngine);
    }

    /** Where the app opens its method channels on the engine. */
    public void configureFlutterEngine(c_2 flutterEngine) {
    }

    /** The engine, through whose messenger the Dart side calls the channels. */
    public c_2 getFlutterEngine() {
        return flutterEngine;
    }
}
