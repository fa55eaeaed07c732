package app.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Multiple frames of audio samples with statistical values including running
 * averages, maximum and minimum values.</p>
 *
 */
public class FrameStats {
	private List<FrameSamples> frames;
	private long[] averages;
	private long[] minimums;
	private long[] maximums;
	private int channelCount;
	private int sampleBits;
	
	/**<p>Create a set of frame stats for an array of frames with the given length
	 * and offset in the <code>data</code> object.  Frame data will be decoded
	 * and used to create cumulative values for all sample frames.</p>
	 * 
	 * @param data The audio container object.
	 * @param offset The frame offset.
	 * @param length The number of frames to read.
	 */
	public FrameStats(AudioData data, int offset, int length) {
		// At least one frame is required. The per-channel arrays are sized before any frame is
		// read.
		if (length < 1) throw new IllegalArgumentException("length >= 1");
		if (data == null) throw new NullPointerException();
		
		channelCount = data.getChannels();
		sampleBits = data.getBitDepth();
		averages = new long[channelCount];
		minimums = new long[channelCount];
		maximums = new long[channelCount];
		frames = new ArrayList<FrameSamples>();
		// Counts the frames actually decoded; near the end of the data it may stay below length.
		int read = 0;
		
		for (int i = 0; i < length; i++) {
			try {
				FrameSamples frame = new FrameSamples(data, offset + i);
				
				// Compute the average and absolute max and min for each channel's sample values
				
				for (int ch = 1; ch <= channelCount; ch++) {
					long sample = frame.getSample(ch);
					// Sums are kept in long, and the division after the loop turns them into
					// means.
					averages[ch - 1] += sample;
				
					// The first frame seeds min and max, so they start from real samples instead
					// of 0.
					if (read == 0) minimums[ch - 1] = maximums[ch - 1] = sample;
					if (sample < minimums[ch - 1]) minimums[ch - 1] = sample;
					if (sample > maximums[ch - 1]) maximums[ch - 1] = sample;
				}
				
				frames.add(frame);
				read++;
			} catch (ArrayIndexOutOfBoundsException e) {
				break;
			}
		}
			
		// If no frame was read, averages, minimums and maximums all stay 0.
		if (read > 0)
			for (int ch = 1; ch <= channelCount; ch++)
				averages[ch - 1] = averages[ch - 1] / read;
	}
	
	/**<p>Retrieve the average value for the specified channel index.</p>
	 * 
	 * @param channel The input channel number (1, 2, ...).
	 * @return The average value.
	 */
	public long getAverage(int channel) {
		if (channel < 1 || channel > averages.length)
			throw new ArrayIndexOutOfBoundsException();
			
		return averages[channel - 1];
	}
	
	/**<p>Retrieve the minimum value for the specified channel index.</p>
	 * 
	 * @param channel The input channel number (1, 2, ...).
	 * @return The minimum value.
	 */
	public long getMinimum(int channel) {
		// The bound uses averages.length, which equals the channel count for all three arrays.
		if (channel < 1 || channel > averages.length)
			throw new ArrayIndexOutOfBoundsException();
			
		return minimums[channel - 1];
	}
	
	/**<p>Retrieve the maximum value for the specified channel index.</p>
	 * 
	 * @param channel The input channel number (1, 2, ...).
	 * @return The maximum value.
	 */
	public long getMaximum(int channel) {
		if (channel < 1 || channel > averages.length)
			throw new ArrayIndexOutOfBoundsException();
			
		return maximums[channel - 1];
	}
	
	/**
	 * endIndex acts as a frame count past startIndex, e.g. start 0, window 4 and end 400 give up
	 * to 100 windows, also bounded by the frame count.
	 */
	public static ArrayList<FrameStats> createWindows(AudioData audio, int frameWindow, int startIndex, int endIndex) {
		ArrayList<FrameStats> res = new ArrayList<FrameStats>();
		int frameCount = audio.getFrameCount();
		
		for (int i = startIndex; i < frameCount && i < startIndex + endIndex; i += frameWindow)
			res.add(new FrameStats(audio, i, frameWindow));

		return res;
	}
	
}
