/*
 * Checks the home-screen widget from both ends. A widget placed with id 7 shows fallback text and
 * a play glyph, and its taps open MainActivity or broadcast media-button key events. The platform
 * channel's updateHomeWidget call stores the state in the "ukweli_home_widget" preferences and
 * repaints the placed widget. Each test builds its own DartSide, so the activity and its Flutter
 * engine are running before any widget is placed.
 */
package com.caldalia.ukweli_media_suite;

import static com.caldalia.ukweli_media_suite.DartSide.PLATFORM;
import static dartside.DartConsole.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import dartside.DartConsole;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {

    private final DartSide dart = new DartSide();
    private final Context app = dart.activity.getApplication();

    /**
     * Places widget id 7 for the application; shown() reads back the same id, so the two must stay
     * in step.
     */
    private View placeWidget() {
        return DartConsole.placeWidget(dart.activity.getApplication(), 7);
    }

    /**
     * Returns the view the widget manager currently holds for id 7, which is replaced each time
     * the widget is repainted.
     */
    private View shown() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(7);
    }

    /**
     * Yields the resource id the play button's drawable was built from, so tests can compare it
     * with the framework's play and pause icons.
     */
    private static int playGlyph(View widget) {
        return shadowOf(((ImageView) widget.findViewById(R.id.widget_play_btn)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void newWidgetShowsFallbacksAndItsControlsReachTheApp() {
        View widget = placeWidget();
        assertEquals("Ukweli Media Suite", text(widget, R.id.widget_title));
        assertEquals("Tap Play to listen anytime", text(widget, R.id.widget_subtitle));
        assertEquals(android.R.drawable.ic_media_play, playGlyph(widget));

        // A tap on the widget body is expected to start MainActivity itself, which the shadow
        // records as the next started activity.
        widget.findViewById(R.id.widget_root).performClick();
        assertEquals(new ComponentName(app, MainActivity.class), shadowOf(dart.activity).getNextStartedActivity().getComponent());

        // The two arrays are paired by index: each button must broadcast the key code at the same
        // position.
        int[] buttons = { R.id.widget_prev_btn, R.id.widget_play_btn, R.id.widget_next_btn };
        int[] keys = { KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT };
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            // Earlier clicks leave their broadcasts in the list, so only the last one belongs to
            // this button.
            List<Intent> sent = shadowOf(dart.activity.getApplication()).getBroadcastIntents();
            Intent key = sent.get(sent.size() - 1);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, key.getAction());
            assertEquals(app.getPackageName(), key.getPackage());
            // Each tap is checked to carry a single key-down event, not a down and up pair.
            KeyEvent event = key.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(keys[i], event.getKeyCode());
            assertEquals(KeyEvent.ACTION_DOWN, event.getAction());
        }
    }

    @Test
    public void updateHomeWidgetStoresTheStateAndRepaintsPlacedWidgets() throws Exception {
        placeWidget();
        // Keys and values alternate in the call's arguments; "playing" true is what turns the
        // glyph into the pause icon.
        assertEquals(true, dart.call(PLATFORM, "updateHomeWidget", "title", "Radio Citizen", "subtitle", "Live", "playing", true));
        SharedPreferences stored = app.getSharedPreferences("ukweli_home_widget", Context.MODE_PRIVATE);
        assertEquals("Radio Citizen", stored.getString("title", null));
        // Read again from the widget manager rather than reusing the placed view, because the
        // update pushes a new view.
        View widget = shown();
        assertEquals("Radio Citizen", text(widget, R.id.widget_title));
        assertEquals("Live", text(widget, R.id.widget_subtitle));
        assertEquals(android.R.drawable.ic_media_pause, playGlyph(widget));
    }

    @Test
    public void missingTitleAndSubtitleShowBlankNotTheFallbacks() throws Exception {
        placeWidget();
        // With no arguments, title and subtitle become empty strings rather than the fallbacks,
        // and the absent "playing" counts as not playing.
        assertEquals(true, dart.call(PLATFORM, "updateHomeWidget"));
        View widget = shown();
        assertEquals("", text(widget, R.id.widget_title));
        assertEquals("", text(widget, R.id.widget_subtitle));
        assertEquals(android.R.drawable.ic_media_play, playGlyph(widget));
    }
}
