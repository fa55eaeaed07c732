package app.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * <p>The decoded samples of a whole audio stream together with their format.</p>
 *
 */
public class AudioData {
	private final AudioFormat format;
	private final ByteBuffer buffer;

	/**
	 * Reads the stream to its end.
	 */
	public AudioData(AudioInputStream stream) throws IOException {
		format = stream.getFormat();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024 * 100];
		int read;
		// A converted stream may end with a read of 0 rather than -1.
		while ((read = stream.read(chunk)) > 0)
			data.write(chunk, 0, read);
		stream.close();
		buffer = new ByteBuffer(data.toByteArray());
	}

	/**
	 * @return Bits per sample, e.g. 16.
	 */
	public int getBitDepth() {
		return format.getSampleSizeInBits();
	}

	public int getChannels() {
		return format.getChannels();
	}

	public int getFrameCount() {
		return buffer.getLength() / (getBitDepth() / 8 * getChannels());
	}

	public ByteBuffer getByteBuffer() {
		return buffer;
	}

	/**<p>The factor that fits the sample range of the data's bit depth into half of
	 * <code>height</code>, e.g. 16 bits and a height of 200 give 100 / 32768.</p>
	 */
	public static double computeScale(AudioData data, int height) {
		return (height / 2.0) / (1L << (data.getBitDepth() - 1));
	}
}
