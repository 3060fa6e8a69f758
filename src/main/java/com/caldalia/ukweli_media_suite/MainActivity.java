/*
 * Hosts the Flutter UI and answers two method channels: one for OS helpers and the home widget,
 * one for the DJ audio engines. The mic, SFX and scanner engines are built lazily on first use.
 * Slow work such as SFX setup, library scans and stopping recordings runs on one background
 * thread, and each reply is posted back to the main looper. A permission request parks its channel
 * Result in a single pending slot, which onRequestPermissionsResult later answers, so only one
 * request is awaited at a time. onDestroy stops the background thread and releases the mic and SFX
 * engines that exist.
 */
package com.caldalia.ukweli_media_suite;

import kotlin.Pair;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Ref;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.ryanheise.audioservice.AudioServiceActivity;

import kotlin.text.StringsKt;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Host Activity for the app.
 * <p>
 * Channels: • com.caldalia.media/platform — native OS helpers
 * (widget updates, FM radio, install source, device model) • com.caldalia.dj/engine — DJ
 * audio engine (mic talk-over, SFX pads, mix recording, media scanner)
 */
public final class MainActivity extends AudioServiceActivity {

    /**
     * These names must match the ones the Dart side opens. A call on any other name reaches
     * neither handler below.
     */
    private static final String PLATFORM_CHANNEL = "com.caldalia.media/platform";
    private static final String DJ_CHANNEL = "com.caldalia.dj/engine";

    // ── FM Radio OEM package list ──────────────────────────────────
    private final List<String> oemFmPackages = ArraysKt.asList(new String[] { "com.android.fmradio", "com.mediatek.fmradio",
            "com.caf.fmradio", "com.qualcomm.qti.fmradio", "com.sec.android.app.fm", "com.miui.fm",
            "com.transsion.fmradio", "com.motorola.fmplayer", "com.hmdglobal.app.fmradio", "com.asus.fmradio",
            "com.lge.fmradio", "com.sonyericsson.fmradio" });

    // ── DJ engine instances ─────────────────────────────────────────────
    private DjMicEngine djMic;
    private DjSfxEngine djSfx;
    private DjMediaScanner djScanner;

    // ── Background threading ────────────────────────────────────────────
    private final ExecutorService bgExecutor = Executors.newSingleThreadExecutor();
    /**
     * Replies from bgExecutor jobs are posted through this main-looper handler, so every Result is
     * answered on the main thread. Because the executor has one thread, queued jobs run one after
     * another in the order they were submitted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── Permission callback ─────────────────────────────────────────────
    private MethodChannel.Result pendingPermResult;
    /**
     * Request code of the request that owns pendingPermResult. A permission result is only
     * delivered to that Result when its code matches.
     */
    private int pendingPermReqCode;

    // ================================================================
    // FlutterEngine
    // ================================================================

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        DartExecutor executor = flutterEngine.getDartExecutor();

        // Platform channel for native OS and home widget capabilities
        new MethodChannel(executor.getBinaryMessenger(), PLATFORM_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    // A null method name is answered here because switching on a null String would
                    // throw a NullPointerException.
                    if (call.method == null) {
                        result.notImplemented();
                        return;
                    }
                    switch (call.method) {
                    case "isInstalledFromPlayStore":
                        result.success(isInstalledFromPlayStore());
                        break;
                    case "launchHardwareFmApp":
                        result.success(launchHardwareFmApp());
                        break;
                    case "findHardwareFmPackage":
                        result.success(findHardwareFmPackage());
                        break;
                    case "getDeviceModel":
                        result.success(getDeviceModel());
                        break;
                    case "updateHomeWidget":
                        // A missing title or subtitle becomes an empty string and a missing
                        // playing flag becomes false, so the widget never stores a null.
                        String t = call.argument("title");
                        if (t == null)
                            t = "";
                        String sb = call.argument("subtitle");
                        if (sb == null)
                            sb = "";
                        Boolean p = call.argument("playing");
                        boolean pl = p != null ? p : false;
                        // Saves the state to shared preferences and repaints every placed widget
                        // in the same call.
                        UkweliWidgetProvider.Companion.saveAndRefresh(getApplicationContext(), t, sb, pl);
                        result.success(true);
                        break;
                    default:
                        result.notImplemented();
                    }
                });

        // ── DJ engine channel ───────────────────────────────────────────
        new MethodChannel(executor.getBinaryMessenger(), DJ_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    if (call.method == null) {
                        result.notImplemented();
                        return;
                    }
                    switch (call.method) {
                    // ── SFX pads ─────────────────────────────────────────────
                    case "initSfx":
                        // Building the SFX engine and checking both voice-drop slots happen off
                        // the main thread. The map with ok, drop1 and drop2 is then posted back
                        // for the reply.
                        bgExecutor.execute(() -> {
                            DjSfxEngine sfx = getOrCreateSfx();
                            sfx.ensureInitialized();
                            boolean drop1 = sfx.hasCustomDrop("voice_drop_1");
                            boolean drop2 = sfx.hasCustomDrop("voice_drop_2");

                            // Return on main thread
                            mainHandler.post(() -> result.success(MapsKt.mapOf(
                                    new Pair("ok", true),
                                    new Pair("drop1", drop1),
                                    new Pair("drop2", drop2))));
                        });
                        break;

                    case "triggerSfx":
                        String pId = call.argument("padId");
                        if (pId == null)
                            pId = "";
                        // A missing volume or rate falls back to 1.0. Both arrive from Dart as
                        // Double and are narrowed to float.
                        Double vol = call.argument("volume");
                        float volume = vol != null ? vol.floatValue() : 1.0f;
                        Double rate = call.argument("rate");
                        float rateVal = rate != null ? rate.floatValue() : 1.0f;
                        // Unlike initSfx, this runs directly on the channel thread, and it replies
                        // with the boolean that triggerPad returns.
                        boolean sfxOk = getOrCreateSfx().triggerPad(pId, volume, rateVal);
                        result.success(sfxOk);
                        break;

                    case "loadCustomPad":
                        String loadPadId = call.argument("padId");
                        if (loadPadId == null)
                            loadPadId = "";
                        String loadPath = call.argument("path");
                        if (loadPath == null)
                            loadPath = "";
                        boolean loadOk = getOrCreateSfx().loadCustomPad(loadPadId, loadPath);
                        result.success(loadOk);
                        break;

                    case "stopAllSfx":
                        getOrCreateSfx().stopAll();
                        result.success(true);
                        break;

                    case "setSfxVolume":
                        Double v = call.argument("volume");
                        // A missing master volume falls back to 0.92 rather than the 1.0 used for
                        // a single pad.
                        float volumeMix = v != null ? v.floatValue() : 0.92f;
                        getOrCreateSfx().setMasterVolume(volumeMix);
                        result.success(true);
                        break;

                    // ── Mic / talk-over ──────────────────────────────────────
                    case "requestMicPermission":
                        // The Result is not answered here. requestMicPermission answers it at once
                        // if the permission is already granted, or later from
                        // onRequestPermissionsResult.
                        requestMicPermission(result);
                        break;

                    case "startMicTalkOver":
                        Double g = call.argument("gain");
                        // A missing gain defaults to 1.25 and a missing echo flag to true.
                        // updateMicParams uses the same defaults, so a call there with no
                        // arguments sets these values.
                        float gain = g != null ? g.floatValue() : 1.25f;
                        Boolean e = call.argument("echo");
                        boolean echo = e != null ? e : true;
                        boolean micStarted = getOrCreateMic().startLiveTalkOver(gain, echo);
                        result.success(micStarted);
                        break;

                    case "updateMicParams":
                        Double gV = call.argument("gain");
                        float gainVal = gV != null ? gV.floatValue() : 1.25f;
                        Boolean eV = call.argument("echo");
                        boolean echoVal = eV != null ? eV : true;
                        getOrCreateMic().setMicParams(gainVal, echoVal);
                        result.success(true);
                        break;

                    case "stopMicTalkOver":
                        getOrCreateMic().stopLiveTalkOver();
                        result.success(true);
                        break;

                    case "getMicLevel":
                        // The level is cast to double so that Dart always receives a double.
                        result.success((double) getOrCreateMic().getLiveMicLevel());
                        break;

                    // ── Mix recording ────────────────────────────────────────
                    case "startMixRecord":
                        String outPath = call.argument("path");
                        if (outPath == null)
                            outPath = "";
                        // An absent path has become an empty string by now. When the StringsKt.isBlank check
                        // holds, false is returned and the mic engine is neither created nor
                        // touched.
                        if (StringsKt.isBlank(outPath)) {
                            result.success(false);
                            break;
                        }
                        // Starting a mix recording runs on the channel thread, while stopping it
                        // is moved to bgExecutor.
                        boolean started = getOrCreateMic().startMixRecording(new File(outPath));
                        result.success(started);
                        break;

                    case "stopMixRecord":
                        // A null path from the engine is sent as an empty string, so Dart always
                        // receives a String.
                        bgExecutor.execute(() -> {
                            String recPath = getOrCreateMic().stopMixRecording();
                            mainHandler.post(() -> result.success(recPath != null ? recPath : ""));
                        });
                        break;

                    // ── Background scanner ──────────────────────────────────────
                    case "scanMediaLibrary":
                        // Read as Number because a Dart int can arrive as Integer or Long
                        // depending on its size. A missing value means 60000 ms. A missing
                        // folderFilter stays null and is passed to the scanner as it is.
                        Number minNum = call.argument("minDurationMs");
                        long minDurationMs = minNum != null ? minNum.longValue() : 60_000L;
                        Boolean inc = call.argument("includeVideos");
                        boolean includeVideos = inc != null ? inc : true;
                        String folderFilter = call.argument("folderFilter");
                        // Scan runs off the main thread
                        bgExecutor.execute(() -> {
                            // The scan runs on the background thread, and its result map is handed
                            // back unchanged from the main thread.
                            Map<String, Object> library = getOrCreateScanner().scanLibrary(minDurationMs,
                                    includeVideos, folderFilter);
                            mainHandler.post(() -> result.success(library));
                        });
                        break;

                    case "requestMediaPermissions":
                        requestMediaPermissions(result);
                        break;

                    case "startVoiceDropRecord":
                        // A missing slot defaults to voice_drop_1, the same default that
                        // stopVoiceDropRecord uses. The SFX engine chooses the file for that slot
                        // and the mic engine records into it.
                        String vSlot = call.argument("slot");
                        if (vSlot == null)
                            vSlot = "voice_drop_1";
                        File outputFile = getOrCreateSfx().voiceDropFile(vSlot);
                        boolean drOk1 = getOrCreateMic().startVoiceDropRecording(outputFile);
                        result.success(drOk1);
                        break;

                    case "stopVoiceDropRecord":
                        String vSlot2 = call.argument("slot");
                        if (vSlot2 == null)
                            vSlot2 = "voice_drop_1";
                        // vSlot2 is reassigned above, so it cannot be captured by the lambda and
                        // is copied into this effectively final local.
                        String dropSlot = vSlot2;
                        bgExecutor.execute(() -> {
                            String path = getOrCreateMic().stopVoiceDropRecording();
                            // This holder lets the posted lambda read a value set inside the if
                            // branch. When stopVoiceDropRecording returns null, no pad is loaded
                            // and the reply is ok false with an empty path.
                            final Ref.BooleanRef loadOk2 = new Ref.BooleanRef();
                            if (path != null) {
                                loadOk2.element = getOrCreateSfx().loadCustomPad(dropSlot, path);
                            }
                            mainHandler.post(
                                    () -> result.success(MapsKt.mapOf(new Pair("ok", loadOk2.element),
                                            new Pair("path", path != null ? path : ""))));
                        });
                        break;

                    default:
                        result.notImplemented();
                    }
                });
    }

    // ================================================================
    // DJ Engine accessors (lazy init)
    // ================================================================

    private synchronized DjMicEngine getOrCreateMic() {
        // Synchronized because the mic engine is reached both from the channel thread and from
        // bgExecutor jobs. Without it, two threads could each build their own engine.
        if (djMic == null)
            djMic = new DjMicEngine(getApplicationContext());
        return djMic;
    }

    /**
     * Synchronized for the same reason as the mic accessor: initSfx reaches this from bgExecutor
     * while triggerSfx and the others call it on the channel thread.
     */
    private synchronized DjSfxEngine getOrCreateSfx() {
        if (djSfx == null)
            djSfx = new DjSfxEngine(getApplicationContext());
        return djSfx;
    }

    /**
     * Only called from bgExecutor jobs, whose single thread already ensures one-at-a-time creation
     * without synchronized.
     */
    private DjMediaScanner getOrCreateScanner() {
        if (djScanner == null)
            djScanner = new DjMediaScanner(getApplicationContext());
        return djScanner;
    }

    // ================================================================
    // FM Radio helpers
    // ================================================================

    private String findHardwareFmPackage() {
        // Checks the list in order and returns the first package that has a launcher intent, so
        // when several are installed the one listed earliest wins. An exception for one package
        // skips just that package. A null return reaches Dart as null.
        for (String pkg : oemFmPackages) {
            try {
                if (getPackageManager().getLaunchIntentForPackage(pkg) != null)
                    return pkg;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private boolean launchHardwareFmApp() {
        // The launch intent is looked up again because findHardwareFmPackage returns only the
        // package name.
        String pkg = findHardwareFmPackage();
        if (pkg == null)
            return false;
        try {
            Intent in = getPackageManager().getLaunchIntentForPackage(pkg);
            if (in == null)
                return false;
            // NEW_TASK opens the FM app in its own task rather than on this activity's back stack.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String getDeviceModel() {
        // Null build fields become empty strings and both values are trimmed. If the model already
        // starts with the manufacturer, ignoring case, the model is returned alone. With
        // manufacturer "Abc", model "ABC X1" gives "ABC X1" and model "X1" gives "Abc X1". An
        // empty manufacturer always matches, so the model alone is returned.
        String mfr = StringsKt.trim(Build.MANUFACTURER != null ? Build.MANUFACTURER : "").toString();
        String mdl = StringsKt.trim(Build.MODEL != null ? Build.MODEL : "").toString();
        if (mdl.toLowerCase(Locale.ROOT)
                .startsWith(mfr.toLowerCase(Locale.ROOT)))
            return mdl;
        return StringsKt.trim(mfr + " " + mdl).toString();
    }

    private boolean isInstalledFromPlayStore() {
        try {
            String installer;
            // From API 30 (R) the installer is read through getInstallSourceInfo, and on older
            // releases through getInstallerPackageName. Any exception gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = getPackageManager()
                        .getInstallSourceInfo(getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = getPackageManager().getInstallerPackageName(getPackageName());
            }
            // This is the Play Store package name. Calling equals on the literal also turns a null
            // installer into false.
            return "com.android.vending".equals(installer);
        } catch (Exception e) {
            return false;
        }
    }

    // ================================================================
    // Permissions
    // ================================================================

    private void requestMicPermission(MethodChannel.Result result) {
        // When the permission is already held, the call answers true at once and leaves the
        // pending slot untouched.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            result.success(true);
            return;
        }
        // An earlier request that is still waiting is answered false before it is replaced, so its
        // Dart call still completes.
        if (pendingPermResult != null)
            pendingPermResult.success(false);
        pendingPermResult = result;
        pendingPermReqCode = 9012;
        String[] permReqs = { Manifest.permission.RECORD_AUDIO };
        ActivityCompat.requestPermissions(this, permReqs, 9012);
    }

    private void requestMediaPermissions(MethodChannel.Result result) {
        String[] perms;
        // From API 33 (TIRAMISU) media access is split into separate audio and video permissions.
        // Older releases ask for READ_EXTERNAL_STORAGE instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO };
        } else {
            perms = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
        }
        // Only permissions not yet granted are requested. If every one is already held, the answer
        // is true at once.
        List<String> notGranted = new ArrayList<>();
        for (String perm : perms) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(perm);
            }
        }
        if (notGranted.isEmpty()) {
            result.success(true);
            return;
        }
        if (pendingPermResult != null)
            pendingPermResult.success(false);
        pendingPermResult = result;
        pendingPermReqCode = 9011;
        ActivityCompat.requestPermissions(this, notGranted.toArray(new String[0]), 9011);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The code check skips results for requests that did not park the current Result. The null
        // check skips a result that arrives after its Result was already answered.
        if (requestCode == pendingPermReqCode && pendingPermResult != null) {
            boolean granted = false;

            // An empty result array counts as denied. Otherwise one granted entry is enough: for
            // example, audio granted and video denied gives true.
            if (grantResults.length == 0) {
                granted = false;
            } else {
                for (int g : grantResults) {
                    if (g == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                        break;
                    }
                }
            }

            // The slot is cleared before replying, so a later result can never answer the same
            // Result twice.
            MethodChannel.Result r = pendingPermResult;
            pendingPermResult = null;
            r.success(granted);
        }
    }

    // ================================================================
    // Lifecycle
    // ================================================================

    @Override
    public void onDestroy() {
        // Only engines that were actually created are released. The getOrCreate accessors are
        // avoided here because they would build an engine just to free it. Queued background jobs
        // are dropped first so none of them reopens an engine once it is released.
        bgExecutor.shutdownNow();
        if (djMic != null)
            djMic.release();
        if (djSfx != null)
            djSfx.release();
        super.onDestroy();
    }
}
