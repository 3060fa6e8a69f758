// Stand-in for the device's microphone: each recorder's reads are filled from the 16-bit mono WAV
// last given (its samples as they are, at the recorder's rate), then with silence, and every read
// takes as long as its samples last at the recorder's sample rate.
package dartside;

import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource;
import org.robolectric.shadows.ShadowAudioRecord.AudioRecordSourceProvider;

final class Microphone implements AudioRecordSourceProvider {

    private short[] sound = new short[0];
    private int position;

    /** The microphone hears this WAV from now on; returns what was loaded. */
    synchronized String play(String path) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int at = 12;
        while (wav.getInt(at) != 0x61746164) { // "data"
            at += 8 + wav.getInt(at + 4);
        }
        int samples = Math.min(wav.getInt(at + 4), wav.capacity() - at - 8) / 2;
        wav.position(at + 8);
        sound = new short[samples];
        wav.asShortBuffer().get(sound);
        position = 0;
        return "mic: " + samples + " samples";
    }

    private synchronized void fill(short[] buffer, int offset, int count) {
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = position < sound.length ? sound[position++] : 0;
        }
    }

    @Override
    public AudioRecordSource get(AudioRecord record) {
        return new AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int count, boolean isBlocking) {
                fill(buffer, offset, count);
                try {
                    long nanos = count * 1_000_000_000L / record.getSampleRate();
                    Thread.sleep(nanos / 1_000_000, (int) (nanos % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return count;
            }
        };
    }
}
