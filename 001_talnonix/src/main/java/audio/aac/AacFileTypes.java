/*
 * Declares the file extensions and hex byte signatures by which AAC and MP4 audio are recognised,
 * and hands them to the AudioFileTypes base class through two overrides.
 */
package audio.aac;

import app.audio.AudioFileTypes;

public class AacFileTypes extends AudioFileTypes {

    public static final String aacExtension = "aac";
    public static final String m4aExtension = "m4a";
    public static final String mp4Extension = "mp4";

    public static final String mp4Signature = "00 00 00 nn 66 74 79 70 4D 34 41";

    /**
     * The two ADTS entries are the sync words for MPEG-4 and MPEG-2 streams, written as
     * space-separated hex bytes.
     */
    public static final String adtsMpeg4Sync = "FF F1";
    public static final String adtsMpeg2Sync = "FF F9";

    @Override
    protected String[] getExtensions() {
        return new String[] {
                aacExtension, m4aExtension, mp4Extension
        };
    }

    @Override
    protected String[] getSignatures() {
        return new String[] {
                mp4Signature,
                adtsMpeg4Sync,
                adtsMpeg2Sync
        };
    }
}
