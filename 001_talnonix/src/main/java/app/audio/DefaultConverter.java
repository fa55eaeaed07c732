/*
 * Converts a stream toward TARGET_FORMAT in up to three stages, each run only when the current
 * format differs: channel count, then sample size and byte order, then sample rate. Each stage
 * wraps the previous stream and keeps its encoding, so later stages build on earlier results.
 * readAll and byteLength are helpers that convert does not call.
 */
package app.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.tritonus.sampled.convert.SampleRateConversionProvider;

public class DefaultConverter implements StreamConverter {

	public byte[] readAll(AudioInputStream stream) throws IOException {
		// Grows with what is read, since the frame length may be unspecified or short.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024 * 100];  // 100K chunks
		int read = 0;
		
		// The loop ends when read returns -1 at end of stream.
		while ((read = stream.read(buffer)) > 0) {
			data.write(buffer, 0, read);
		}
		
		return data.toByteArray();
	}
	
	public long byteLength(AudioInputStream stream) {
		AudioFormat format = stream.getFormat();
		// Example: 1000 frames of 4-byte frames gives 4000 bytes; an unspecified frame length of
		// -1 yields a negative result.
		return stream.getFrameLength() * format.getFrameSize();
	}

	@Override
	public AudioInputStream convert(AudioInputStream stream) {
		AudioInputStream ais = stream;
		
		if (ais.getFormat().getChannels() != TARGET_FORMAT.getChannels())
			ais = changeChannels(TARGET_FORMAT.getChannels(), ais);
		
		if (ais.getFormat().getSampleSizeInBits() != TARGET_FORMAT.getSampleSizeInBits() ||
				ais.getFormat().isBigEndian() != TARGET_FORMAT.isBigEndian())
			ais = changeSampleFormat(TARGET_FORMAT.getSampleSizeInBits(), TARGET_FORMAT.isBigEndian(), ais);
		
		if (!approxEqual(ais.getFormat().getSampleRate(), TARGET_FORMAT.getSampleRate()))
			ais = resample(TARGET_FORMAT.getSampleRate(), ais);
		
		return ais;
	}
	
	private AudioInputStream changeChannels(int channels, AudioInputStream source) {
		AudioFormat sf = source.getFormat();
		AudioFormat targetFormat = new AudioFormat(sf.getEncoding(), sf.getSampleRate(), 
				sf.getSampleSizeInBits(), channels, frameSize(channels, sf.getSampleSizeInBits()), 
				sf.getFrameRate(), sf.isBigEndian());
		
		return AudioSystem.getAudioInputStream(targetFormat, source);
	}
	
	private AudioInputStream changeSampleFormat(int newBits, boolean bigEndian, AudioInputStream source) {
		AudioFormat sf = source.getFormat();
		AudioFormat targetFormat = new AudioFormat(sf.getEncoding(),
				sf.getSampleRate(), newBits, sf.getChannels(),
				frameSize(sf.getChannels(), newBits), sf.getFrameRate(), bigEndian);
		
		return AudioSystem.getAudioInputStream(targetFormat, source);
	}
	
	private AudioInputStream resample(float newRate, AudioInputStream source) {
		AudioFormat sf = source.getFormat();
		AudioFormat targetFormat = new AudioFormat(sf.getEncoding(), newRate, sf.getSampleSizeInBits(), 
				sf.getChannels(), sf.getFrameSize(), newRate, sf.isBigEndian());
		// When the provider cannot convert, the stream comes back unchanged, so its rate may still
		// differ from the target.
		SampleRateConversionProvider scp = new SampleRateConversionProvider();
		if (scp.isConversionSupported(targetFormat, sf))
			return scp.getAudioInputStream(targetFormat, source);
		else
			return source;
	}
	
	private int frameSize(int ch, int ss) {
		// Rounds bits up to whole bytes: 24 bits gives (24+7)/8 = 3 bytes, times 2 channels = 6;
		// 12 bits gives 2 bytes.
		int bytes = (ss + 7) / 8;
		return bytes * ch;
	}
	
	private boolean approxEqual(float f1, float f2) {
		// Near 44100 adjacent floats differ by about 0.0039, so this tolerance accepts only
		// exactly equal rates.
		return Math.abs(f1 - f2) < 0.000000001f;
	}
}
