/*
 * Declares the stream conversion contract and the default target format all conversions aim for.
 */
package app.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;

public interface StreamConverter {
	public static final float SAMPLE_RATE = 44100.0f;
	public static final Encoding ENCODING = Encoding.PCM_SIGNED;
	/**
	 * Frame size 4 is two channels of two-byte samples; false selects little-endian.
	 */
	public static final AudioFormat TARGET_FORMAT = new AudioFormat(ENCODING, SAMPLE_RATE, 16, 2, 4, SAMPLE_RATE, false);
	
	public AudioInputStream convert(AudioInputStream stream);
}
