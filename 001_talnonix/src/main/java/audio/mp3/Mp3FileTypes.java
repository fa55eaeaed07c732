/*
 * Lists the single mp3 extension and the hex byte signatures the AudioFileTypes base class uses to
 * recognise MP3 files: three MPEG frame sync pairs and an ID3 tag header.
 */
package audio.mp3;

import app.audio.AudioFileTypes;

public class Mp3FileTypes extends AudioFileTypes {

    private static final String mp3Extension = "mp3";

    private static final String mpegFaSync = "FF FA";
    private static final String mpegFbSync = "FF FB";
    private static final String mpegF3Sync = "FF F3";

    private static final String id3Signature = "49 44 33";

    @Override
    protected String[] getExtensions() {
        return new String[] {
                mp3Extension
        };
    }

    @Override
    protected String[] getSignatures() {
        return new String[] {
                mpegFaSync,
                id3Signature,
                mpegFbSync,
                mpegF3Sync,
        };
    }
}
