package app.audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Supported audio format decoder interface.
 *
 */
public interface AudioDecoder {

	/**<p>Open the specified audio stream for reading.</p>
	 * 
	 * @param file The file to open.
	 * @return The audio data stream, in the {@link StreamConverter#TARGET_FORMAT} format.
	 * @throws UnsupportedAudioFileException
	 * @throws IOException
	 */
	public AudioInputStream openStream(File file) throws UnsupportedAudioFileException, IOException;

	/**<p>Open the raw audio stream, without converting it from the supported format.</p>
	 * 
	 * @param file The file to open.
	 * @return The audio data stream in its original format.
	 * @throws UnsupportedAudioFileException
	 * @throws IOException
	 */
	public AudioInputStream openRawStream(File file) throws UnsupportedAudioFileException, IOException;

	/**<p>Convert the specified audio stream to the supported format.</p>
	 * 
	 * @param stream The stream to convert.
	 * @return The converted AudioInputStream.
	 */
	public AudioInputStream convert(AudioInputStream stream);

	/**<p>Read the audio format from the given file</p>
	 * 
	 * @param file The file to read from.
	 * @return The parsed audio format.
	 * @throws UnsupportedAudioFileException
	 * @throws IOException
	 */
	public AudioFormat getFormat(File file) throws UnsupportedAudioFileException, IOException;
	
	/**<p>Test if the decoder can decode the specified file.</p>
	 * 
	 * @param file The file to query.
	 * @return True if the file is supported, false otherwise.
	 */
	public boolean canDecode(File file);
	
	/**<p>Get the human-readable decoder name.</p>
	 * 
	 * @return The codec name.
	 */
	public String getName();
}
