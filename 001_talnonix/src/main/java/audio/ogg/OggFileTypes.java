/*
 * Tells the AudioFileTypes base class to recognise Ogg files by the ogg extension or by a single
 * hex byte signature.
 */
package audio.ogg;

import app.audio.AudioFileTypes;

public class OggFileTypes extends AudioFileTypes {

    private static final String oggExtension = "ogg";

    private static final String oggSignature = "4F 67 67 53";

    @Override
    protected String[] getExtensions() {
        return new String[] {
                oggExtension
        };
    }

    @Override
    protected String[] getSignatures() {
        return new String[] {
                oggSignature
        };
    }
}
