/*
 * Supplies the single extension and single header signature string that the AudioFileTypes base
 * class matches when WavAudioReader.canDecode checks a file.
 */
package audio.wav;

import app.audio.AudioFileTypes;

public class WavFileType
extends AudioFileTypes
{
  // 52 49 46 46 nn nn nn nn 57 41 56 45
	private static final String EXTENSION = "wav";
	private static final String SIGNATURE = "52 49 46 46 nn nn nn nn 57 41 56 45";
	
	@Override
	protected String[] getExtensions() {
		return new String[] {EXTENSION};
	}

	@Override
	protected String[] getSignatures() {
		return new String[] {SIGNATURE};
	}
}
