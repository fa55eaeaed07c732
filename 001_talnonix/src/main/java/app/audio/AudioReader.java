package app.audio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import audio.aac.AacAudioReader;
import audio.mp3.Mp3AudioReader;
import audio.ogg.OggAudioReader;
import audio.wav.WavAudioReader;

/**
 * <p>Reads audio streams from files using the registered decoders.</p>
 *
 */
public class AudioReader {
	
	/**
	 * Searched in insertion order; the first decoder whose canDecode accepts a file handles it.
	 */
	private List<AudioDecoder> decoders;
	/**
	 * One converter instance is shared by every registered decoder.
	 */
	private StreamConverter resampler = new DefaultConverter();

	
	public AudioReader() {
		initDecoders();
	}
	
	public AudioFormat getFormat(File file) throws UnsupportedAudioFileException, IOException {
		AudioDecoder dec = findDecoder(file);
		// A missing decoder is reported as an Error rather than an UnsupportedAudioFileException,
		// so callers catching the checked exceptions will not see it.
		if (dec == null)
			throw new Error("No decoder found for file " + file.getAbsolutePath());
		
		return dec.getFormat(file);
	}
	
	public String getDecoderName(File file) throws UnsupportedAudioFileException, IOException {
		AudioDecoder dec = findDecoder(file);
		if (dec == null)
			throw new Error("No decoder found for file " + file.getAbsolutePath());
		
		return dec.getName();
	}
	
	/**
	 * Decodes the whole file into memory before drawing; width and height set the area the
	 * renderer fills.
	 */
	public void drawWaveform(File file, GraphicsContext gc, int width, int height) throws UnsupportedAudioFileException, IOException {
		AudioData data = decode(file);
		WaveformRenderer renderer = new WaveformRenderer(data, width, height);
		renderer.draw(gc);
	}

	public int[][] getWaveformData(File file, int width, int height) throws UnsupportedAudioFileException, IOException {
		AudioData data = decode(file);
		WaveformRenderer renderer = new WaveformRenderer(data, width, height);
		return renderer.computeWaveform();
	}
	
	/**<p>Opens the specified audio file in its original format, without
	 * converting it.</p>
	 * 
	 * @param file The file to open.
	 * @return Container object for the decoded audio data.
	 * @throws UnsupportedAudioFileException
	 * @throws IOException
	 */
	public AudioData openData(File file) throws UnsupportedAudioFileException, IOException {
		AudioDecoder dec = findDecoder(file);
		if (dec == null)
			throw new Error("No decoder found for file " + file.getAbsolutePath());
		
		// The raw stream keeps the file's own format, unlike decode, which converts.
		return new AudioData(dec.openRawStream(file));
	}
	
	/**<p>Decode the specified audio file and re-format it to the application
	 * default audio format (PCM_SIGNED, 16bit, 2 channels, little-endian)</p>
	 * 
	 * @param file The file to open.
	 * @return Container object for the decoded audio data.
	 * @throws UnsupportedAudioFileException
	 * @throws IOException
	 */
	public AudioData decode(File file) throws UnsupportedAudioFileException, IOException {
		AudioDecoder dec = findDecoder(file);
		if (dec == null)
			throw new Error("No decoder found for file " + file.getAbsolutePath());
		
		// openStream yields the target format, so this AudioData holds 16-bit stereo little-endian
		// PCM.
		return new AudioData(dec.openStream(file));
	}
	
	/**
	 * Returns null when no decoder accepts the file; every caller turns that into an Error.
	 */
	private AudioDecoder findDecoder(File file) {
		for (AudioDecoder dec : decoders)
			if (dec.canDecode(file))
				return dec;
		
		return null;
	}
	
	public AudioInputStream convertStream(AudioInputStream ais) {
		return resampler.convert(ais);
	}
	
	/**
	 * Order matters: a file accepted by several decoders goes to the earliest, so AAC is tried
	 * before WAV, MP3 and Ogg.
	 */
	private void initDecoders() {
		decoders = new ArrayList<AudioDecoder>();
		decoders.add(new AacAudioReader(resampler));
		decoders.add(new WavAudioReader(resampler));
		decoders.add(new Mp3AudioReader(resampler));
		decoders.add(new OggAudioReader(resampler));
	}

}
