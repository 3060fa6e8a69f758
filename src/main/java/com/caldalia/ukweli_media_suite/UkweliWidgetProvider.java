/*
 * Draws the home-screen widget from three values kept in private shared preferences: a title, a
 * subtitle and a playing flag. saveAndRefresh writes these values and repaints every placed
 * instance, while onUpdate repaints the ids the system passes in. Both paths go through
 * updateAppWidget, so the preferences are the only state carried between calls. Each repaint sets
 * the two texts and the play or pause glyph. It also makes a tap on the body open the app, and
 * makes the three buttons broadcast media key presses to this package.
 */
package com.caldalia.ukweli_media_suite;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.RemoteViews;

/**
 * Home-screen widget showing the now-playing state with media controls.
 *
 * <p>{@code UkweliWidgetProvider.Companion.saveAndRefresh()} stores the
 * now-playing state and repaints all placed widgets.
 */
public final class UkweliWidgetProvider extends AppWidgetProvider {

    /**
     * The writer and the reader share this file name and these keys. Changing them on one side
     * only makes the widget show its defaults.
     */
    private static final String PREFS_NAME = "ukweli_home_widget";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_PLAYING = "playing";
    /**
     * MainActivity reaches saveAndRefresh through this single instance.
     */
    public static final Companion Companion = new Companion();

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds
    ) {
        for (int id : appWidgetIds) {
            Companion.updateAppWidget(context, appWidgetManager, id);
        }
    }

    public static final class Companion {

        private Companion() {
        }

        private void updateAppWidget(
                Context context,
                AppWidgetManager manager,
                int appWidgetId
        ) {
            // Until anything has been saved, the widget shows the app's label as its title, a
            // prompt as its subtitle, and the play glyph.
            SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            String appName = context.getApplicationInfo()
                    .loadLabel(context.getPackageManager()).toString();

            String title = prefs.getString(KEY_TITLE, appName);
            // A null from getString falls back to the same default as a missing key.
            if (title == null) title = appName;

            String subtitle = prefs.getString(KEY_SUBTITLE, "Tap Play to listen anytime");
            if (subtitle == null) subtitle = "Tap Play to listen anytime";

            boolean playing = prefs.getBoolean(KEY_PLAYING, false);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ukweli_media_widget);
            views.setTextViewText(R.id.widget_title, title);
            views.setTextViewText(R.id.widget_subtitle, subtitle);

            // Swap play / pause glyph
            views.setImageViewResource(
                    R.id.widget_play_btn,
                    playing
                            ? android.R.drawable.ic_media_pause
                            : android.R.drawable.ic_media_play
            );

            // Tap widget body → open app
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                // Request code 100 keeps this activity PendingIntent apart from the broadcast ones
                // built with 101 to 103. FLAG_IMMUTABLE stops the receiving side from changing the
                // intent.
                PendingIntent pIntent = PendingIntent.getActivity(
                        context,
                        100,
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
                views.setOnClickPendingIntent(R.id.widget_root, pIntent);
            }

            // Transport buttons send media key broadcasts to this package
            views.setOnClickPendingIntent(R.id.widget_prev_btn, mediaKeyIntent(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 101));
            views.setOnClickPendingIntent(R.id.widget_play_btn, mediaKeyIntent(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 102));
            views.setOnClickPendingIntent(R.id.widget_next_btn, mediaKeyIntent(context, KeyEvent.KEYCODE_MEDIA_NEXT, 103));

            manager.updateAppWidget(appWidgetId, views);
        }

        /**
         * Builds a {@link PendingIntent} that broadcasts an {@link Intent#ACTION_MEDIA_BUTTON}
         * key-down event for the given key code to this package.
         */
        private PendingIntent mediaKeyIntent(Context context, int keyCode, int requestCode) {
            // Intents that differ only in the key-event extra count as equal when PendingIntents
            // are matched. Callers therefore pass a separate requestCode for each key, and
            // FLAG_UPDATE_CURRENT refreshes the extra on a match. Only an ACTION_DOWN event is
            // sent.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Limits delivery to receivers inside this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            return PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        // ---------------------------------------------------------------
        // Public API — called by MainActivity
        // ---------------------------------------------------------------

        public final void saveAndRefresh(
                Context context,
                String title,
                String subtitle,
                boolean playing
        ) {
            // apply writes to disk in the background, but the in-memory values change at once, so
            // the repaint below already reads the new state.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_TITLE, title)
                    .putString(KEY_SUBTITLE, subtitle)
                    .putBoolean(KEY_PLAYING, playing)
                    .apply();

            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Returns every placed instance of this provider. When none are placed, the loop does
            // nothing and only the saved state changes.
            int[] ids = mgr.getAppWidgetIds(
                    new ComponentName(context, UkweliWidgetProvider.class)
            );
            for (int id : ids) {
                updateAppWidget(context, mgr, id);
            }
        }
    }
}
