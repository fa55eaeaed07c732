/*
 * Exercises the audio package: the waveform AudioReader computes for a WAV file saved without
 * extension, the decoding of signed 24-bit stereo samples through AudioData and FrameSamples, and
 * DefaultConverter.readAll on a stream that gives no length.
 */
package app.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioReaderTest {

    @TempDir
    Path dir;

    /** One second of a 1 kHz tone, 16-bit mono at 22050 Hz, saved without extension as the editor does. */
    private File writeTone() throws Exception {
        float rate = 22050;
        // One second at 22050 Hz with two bytes per 16-bit mono sample gives 44100 bytes.
        byte[] pcm = new byte[(int) rate * 2];
        for (int i = 0; i < rate; i++) {
            // An amplitude of 20000 stays inside the signed 16-bit range of -32768 to 32767.
            short sample = (short) (Math.sin(2 * Math.PI * 1000 * i / rate) * 20000);
            // The low byte comes first, matching the little-endian flag (false) of the format
            // below.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        File file = dir.resolve("tempAudioF").toFile();
        // The frame length equals the sample rate, declaring exactly one second of frames.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, (long) rate),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    void waveformOfWavCoversWholeWidth() throws Exception {
        int width = 800, height = 190;
        int[][] waveform = new AudioReader().getWaveformData(writeTone(), width, height);

        assertEquals(2, waveform.length);
        assertTrue(waveform[0].length > width * 0.95, "columns: " + waveform[0].length);
        for (int x = 0; x < waveform[0].length; x++) {
            // row 0 is the lower offset and row 1 the upper; every window spans at least half a period
            int span = waveform[0][x] - waveform[1][x];
            // A 1 kHz tone at 22050 Hz has about 22 samples per period, and 800 columns over 22050
            // samples give about 27 samples each, more than half a period, so each column should
            // reach both peaks.
            assertTrue(span > height / 4 && span <= height, "flat at column " + x + ": " + span);
        }
    }

    @Test
    void samplesOf24BitStereoKeepTheirChannelAndSign() throws Exception {
        // one frame: channel 1 holds 40000, channel 2 holds -40000, each 24-bit little-endian
        byte[] frame = {0x40, (byte) 0x9c, 0x00, (byte) 0xc0, 0x63, (byte) 0xff};
        // 24 bits on 2 channels make one frame 6 bytes, 3 per channel.
        AudioFormat format = new AudioFormat(44100, 24, 2, true, false);
        // A frame length of 1 declares exactly this one frame.
        AudioData data = new AudioData(new AudioInputStream(new ByteArrayInputStream(frame), format, 1));

        FrameSamples samples = new FrameSamples(data, 0);
        // The test asks for the channels by the numbers 1 and 2.
        assertEquals(40000, samples.getSample(1));
        assertEquals(-40000, samples.getSample(2));
    }

    @Test
    void readAllTakesAStreamOfUnspecifiedLength() throws Exception {
        byte[] pcm = new byte[300000];
        // A nonzero last byte makes the comparison fail if the end of the stream is dropped.
        pcm[pcm.length - 1] = 7;
        AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(pcm),
                StreamConverter.TARGET_FORMAT, AudioSystem.NOT_SPECIFIED);
        assertArrayEquals(pcm, new DefaultConverter().readAll(stream));
    }
}
