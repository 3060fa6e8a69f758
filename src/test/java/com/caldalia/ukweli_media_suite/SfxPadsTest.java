/*
 * Checks the DJ sound-effect pads. initSfx writes fourteen synthesised pad sounds as WAV files
 * under the cache directory and reports which voice drops exist. triggerSfx plays a pad through
 * the engine's SoundPool with a volume floor and a clamped rate, and a truncated pad file is
 * rewritten on the next init. loadCustomPad swaps in a file of 256 bytes or more. Playback checks
 * reach the SoundPool through the activity's djSfx field and read the shadow's per-path playback
 * list.
 */
package com.caldalia.ukweli_media_suite;

import static com.caldalia.ukweli_media_suite.DartSide.DJ;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SfxPadsTest {

    private final DartSide dart = new DartSide();
    /**
     * This path must match the directory the effects engine writes its pads to.
     */
    private final File sfxDir = new File(dart.activity.getCacheDir(), "ukweli_dj_sfx_v1");

    /**
     * Reads the pool by reflection; it exists only once initSfx or loadCustomPad has created the
     * engine.
     */
    private List<Playback> playbacks(String path) {
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(dart.activity, "djSfx"), "soundPool");
        return shadowOf(pool).getPathPlaybacks(path);
    }

    private Playback lastPlayback(String path) {
        List<Playback> played = playbacks(path);
        return played.get(played.size() - 1);
    }

    @Test
    public void initSfxSynthesisesTheFourteenPadsAndTriggersPlayThem() throws Exception {
        assertEquals(Map.of("ok", true, "drop1", false, "drop2", false), dart.call(DJ, "initSfx"));
        String[] pads = { "airhorn", "backspin", "brake", "crash", "crowd_hype", "dub_siren", "gunshot", "laser",
                "log_drum", "pullup_siren", "riser", "scratch", "sub_drop", "whistle" };
        // File.list gives no set order, so the names are sorted before comparing.
        String[] files = sfxDir.list();
        Arrays.sort(files);
        assertArrayEquals(Arrays.stream(pads).map(p -> p + ".wav").toArray(), files);

        assertEquals(true, dart.call(DJ, "triggerSfx", "padId", "airhorn", "volume", 0.5, "rate", 1.25));
        Playback played = lastPlayback(new File(sfxDir, "airhorn.wav").getAbsolutePath());
        // With setSfxVolume not yet called, trigger volume 0.5 plays at 0.5 × 0.92 = 0.46.
        assertEquals(0.5f * 0.92f, played.leftVolume, 1e-6);
        assertEquals(1.25f, played.rate, 1e-6);
        assertEquals(true, dart.call(DJ, "setSfxVolume", "volume", 0.5));
        assertEquals(true, dart.call(DJ, "stopAllSfx"));
        // An unknown pad id reports false rather than failing.
        assertEquals(false, dart.call(DJ, "triggerSfx", "padId", "no_such_pad"));
    }

    @Test
    public void padFilesAreMonoSixteenBitWavs() throws Exception {
        dart.call(DJ, "initSfx");
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(sfxDir, "whistle.wav").toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // 0.85 s at 44.1 kHz, one 16-bit channel, so the file is the 44-byte header plus two bytes
        // a sample.
        int samples = (int) (44100 * 0.85);
        assertEquals(44 + samples * 2, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals(36 + samples * 2, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        // The fields that follow are the standard PCM header: 16-byte fmt chunk, format 1, one
        // channel, 44,100 Hz, 88,200 bytes a second (44,100 × 2), block align 2 and 16 bits.
        assertEquals(16, wav.getInt(16));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(88200, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4));
        assertEquals(samples * 2, wav.getInt(40));
    }

    @Test
    public void aTruncatedPadFileIsRewrittenAsBefore() throws Exception {
        dart.call(DJ, "initSfx");
        File crash = new File(sfxDir, "crash.wav");
        byte[] before = Files.readAllBytes(crash.toPath());
        try (RandomAccessFile file = new RandomAccessFile(crash, "rw")) {
            // Cut to 255 bytes so the next init treats the file as damaged.
            file.setLength(255);
        }
        // The first activity is destroyed before a new one runs initSfx, whose rewrite must match
        // the earlier bytes exactly, so synthesis gives the same output each time.
        dart.controller.pause().stop().destroy();
        new DartSide().call(DJ, "initSfx");
        assertArrayEquals(before, Files.readAllBytes(crash.toPath()));
    }

    @Test
    public void playedVolumeHasAFloorAndRateIsClamped() throws Exception {
        dart.call(DJ, "initSfx");
        String laser = new File(sfxDir, "laser.wav").getAbsolutePath();
        dart.call(DJ, "setSfxVolume", "volume", 0.0);
        dart.call(DJ, "triggerSfx", "padId", "laser", "volume", 1.0, "rate", 3.0);
        // A master volume of 0 still plays at the 0.05 floor, and rate 3.0 is held to 2.0.
        assertEquals(0.05f, lastPlayback(laser).leftVolume, 1e-6);
        assertEquals(2.0f, lastPlayback(laser).rate, 1e-6);
        dart.call(DJ, "setSfxVolume", "volume", 4.0);
        dart.call(DJ, "triggerSfx", "padId", "laser", "volume", 0.5, "rate", 0.1);
        // With master volume 4.0, trigger volume 0.5 plays at 0.5, and rate 0.1 is raised to 0.5.
        assertEquals(0.5f, lastPlayback(laser).leftVolume, 1e-6);
        assertEquals(0.5f, lastPlayback(laser).rate, 1e-6);
    }

    @Test
    public void loadCustomPadReplacesThePadSoundAndRejectsShortFiles() throws Exception {
        File custom = new File(dart.activity.getFilesDir(), "custom.wav");
        // 256 zero bytes are accepted without initSfx having run, and the next trigger plays that
        // path once.
        Files.write(custom.toPath(), new byte[256]);
        assertEquals(true, dart.call(DJ, "loadCustomPad", "padId", "gunshot", "path", custom.getAbsolutePath()));
        dart.call(DJ, "triggerSfx", "padId", "gunshot");
        assertEquals(1, playbacks(custom.getAbsolutePath()).size());

        // One byte shorter is refused, as is a path with no file.
        Files.write(custom.toPath(), new byte[255]);
        assertEquals(false, dart.call(DJ, "loadCustomPad", "padId", "gunshot", "path", custom.getAbsolutePath()));
        assertEquals(false, dart.call(DJ, "loadCustomPad", "padId", "gunshot", "path", "/no/such.wav"));
    }
}
