/*
 * Drives the DJ microphone through the channel with the shadow AudioRecord source replaced by a
 * function of the sample index, so levels and recorded samples can be predicted exactly. Covers
 * talk-over level reporting and gain clamping, the permission gate, and mix recording to WAV
 * through a side ".pcm" file. It also checks that a long mix is complete before stop replies, and
 * that six-second voice drops are gained, saved and loaded into their pad.
 */
package com.caldalia.ukweli_media_suite;

import static com.caldalia.ukweli_media_suite.DartSide.DJ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MicEngineTest {

    /**
     * Most tests need the mic grant; the denial test builds its own DartSide instead of using this
     * one.
     */
    private final DartSide dart = new DartSide().grant(Manifest.permission.RECORD_AUDIO);

    /** The microphone gives sample(n) as its n-th sample, taking pauseMs a read. */
    private static void microphone(IntUnaryOperator sample, long pauseMs) {
        // A one-element array lets the anonymous source advance a counter that carries on across
        // reads, so sample numbers never restart at a new buffer.
        int[] next = { 0 };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int count, boolean isBlocking) {
                for (int i = 0; i < count; i++) buffer[offset + i] = (short) sample.applyAsInt(next[0]++);
                try {
                    // The pause paces the recording thread; zero lets it read as fast as it can,
                    // as the long-mix test needs.
                    Thread.sleep(pauseMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recorder's thread can still see that it
                    // was asked to stop.
                    Thread.currentThread().interrupt();
                }
                return count;
            }
        });
    }

    private static ByteBuffer wav(String path) throws Exception {
        // WAV header fields are little-endian: RIFF size at 4, sample rate at 24, data size at 40,
        // samples from 44.
        return ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Starts or updates the mic, waits 150 ms so several reads are processed, then polls the
     * level, which arrives as a Double.
     */
    private float levelAfter(String method, Object... args) throws Exception {
        assertEquals(true, dart.call(DJ, method, args));
        Thread.sleep(150);
        return ((Double) dart.call(DJ, "getMicLevel")).floatValue();
    }

    @Test
    public void talkOverReportsTheLevelOfTheProcessedMicUntilStopped() throws Exception {
        microphone(n -> 1000, 5);
        // Worked case: 1000 × gain 2 = 2000, divided by 32767 and scaled by 3.5, gives about
        // 0.2136.
        assertEquals(1000 * 2f / 32767 * 3.5f, levelAfter("startMicTalkOver", "gain", 2.0, "echo", false), 1e-4);
        assertEquals(true, dart.call(DJ, "stopMicTalkOver"));
        // After stop the level is exactly 0.0, compared as a boxed Double.
        assertEquals((Object) 0.0, dart.call(DJ, "getMicLevel"));
    }

    @Test
    public void micGainIsHeldBetweenPointThreeAndTwoPointFive() throws Exception {
        microphone(n -> 1000, 5);
        // Gain 9.0 is held to 2.5, giving 2500; updateMicParams changes it while live, and 0.1 is
        // raised to 0.3, giving 300.
        assertEquals(2500f / 32767 * 3.5f, levelAfter("startMicTalkOver", "gain", 9.0, "echo", false), 1e-4);
        assertEquals(300f / 32767 * 3.5f, levelAfter("updateMicParams", "gain", 0.1, "echo", false), 1e-4);
        dart.call(DJ, "stopMicTalkOver");
    }

    @Test
    public void withoutMicPermissionNothingStartsAndTheLevelIsZero() throws Exception {
        DartSide denied = new DartSide();
        shadowOf(denied.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(false, denied.call(DJ, "startMicTalkOver"));
        assertEquals(false, denied.call(DJ, "startMixRecord", "path", new File(denied.activity.getFilesDir(), "m.wav").getPath()));
        assertEquals(false, denied.call(DJ, "startVoiceDropRecord"));
        assertEquals((Object) 0.0, denied.call(DJ, "getMicLevel"));
    }

    @Test
    public void mixRecordWritesTheMicSamplesAsWavAndABlankPathStartsNothing() throws Exception {
        // A blank path is refused before any engine is made, so the djMic field stays null.
        assertEquals(false, dart.call(DJ, "startMixRecord", "path", "  "));
        assertNull(ReflectionHelpers.getField(dart.activity, "djMic"));

        // The ramp runs from -1500 to 1499 and repeats every 3000 samples, so each sample's
        // position can be checked.
        microphone(n -> n % 3000 - 1500, 10);
        String path = new File(dart.activity.getFilesDir(), "mixes/set1.wav").getPath();
        assertEquals(true, dart.call(DJ, "startMixRecord", "path", path));
        Thread.sleep(300);
        assertEquals(path, dart.call(DJ, "stopMixRecord"));
        ByteBuffer wav = wav(path);
        // The data size over two bytes gives the sample count; the file length and RIFF size must
        // both agree with it.
        int samples = wav.getInt(40) / 2;
        assertTrue(samples >= 2048 && wav.capacity() == 44 + samples * 2);
        assertEquals(36 + samples * 2, wav.getInt(4));
        assertEquals(44100, wav.getInt(24));
        // Every sample equals its index's ramp value, so nothing was dropped, reordered or gained
        // in a mix recording.
        for (int n = 0; n < samples; n++) assertEquals(n % 3000 - 1500, wav.getShort(44 + 2 * n));
        // The side ".pcm" file must be gone once stop has returned.
        assertFalse(new File(path + ".pcm").exists());
    }

    @Test
    public void aTwoHourMixIsWholeWhenStopAnswers() throws Exception {
        microphone(n -> n % 3000 - 1500, 0);
        File mix = new File(dart.activity.getFilesDir(), "set2.wav");
        assertEquals(true, dart.call(DJ, "startMixRecord", "path", mix.getPath()));
        while (new File(mix.getPath() + ".pcm").length() < 44100L * 2 * 7200) Thread.sleep(20);
        assertEquals(mix.getPath(), dart.call(DJ, "stopMixRecord"));
        try (FileInputStream in = new FileInputStream(mix)) {
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            // When stop answers, the WAV already has its full length, so the copy is finished
            // before the reply is sent.
            assertEquals(44 + header.getInt(40), mix.length());
        }
    }

    @Test
    public void voiceDropIsCappedAtSixSecondsWithItsGainAndLoadedIntoItsPad() throws Exception {
        microphone(n -> 1000, 0);
        assertEquals(true, dart.call(DJ, "startVoiceDropRecord", "slot", "voice_drop_2"));
        // With no pause the source supplies well over six seconds in 300 ms, so the cap is
        // reached.
        Thread.sleep(300);
        File drop = new File(dart.activity.getFilesDir(), "ukweli_dj_drops/voice_drop_2.wav");
        assertEquals(Map.of("ok", true, "path", drop.getAbsolutePath()),
                dart.call(DJ, "stopVoiceDropRecord", "slot", "voice_drop_2"));
        ByteBuffer wav = wav(drop.getPath());
        int samples = wav.getInt(40) / 2;
        // Capped at 6 × 44,100 = 264,600 samples.
        assertEquals(6 * 44100, samples);
        assertEquals(44100, wav.getInt(24));
        // The raw 1000 is stored as 1450 at both ends, so a gain of 1.45 applies across the whole
        // drop.
        assertEquals(1450, wav.getShort(44));
        assertEquals(1450, wav.getShort(44 + 2 * (samples - 1)));
        // Only the second drop file exists, so initSfx reports drop2 true and drop1 false, and
        // that pad can be triggered.
        assertEquals(Map.of("ok", true, "drop1", false, "drop2", true), dart.call(DJ, "initSfx"));
        assertEquals(true, dart.call(DJ, "triggerSfx", "padId", "voice_drop_2"));
    }

    @Test
    public void aDropWithNoSamplesLeavesNoFile() throws Exception {
        // Every read yields no samples at all.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int count, boolean isBlocking) {
                return 0;
            }
        });
        assertEquals(true, dart.call(DJ, "startVoiceDropRecord"));
        Thread.sleep(100);
        // With no slot argument the drop goes to voice_drop_1; with nothing recorded, stop reports
        // failure with an empty path and writes no file.
        assertEquals(Map.of("ok", false, "path", ""), dart.call(DJ, "stopVoiceDropRecord"));
        assertFalse(new File(dart.activity.getFilesDir(), "ukweli_dj_drops/voice_drop_1.wav").exists());
    }
}
