package app.audio;

import java.io.File;
import java.io.FileInputStream;

public abstract class AudioFileTypes {
	
	protected abstract String[] getExtensions();
	protected abstract String[] getSignatures();

	/**<p>Test the file against the known header signatures, then against the
	 * known file name extensions.</p>
	 * 
	 * @param file The file to test.
	 * @return True if the file matches, false otherwise.
	 */
	public boolean matchesFile(File file) {
		// Header signatures are checked before extensions, so a file whose content matches a
		// signature is accepted whatever its name.
		for (String sig : getSignatures())
			if (matchesHeader(file, sig))
				return true;
		
		// The name is lower-cased before the test, so extensions only match when they are given in
		// lower case.
		String fileName = file.getName().toLowerCase();
		for (String test : getExtensions())
			if (fileName.endsWith(test))
				return true;
		
		return false;
		
	}
	
	/**<p>Compare the file header against the specified header string.</p>
	 * 
	 * @param file The file to test.
	 * @param header The header string to compare to.
	 * @return True if the header matches, false otherwise.
	 */
	public boolean matchesHeader(File file, String header) {
		// The buffer holds exactly as many bytes as the signature describes, with spaces ignored.
		byte[] buffer = new byte[parseHex(header).length];
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
			fis.read(buffer);
			fis.close();
		} catch (Exception e) {
			// Any error while opening or reading the file counts as no match instead of
			// propagating.
			return false;
		}
		return matchesBytes(buffer, header);
	}
	
	// "nn" in the header string matches any byte
	private boolean matchesBytes(byte[] buffer, String header) {
		boolean equal = true;
		String h = header.replaceAll(" ", "");
		
		for (int i = 0; i < buffer.length; i++) {
			byte b = buffer[i];
			// Byte i maps to characters 2i and 2i+1 of the space-free signature, e.g. byte 3 to
			// characters 6 and 7.
			String c = h.substring(i * 2, i * 2 + 2);
			if (!c.equals("nn"))
				if (b != parseHex(c)[0])
					equal = false;
		}
		
		return equal;
	}
	
	/**
	 * Two hex digits per byte, spaces ignored, e.g. "1A 2B" gives {0x1A, 0x2B}.
	 */
	private byte[] parseHex(String s) {
		s = s.replaceAll(" ", "");
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2)
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
	    return data;
	}
	
}
