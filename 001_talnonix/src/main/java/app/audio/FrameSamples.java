package app.audio;

/** 
 * <p>A container class for a set of audio sample values from all input channels
 * for a specific frame index.</p>
 *
 */
public class FrameSamples {
	
	long[] samples;
	int bitDepth;
	int channels;
	
	/**
	 * Reads one sample per channel for the given frame. Unsupported bit depths leave the samples
	 * at 0, and a read past the buffer end throws ArrayIndexOutOfBoundsException.
	 */
	public FrameSamples(AudioData data, int frameIndex) {
		bitDepth = data.getBitDepth();
		channels = data.getChannels();
		int offset = bitDepth / 8 * channels * frameIndex;
		
		// Initialize the samples array with all channels
		
		samples = new long[channels];
		// Channels are numbered from 1 here and in getSample, and stored at index channel - 1.
		// Each channel's sample follows the previous one's within the frame.
		for (int i = 1; i <= channels; i++, offset += bitDepth / 8)
			switch (bitDepth) {
				case 8:
					samples[i - 1] = data.getByteBuffer().getSigned(offset);
					break;
				case 16:
					samples[i - 1] = data.getByteBuffer().getShort(offset);
					break;
				case 24:
					samples[i - 1] = data.getByteBuffer().get24(offset);
					break;
				case 32:
					samples[i - 1] = data.getByteBuffer().getInt(offset);
					break;
			}
	}
	
	/**<p>Retrieve the sample value from the specified <code>channel</code> index.</p>
	 * 
	 * @param channel The channel number (1, 2, ...)
	 * @return The audio sample.
	 */
	public long getSample(int channel) {
		if (channel < 1 || channel > samples.length)
			throw new ArrayIndexOutOfBoundsException();
		
		return samples[channel - 1];
	}

}
