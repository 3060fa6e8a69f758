// Stand-in for the Dart side of the app and for the Android device: Robolectric is the Android
// host, MainActivity starts as Android starts it, and each line read from standard input is a
// method call on one of its channels (as the Dart side makes it) or a change to the device.
package dartside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldalia.ukweli_media_suite.MainActivity;
import com.caldalia.ukweli_media_suite.R;
import com.caldalia.ukweli_media_suite.UkweliWidgetProvider;
import com.ryanheise.audioservice.MediaButtonReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs as a single JUnit test under Robolectric so that the console's loop gets the Android
 * sandbox, and main turns the test outcome into the exit status, 0 on success and 1 otherwise.
 * Each input line becomes one command. After it, the loop idles the main looper until pending
 * channel calls are answered, then prints the activities the app started other than permission
 * requests.
 */
public final class DartConsole {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the console inside its Android sandbox, on the main thread. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        @Test
        public void run() throws Exception {
            new DartConsole().loop();
        }
    }

    private static final Map<String, String> CHANNELS = Map.of(
            "platform", "com.caldalia.media/platform", "dj", "com.caldalia.dj/engine");
    private static final List<String> PERMISSION_CALLS = List.of("requestMicPermission", "requestMediaPermissions");

    private final Microphone microphone = new Microphone();
    private final List<Call> pending = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;
    private PermissionsRequest answeredRequest;
    private int widgetId;

    private static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    void loop() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        ShadowAudioRecord.setSourceProvider(microphone);
        MediaButtonReceiver.dartSide = key -> print("media key " + key.getKeyCode());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = activity.getApplication();
        print("started " + activity.getComponentName().flattenToShortString());
        print("files: " + activity.getFilesDir());
        print("cache: " + activity.getCacheDir());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                print("error: " + e);
            }
            waitForReplies();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                // Android's requestPermissions starts the system's permission activity through an
                // ACTION_REQUEST_PERMISSIONS intent, but here no dialog appears: grant or deny
                // plays its answer instead, so these intents are not listed.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) continue;
                print("started activity " + (started.getComponent() != null
                        ? started.getComponent().flattenToShortString() : started.getPackage() + " " + started));
            }
        }
        controller.pause().stop().destroy();
        print("destroyed");
    }

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = line.substring(words[0].length()).trim();
        switch (words[0]) {
            case "platform":
            case "dj":
                Map<String, Object> arguments = words.length > 2 ? toMap(new JSONObject(words[2])) : null;
                Call call = new Call(words[1]);
                pending.add(call);
                activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                        .send(CHANNELS.get(words[0]), words[1], arguments, call);
                break;
            case "grant":
            case "deny":
                answerPermissions(words[0].equals("grant"), rest);
                break;
            case "device":
                ShadowBuild.setManufacturer(words[1]);
                ShadowBuild.setModel(words.length > 2 ? words[2] : "");
                print("device " + android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL);
                break;
            case "installer":
                shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), rest, rest);
                print("installer " + rest);
                break;
            case "install":
                print("installed " + install(app.getPackageManager(), rest).flattenToShortString());
                break;
            case "media":
                loadMedia(rest);
                break;
            case "mic":
                print(microphone.play(rest));
                break;
            case "widget":
                showWidget();
                break;
            case "tap":
                tap(rest);
                break;
            case "wait":
                // Posted main-thread work runs here only when the looper is idled, unlike on a
                // device where it runs by itself, so waiting means idling in steps of at most 20
                // ms until the time is up.
                long until = System.currentTimeMillis() + Long.parseLong(rest);
                while (System.currentTimeMillis() < until) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(Math.max(0, Math.min(20, until - System.currentTimeMillis())));
                }
                break;
            default:
                print("unknown command: " + words[0]);
        }
    }

    /** One call from the Dart side; its answer is printed when it comes. */
    private final class Call implements MethodChannel.Result {
        final String method;

        Call(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            pending.remove(this);
            print(method + ": " + show(result));
        }

        @Override
        public void notImplemented() {
            pending.remove(this);
            print(method + ": notImplemented");
        }
    }

    /**
     * Idles the main looper until every call has its answer (replies from the background executor
     * are posted there), or for 60 s; calls that wait for a permission answer are not waited for.
     */
    private void waitForReplies() throws InterruptedException {
        // Unlike the Dart side, whose invokeMethod future waits for its answer without a limit,
        // the console stops waiting after 60 s and reads the next line. The call stays in pending,
        // and a late answer is still printed when its success or notImplemented runs during a
        // later idle.
        long until = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean asking = pendingRequest() != null;
            if (pending.stream().allMatch(c -> asking && PERMISSION_CALLS.contains(c.method))) {
                if (asking && !pending.isEmpty()) print("(the app asks for "
                        + String.join(", ", pendingRequest().requestedPermissions) + ": grant or deny)");
                return;
            }
            Thread.sleep(10);
        }
        print("(no reply yet)");
    }

    private PermissionsRequest pendingRequest() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request == answeredRequest ? null : request;
    }

    /** Answers the pending request as the system's dialog would; grant with no names grants all. */
    private void answerPermissions(boolean grant, String names) {
        PermissionsRequest request = pendingRequest();
        if (request == null) {
            print("no permission request pending");
            return;
        }
        answeredRequest = request;
        List<String> granted = new ArrayList<>();
        for (String name : names.isEmpty() ? new String[0] : names.split("\\s+"))
            granted.add(name.contains(".") ? name : "android.permission." + name);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean yes = grant && (granted.isEmpty() || granted.contains(permission));
            if (yes) shadowOf(app).grantPermissions(permission);
            results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            print((yes ? "granted " : "denied ") + permission);
        }
        // Delivered as the system's permission dialog returns it, so the activity takes new requests.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Installs an app with a launcher activity. */
    public static ComponentName install(PackageManager packageManager, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(packageManager).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    /**
     * Adds the rows of a tab-separated file to the media index: kind (audio or video), id, title,
     * artist, album, duration ms, path, size bytes, is_alarm, is_notification, is_ringtone,
     * date_added; an empty field is stored as null.
     */
    private void loadMedia(String file) throws Exception {
        String[] columns = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.ARTIST,
                MediaStore.MediaColumns.ALBUM, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.MediaColumns.DATE_ADDED };
        int rows = 0;
        for (String row : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (row.isBlank() || row.startsWith("#")) continue;
            String[] fields = row.split("\t", -1);
            boolean video = fields[0].equals("video");
            ContentValues values = new ContentValues();
            for (int i = 0; i < columns.length && i + 1 < fields.length; i++) {
                if (video && columns[i].startsWith("is_")) continue;
                if (fields[i + 1].isEmpty()) values.putNull(columns[i]);
                else values.put(columns[i], fields[i + 1]);
            }
            app.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            rows++;
        }
        print("media: " + rows + " rows");
    }

    /** Places a home widget as a launcher does: bound, then updated by Android's broadcast. */
    public static View placeWidget(Application app, int widgetId) {
        ComponentName provider = new ComponentName(app, UkweliWidgetProvider.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    private void showWidget() {
        if (widgetId == 0) placeWidget(app, ++widgetId);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        ImageView play = view.findViewById(R.id.widget_play_btn);
        int glyph = shadowOf(play.getDrawable()).getCreatedFromResId();
        print("widget " + widgetId + ": title " + JSONObject.quote(text(view, R.id.widget_title))
                + ", subtitle " + JSONObject.quote(text(view, R.id.widget_subtitle)) + ", "
                + (glyph == android.R.drawable.ic_media_pause ? "pause" : glyph == android.R.drawable.ic_media_play
                        ? "play" : "glyph " + glyph));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void tap(String control) {
        if (widgetId == 0) {
            print("no widget placed");
            return;
        }
        Map<String, Integer> ids = Map.of("root", R.id.widget_root, "prev", R.id.widget_prev_btn,
                "play", R.id.widget_play_btn, "next", R.id.widget_next_btn);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(ids.get(control));
        print("tap " + control + ": " + (view.performClick() ? "sent" : "nothing to send"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String show(Object value) {
        if (value == null) return "null";
        String json = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
        return json.replace("\\/", "/");
    }

    /** JSON object to arguments map: numbers with a point as Double, others as Integer or Long. */
    private static Map<String, Object> toMap(JSONObject object) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(toValue(((JSONArray) value).get(i)));
            return list;
        }
        return value;
    }
}
