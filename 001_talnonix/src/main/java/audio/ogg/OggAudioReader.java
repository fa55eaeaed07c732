/*
 * Decodes Ogg Vorbis files through the Tritonus JOrbis provider into 16-bit signed little-endian
 * PCM and passes that to a shared StreamConverter. Unlike the MP3 reader, openStream converts the
 * decoding stream directly, without buffering it, so samples are decoded as the converter reads
 * them and the file stays open until that stream is closed.
 */
package audio.ogg;

import app.audio.AudioDecoder;
import app.audio.StreamConverter;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.tritonus.sampled.convert.jorbis.JorbisFormatConversionProvider;
import org.tritonus.sampled.file.jorbis.JorbisAudioFileReader;

public class OggAudioReader implements AudioDecoder {

    private OggFileTypes support = new OggFileTypes();

    private StreamConverter converter;

    public OggAudioReader(StreamConverter converter){
        this.converter = converter;
    }

    @Override
    public AudioInputStream openStream(File file) throws UnsupportedAudioFileException, IOException {
        return convert(openRawStream(file));
    }

    @Override
    public AudioInputStream openRawStream(File file) throws UnsupportedAudioFileException, IOException {
        AudioInputStream oggStream = new JorbisAudioFileReader().getAudioInputStream(file);
        // Frame size is the channel count times 2 bytes, so a mono file gives 2-byte frames at its
        // own sample rate.
        AudioFormat targetFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                oggStream.getFormat().getSampleRate(), 16,
                oggStream.getFormat().getChannels(),
                oggStream.getFormat().getChannels() * 2,
                oggStream.getFormat().getSampleRate(),
                false);
        JorbisFormatConversionProvider conversionProvider = new JorbisFormatConversionProvider();
        return conversionProvider.getAudioInputStream(targetFormat, oggStream);
    }

    @Override
    public boolean canDecode(File file) {
        return support.matchesFile(file);
    }

    @Override
    public AudioInputStream convert(AudioInputStream in) {
        return converter.convert(in);
    }

    @Override
    public AudioFormat getFormat(File file) throws UnsupportedAudioFileException, IOException {
        // Only the header is needed here, so the encoded Vorbis format is returned and the stream
        // is closed before any decoding.
        AudioInputStream oggStream = new JorbisAudioFileReader().getAudioInputStream(file);
        AudioFormat format = oggStream.getFormat();
        oggStream.close();
        return format;
    }

    @Override
    public String getName() {
        return "Ogg";
    }
}
