/*
 * Captures microphone audio in three modes, each on its own worker thread: live talk-over applies
 * gain and an optional feedback echo and plays the result through an AudioTrack, a voice drop
 * buffers up to six seconds in memory and then writes a WAV, and a mix recording streams raw PCM
 * to a temporary file that is wrapped as a WAV when it stops. Each start method checks the
 * RECORD_AUDIO permission, builds and verifies an AudioRecord, then sets its volatile flag and
 * starts the thread. Each stop method clears that flag and joins the thread. The workers share
 * currentLevel, a 0..1 meter that each resets to zero on exit. All audio is 16-bit mono
 * little-endian PCM.
 */
package com.caldalia.ukweli_media_suite;

import kotlin.jvm.internal.Ref;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;

import androidx.core.content.ContextCompat;

import kotlin.text.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * DJ host engine:
 * - Live talk-over mic with echo + gain, played back through an AudioTrack.
 * - Voice drop recording (WAV file of up to six seconds).
 * - Live mix recording to a WAV file, started and stopped by the caller.
 */
public final class DjMicEngine {

    private final Context context;
    /**
     * Used only by talk-over; the drop and mix paths capture at a fixed 44100 Hz instead.
     */
    private final int sampleRate = 22050;

    /**
     * Volatile so that a worker thread sees the flag cleared by a stop call on another thread; the
     * drop and mix workers also clear their own flag when they finish.
     */
    private volatile boolean micRunning;
    private volatile boolean dropRecording;
    private volatile boolean mixRecording;

    /**
     * The range is enforced by setMicParams, and the talk-over loop re-reads the value for every
     * buffer.
     */
    private volatile float micGain = 1.25f;      // 0.3..2.5
    private volatile boolean echoEnabled = true;
    /**
     * Root-mean-square level scaled into 0..1, written by whichever worker last processed a
     * buffer.
     */
    private volatile float currentLevel;         // 0..1

    private Thread micThread;
    private Thread dropThread;
    private Thread mixThread;

    private File activeDropFile;
    private File activeMixFile;

    public DjMicEngine(Context context) {
        this.context = context;
    }

    public boolean hasMicPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public float getLiveMicLevel() {
        // Returns zero while no mode is active, even if a worker has not yet reset the meter.
        return micRunning || dropRecording || mixRecording ? currentLevel : 0f;
    }

    public boolean isMicLive() {
        return micRunning;
    }

    public void setMicParams(float gain, boolean echo) {
        // A gain of 3.0 becomes 2.5 and 0.1 becomes 0.3; a running talk-over picks up the new
        // values on its next buffer.
        micGain = clamp(gain, 0.3f, 2.5f);
        echoEnabled = echo;
    }

    /** Starts live talk-over: the processed mic signal is played back through an AudioTrack. */
    public boolean startLiveTalkOver(float gain, boolean echo) {
        if (!hasMicPermission()) return false;
        setMicParams(gain, echo);
        // Parameters are applied before this early return, so calling again while live only
        // updates gain and echo.
        if (micRunning) return true;

        final int inRate = sampleRate;
        final int inMinBuf = AudioRecord.getMinBufferSize(
                inRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // AudioRecord.getMinBufferSize returns a negative error code for unsupported settings, and
        // this floor of 2048 bytes replaces that too.
        final int safeInMin = inMinBuf < 2048 ? 2048 : inMinBuf;
        final int outMinBuf = AudioTrack.getMinBufferSize(
                inRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final int safeOutMin = outMinBuf >= 2048 ? outMinBuf : 2048;

        final AudioRecord record;
        try {
            record = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    inRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    safeInMin * 2);
        } catch (Exception e) {
            return false;
        }
        // The constructor can return an object that failed to initialise; releasing it frees its
        // native resources before reporting failure.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return false;
        }
        // Holders let the worker lambda reach effects that are assigned inside the try block
        // below, where plain locals would not be effectively final.
        final Ref.ObjectRef<AudioEffect> aec = new Ref.ObjectRef<>();
        final Ref.ObjectRef<AudioEffect> ns = new Ref.ObjectRef<>();
        // Effect failures are swallowed, so talk-over still runs without echo cancelling or noise
        // suppression.
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                final AudioEffect effect = AcousticEchoCanceler.create(record.getAudioSessionId());
                aec.element = effect;
                if (effect != null) effect.setEnabled(true);
            }
            if (NoiseSuppressor.isAvailable()) {
                final AudioEffect effect = NoiseSuppressor.create(record.getAudioSessionId());
                ns.element = effect;
                if (effect != null) effect.setEnabled(true);
            }
        } catch (Exception ignored) {
        }

        final AudioTrack track;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(inRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(safeOutMin * 2)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (Exception e) {
            // No thread owns the effects or the recorder yet, so they are released here before
            // returning false.
            final AudioEffect aecEffect = aec.element;
            if (aecEffect != null) aecEffect.release();
            final AudioEffect nsEffect = ns.element;
            if (nsEffect != null) nsEffect.release();
            record.release();
            return false;
        }

        // Set before the thread starts so the loop's first check passes.
        micRunning = true;
        micThread = new Thread(() -> {
            final short[] buffer = new short[512];
            // Feedback delay line of about 230 ms for the echo effect.
            final float[] echoBuf = new float[(int) (inRate * 0.23)];
            int echoIndex = 0;
            try {
                record.startRecording();
                track.play();
                while (micRunning) {
                    final int read = record.read(buffer, 0, buffer.length);
                    // Error codes are negative, so a failing read keeps looping until the flag is
                    // cleared.
                    if (read <= 0) continue;
                    final float gainNow = micGain;
                    final boolean echoOn = echoEnabled;
                    double level = 0.0;
                    for (int i = 0; i < read; i++) {
                        float v = buffer[i] * gainNow;
                        if (echoOn) {
                            // Each slot holds the input plus 0.26 of what it held one delay
                            // earlier, and the output adds 0.30 of that older value. A sample of
                            // 10000 is stored; 5071 samples later, with silent input, 3000 is
                            // heard and 2600 stored; one delay after that, 780 is heard.
                            float delayed = echoBuf[echoIndex];
                            echoBuf[echoIndex] = clamp(v + (delayed * 0.26f), -32000f, 32000f);
                            echoIndex = (echoIndex + 1) % echoBuf.length;
                            v += (delayed * 0.30f);
                        }
                        // Clamping before the cast keeps loud samples from wrapping around to the
                        // opposite sign.
                        final short s = (short) clamp(v, -32767f, 32767f);
                        buffer[i] = s;
                        final double norm = s / 32767.0;
                        level += norm * norm;
                    }
                    // An RMS of 0.1 shows as 0.35; any RMS above about 0.286 saturates at 1.
                    currentLevel = clamp((float) Math.sqrt(level / read) * 3.5f, 0f, 1f);
                    // This short-array write blocks until the track accepts the data, which paces
                    // the loop to playback.
                    track.write(buffer, 0, read);
                }
            } catch (Exception ignored) {
            } finally {
                // Runs whether the loop ended because the flag was cleared or because an exception
                // was thrown, and it is the only place the recorder, track and effects are
                // released.
                currentLevel = 0f;
                try {
                    try { record.stop(); } catch (Exception ignored) {}
                    try { track.stop(); } catch (Exception ignored) {}
                    try {
                        final AudioEffect aecEffect = aec.element;
                        if (aecEffect != null) aecEffect.release();
                    } catch (Exception ignored) {}
                    final AudioEffect nsEffect = ns.element;
                    if (nsEffect != null) nsEffect.release();
                } catch (Exception ignored) {}
                try {
                    try { record.release(); } catch (Exception ignored) {}
                    track.release();
                } catch (Exception ignored) {}
            }
        }, "UkweliDjMicTalkOver");
        micThread.start();
        return true;
    }

    public void stopLiveTalkOver() {
        micRunning = false;
        try {
            // Waits at most 250 ms; if the thread is still busy, its cleanup finishes after this
            // method returns.
            if (micThread != null) micThread.join(250);
        } catch (Exception ignored) {
        }
        micThread = null;
        currentLevel = 0f;
    }

    public boolean startVoiceDropRecording(File targetFile) {
        if (!hasMicPermission()) return false;
        if (dropRecording) return true;
        // Talk-over is stopped first, so the drop opens its own recorder on the MIC source.
        if (micRunning) stopLiveTalkOver();
        // Must match the rate that runVoiceDropRecording passes to the loop, because that rate
        // goes into the WAV header.
        final int inRate = 44100;
        int inMinBuf = AudioRecord.getMinBufferSize(inRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (inMinBuf < 4096) inMinBuf = 4096;
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, inRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inMinBuf * 2);
        } catch (Exception e) { return false; }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) { record.release(); return false; }

        // Kept so stopVoiceDropRecording can report the file path.
        activeDropFile = targetFile;
        dropRecording = true;
        dropThread = new Thread(() -> runVoiceDropRecording(record, this, targetFile), "UkweliDjVoiceDropRec");
        dropThread.start();
        return true;
    }

    private static void runVoiceDropRecording(AudioRecord record, DjMicEngine self, File outFile) {
        // The rate given here sets both the six-second limit and the WAV header rate.
        startVoiceDropRecordingLoop(44100, record, self, outFile);
    }

    private static void startVoiceDropRecordingLoop(int inRate, AudioRecord record, DjMicEngine self, File outFile) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final short[] buffer = new short[1024];
        try {
            // At most six seconds of audio.
            final int maxSamples = inRate * 6;
            int total = 0;
            record.startRecording();
            while (self.dropRecording && total < maxSamples) {
                // Reads are capped at the samples still allowed, so total never goes past
                // maxSamples.
                final int read = record.read(buffer, 0, Math.min(buffer.length, maxSamples - total));
                if (read <= 0) continue;
                final ByteBuffer bb = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
                double level = 0;
                for (int i = 0; i < read; i++) {
                    // A fixed boost of 1.45 is applied; a sample of 30000 would become 43500 and
                    // is clamped to 32767.
                    final short s = (short) clamp(buffer[i] * 1.45f, -32767f, 32767f);
                    bb.putShort(s);
                    final double norm = s / 32767.0;
                    level += norm * norm;
                }
                // Scaling by 3.2 means an RMS above about 0.31 fills the meter.
                self.currentLevel = clamp((float) Math.sqrt(level / read) * 3.2f, 0f, 1f);
                out.write(bb.array());
                total += read;
            }
        } catch (Exception ignored) {
        } finally {
            // The worker clears the flag itself, so reaching six seconds ends the drop without a
            // stop call.
            self.dropRecording = false;
            self.currentLevel = 0f;
            try { try { record.stop(); } catch (Exception ignored) {} record.release(); } catch (Exception ignored) {}
            final byte[] pcm = out.toByteArray();
            // The WAV is written on the worker thread only when more than 1024 bytes, about 11.6
            // ms at 44100 Hz, were captured.
            if (pcm.length > 1024) self.writeRawPcmToWav(outFile, pcm, inRate);
        }
    }

    public String stopVoiceDropRecording() {
        dropRecording = false;
        // Waits at most 600 ms; if the WAV is not written by then, the check below can fail and
        // return null.
        try { if (dropThread != null) dropThread.join(600); } catch (Exception ignored) { }
        dropThread = null;
        // Anything above 512 bytes counts; the header alone is 44 bytes.
        return activeDropFile != null && activeDropFile.exists() && activeDropFile.length() > 512
                ? activeDropFile.getAbsolutePath()
                : null;
    }

    public boolean startMixRecording(File outputFile) {
        if (!hasMicPermission()) return false;
        if (mixRecording) return true;
        final int inRate = 44100;
        int inMinBuf = AudioRecord.getMinBufferSize(inRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (inMinBuf < 4096) inMinBuf = 4096;
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, inRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inMinBuf * 2);
        } catch (Exception e) { return false; }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) { record.release(); return false; }
        activeMixFile = outputFile;
        mixRecording = true;
        // Unlike a voice drop, this does not stop talk-over or a drop that is already running.
        mixThread = new Thread(() -> runMixRecording(record, this, outputFile), "UkweliDjMixRec");
        mixThread.start();
        return true;
    }

    private static void runMixRecording(AudioRecord record, DjMicEngine self, File outFile) {
        startMixRecordingLoop(outFile, self, 44100, record);
    }

    private static void startMixRecordingLoop(File outFile, DjMicEngine self, int inRate, AudioRecord record) {
        // Raw PCM goes to a temporary file first and is wrapped as WAV once the total length is known.
        final File tempPcm = new File(outFile.getParentFile(), outFile.getName() + ".pcm");
        final short[] buffer = new short[2048];
        try {
            // Also creates the directory that the temporary file needs.
            if (outFile.getParentFile() != null) outFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(tempPcm)) {
                long bytes = 0;
                record.startRecording();
                while (self.mixRecording) {
                    final int read = record.read(buffer, 0, buffer.length);
                    if (read <= 0) continue;
                    final ByteBuffer bb = ByteBuffer.allocate(read * 2).order(ByteOrder.LITTLE_ENDIAN);
                    double level = 0;
                    for (int i = 0; i < read; i++) {
                        // Samples are stored as captured, with no gain applied.
                        bb.putShort(buffer[i]);
                        final double norm = buffer[i] / 32767.0;
                        level += norm * norm;
                    }
                    // Scaling by 3.0 means an RMS of about 0.333 or more fills the meter.
                    self.currentLevel = clamp((float) Math.sqrt(level / read) * 3.0f, 0f, 1f);
                    final byte[] chunk = bb.array();
                    out.write(chunk);
                    bytes += chunk.length;
                }
                // Closing here flushes every byte before the copy; closing again through
                // try-with-resources has no further effect.
                out.close();
                // Mixes of 1024 bytes or less are not wrapped, so the output WAV is never created
                // and stopMixRecording returns null.
                if (bytes > 1024 && tempPcm.exists()) {
                    // The header's data length comes from this running count, not from the file
                    // size.
                    self.wrapPcmFileAsWav(tempPcm, outFile, inRate, (int) bytes);
                }
            }
        } catch (Exception ignored) {
        } finally {
            self.mixRecording = false;
            self.currentLevel = 0f;
            try { record.stop(); } catch (Exception ignored) {}
            try { record.release(); } catch (Exception ignored) {}
            // Deleting in finally removes the temporary file on every exit path, including
            // failures.
            try { tempPcm.delete(); } catch (Exception ignored) {}
        }
    }

    public String stopMixRecording() {
        mixRecording = false;
        // Waits for the recording thread to finish copying the temporary PCM into the WAV.
        try { if (mixThread != null) mixThread.join(); } catch (Exception ignored) { }
        mixThread = null;
        // A file must be larger than 1024 bytes to be reported.
        return activeMixFile != null && activeMixFile.exists() && activeMixFile.length() > 1024
                ? activeMixFile.getAbsolutePath()
                : null;
    }

    /**
     * Talk-over, drop and mix are stopped in turn; talk-over and drop wait a bounded time for their
     * threads, mix until its WAV is written.
     */
    public void release() {
        stopLiveTalkOver();
        stopVoiceDropRecording();
        stopMixRecording();
    }

    private void writeRawPcmToWav(File outFile, byte[] pcm, int rate) {
        try {
            final byte[] header = buildWavHeader(pcm.length, rate);
            if (outFile.getParentFile() != null) outFile.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(header);
                fos.write(pcm);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The header is written first, then the raw file is copied after it in 16 KB chunks.
     */
    private void wrapPcmFileAsWav(File raw, File out, int rate, int bytes) throws IOException {
        final byte[] header = buildWavHeader(bytes, rate);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(header);
            try (FileInputStream in = new FileInputStream(raw)) {
                byte[] b = new byte[16 * 1024];
                int r;
                while ((r = in.read(b)) >= 0) fos.write(b, 0, r);
            }
        }
    }

    /** 44-byte WAV header for 16-bit mono PCM. */
    private byte[] buildWavHeader(int pcmBytes, int rate) {
        // The RIFF size is 36 plus the data length; the fmt chunk holds format 1 for PCM, one
        // channel, the rate, a byte rate of rate times two, a block align of 2 and 16 bits. A full
        // six-second drop gives 529200 data bytes, a RIFF size of 529236 and a byte rate of 88200.
        final ByteBuffer bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(Charsets.UTF_8));
        bb.putInt(36 + pcmBytes);
        bb.put("WAVE".getBytes(Charsets.UTF_8));
        bb.put("fmt ".getBytes(Charsets.UTF_8));
        bb.putInt(16);
        bb.putShort((short) 1);
        bb.putShort((short) 1);
        bb.putInt(rate);
        bb.putInt(rate * 2);
        bb.putShort((short) 2);
        bb.putShort((short) 16);
        bb.put("data".getBytes(Charsets.UTF_8));
        bb.putInt(pcmBytes);
        return bb.array();
    }

    /**
     * Kotlin's coerceIn throws when min is greater than max; every call here passes min below max.
     */
    private static float clamp(float value, float min, float max) {
        return kotlin.ranges.RangesKt.coerceIn(value, min, max);
    }

}
