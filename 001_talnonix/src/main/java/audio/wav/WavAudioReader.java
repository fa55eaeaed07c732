/*
 * Decodes WAV files into 16-bit signed little-endian PCM streams. It tries the Tritonus WAVE
 * reader first and falls back to the Java Sound AudioSystem when that reader throws
 * UnsupportedAudioFileException. openStream opens the raw PCM stream and passes it through the
 * injected StreamConverter. getFormat reports the file's own format rather than the converted one.
 * canDecode hands the decision to WavFileType.matchesFile.
 */
package audio.wav;

import app.audio.AudioDecoder;
import app.audio.StreamConverter;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.tritonus.sampled.convert.PCM2PCMConversionProvider;
import org.tritonus.sampled.file.WaveAudioFileReader;

public class WavAudioReader
implements AudioDecoder
{
	private final WavFileType fileType;
	private final StreamConverter normalizer;

	public WavAudioReader(StreamConverter normalizer) {
		fileType = new WavFileType();
		this.normalizer = normalizer;
	}

	@Override
	public AudioInputStream openStream(File audioFile)
	throws UnsupportedAudioFileException, IOException {
		// Raw PCM conversion happens first; normalization by the StreamConverter is applied to its
		// output.
		return convert(openRawStream(audioFile));
	}

	@Override
	public AudioFormat getFormat(File audioFile)
	throws UnsupportedAudioFileException, IOException {
		AudioInputStream inputStream = null;
		try {
			// Opening a stream just to read its header; the stream is closed before returning, so
			// only the format escapes.
			inputStream = new WaveAudioFileReader().getAudioInputStream(audioFile);
		} catch (UnsupportedAudioFileException e) {
			inputStream = AudioSystem.getAudioInputStream(audioFile);
		}
		AudioFormat format = inputStream.getFormat();
		inputStream.close();
		return format;
	}

	@Override
	public AudioInputStream openRawStream(File audioFile)
	throws UnsupportedAudioFileException, IOException {
		AudioInputStream targetAudioInputStream = null;
		AudioFormat targetAudioFormat = null;
		try {
			final AudioInputStream sourceAudioInputStream = new WaveAudioFileReader().getAudioInputStream(audioFile);
			// Frame size is channels * 2 because each 16-bit sample takes two bytes, and the frame
			// rate equals the sample rate; for 44100 Hz stereo that gives 4-byte frames at 44100
			// frames per second. The final false selects little-endian byte order.
			targetAudioFormat = new AudioFormat(
			    AudioFormat.Encoding.PCM_SIGNED,
			    sourceAudioInputStream.getFormat().getSampleRate(), 
			    16,
			    sourceAudioInputStream.getFormat().getChannels(),
			    sourceAudioInputStream.getFormat().getChannels() * 2,
			    sourceAudioInputStream.getFormat().getSampleRate(),
			    false);
			targetAudioInputStream = new PCM2PCMConversionProvider().getAudioInputStream(targetAudioFormat, sourceAudioInputStream);
		} catch (UnsupportedAudioFileException e) {
			final AudioInputStream sourceAudioInputStream = AudioSystem.getAudioInputStream(audioFile);
			final AudioFormat format = sourceAudioInputStream.getFormat(); 
			targetAudioFormat = new AudioFormat(
			    AudioFormat.Encoding.PCM_SIGNED,
			    format.getSampleRate(), 
			    16,
			    format.getChannels(), 
			    format.getChannels() * 2, 
			    format.getSampleRate(), 
			    false);
			// AudioSystem throws IllegalArgumentException if no installed converter supports this
			// target format.
			targetAudioInputStream = AudioSystem.getAudioInputStream(targetAudioFormat, sourceAudioInputStream);
		}
		return targetAudioInputStream;
	}

	@Override
	public boolean canDecode(File file) {
		return fileType.matchesFile(file);
	}

	@Override
	public AudioInputStream convert(AudioInputStream stream) {
		return normalizer.convert(stream);
	}

	@Override
	public String getName() {return "WAV";}
}
