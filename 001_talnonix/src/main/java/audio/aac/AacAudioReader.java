/*
 * Decodes AAC audio, either a raw ADTS frame stream or the first AAC track of an MP4 container,
 * into a PCM AudioInputStream and passes it to a shared StreamConverter. openRawStream tries the
 * JAAD Java Sound reader first, then ADTS, then MP4, and each fallback runs only after the step
 * before it yields nothing or throws. The two manual decoders read every frame before returning,
 * so the whole decoded file is held in memory. canDecode leaves the file-type decision to
 * AacFileTypes.
 */
package audio.aac;

import app.audio.AudioDecoder;
import app.audio.StreamConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.sourceforge.jaad.aac.Decoder;
import net.sourceforge.jaad.aac.SampleBuffer;
import net.sourceforge.jaad.adts.ADTSDemultiplexer;
import net.sourceforge.jaad.mp4.MP4Container;
import net.sourceforge.jaad.mp4.api.AudioTrack;
import net.sourceforge.jaad.mp4.api.Frame;
import net.sourceforge.jaad.mp4.api.Movie;
import net.sourceforge.jaad.mp4.api.Track;
import net.sourceforge.jaad.spi.javasound.AACAudioFileReader;

public class AacAudioReader implements AudioDecoder {

    /**
     * Supplies the extensions and signatures that canDecode checks.
     */
    private AacFileTypes support = new AacFileTypes();

    private final StreamConverter converter;

    public AacAudioReader(StreamConverter converter){
        this.converter = converter;
    }

    @Override
    public AudioInputStream openStream(File file) throws UnsupportedAudioFileException, IOException {
        // Decoding comes first and conversion to the converter's target format second; on the ADTS
        // and MP4 paths the stream handed on is already fully in memory.
        return convert(openRawStream(file));
    }

    @Override
    public AudioInputStream openRawStream(File file) throws UnsupportedAudioFileException, IOException {
        AudioInputStream stream = null;
        try{
            // Any failure from the JAAD reader is swallowed so that the manual decoders still get
            // a chance, and a null result leads to the same fallbacks.
            stream = new AACAudioFileReader().getAudioInputStream(file);
        }catch (Exception e){}
        if(stream == null){
            try {
                // ADTS is tried before MP4, and any exception from it, including an IOException,
                // switches to MP4, whose own exception reaches the caller.
                stream = decodeAdts(file);
            }catch (Exception e){
                stream = decodeMp4(file);
            }
        }
        return stream;
    }

    @Override
    public boolean canDecode(File file) {
        return support.matchesFile(file);
    }

    private AudioInputStream decodeAdts(File file) throws IOException {
        AudioFormat format;
        ByteArrayOutputStream aos = new ByteArrayOutputStream();
        Decoder decoder;
        SampleBuffer buffer = new SampleBuffer();
        byte[] b;

        //parse ADTS frames, read from the file at once so that no file handle stays open
        ADTSDemultiplexer adts = new ADTSDemultiplexer(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
        // The decoder is configured once from the stream's decoder-specific info and is reused for
        // every frame.
        decoder = new Decoder(adts.getDecoderSpecificInfo());

        // No frame count is known in advance, so the loop runs until readNextFrame throws.
        while (true) {
            //read and decode the AAC frames
            try {
                b = adts.readNextFrame();
            }catch (Exception e) {
                //the end of the stream is signalled by an exception
                break;
            }
            // The same SampleBuffer is refilled by each decodeFrame, so its data is copied into
            // aos before the next frame overwrites it.
            decoder.decodeFrame(b, buffer);

            //write the samples to the stream
            aos.write(buffer.getData());
        }

        // The format is read from the buffer after the last decoded frame, so it reflects that
        // frame's rate, bit depth, channel count and byte order, and samples are always marked
        // signed.
        format = new AudioFormat(buffer.getSampleRate(), buffer.getBitsPerSample(),
                buffer.getChannels(), true, buffer.isBigEndian());

        byte[] audioData = aos.toByteArray();
        return new AudioInputStream(new ByteArrayInputStream(audioData), format, audioData.length);
    }

    private AudioInputStream decodeMp4(File file) throws UnsupportedAudioFileException, IOException {
        AudioFormat format;
        ByteArrayOutputStream aos = new ByteArrayOutputStream();
        AudioTrack track;
        Frame frame;
        Decoder decoder;
        SampleBuffer buffer = new SampleBuffer();

        //parse MP4 container; the file is closed when decoding ends
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            MP4Container cont = new MP4Container(in);
            Movie movie = cont.getMovie();
            // Only AAC tracks are considered, so tracks in other codecs are ignored.
            List<Track> tracks = movie.getTracks(AudioTrack.AudioCodec.AAC);
            if(tracks.isEmpty()) {
                throw new UnsupportedAudioFileException("Movie does not contain any AAC track");
            }
            // When there are several AAC tracks, only the first is decoded.
            track = (AudioTrack) tracks.get(0);
            decoder = new Decoder(track.getDecoderSpecificInfo());

            while(track.hasMoreFrames()) {
                //read and decode the AAC frames
                frame = track.readNextFrame();
                decoder.decodeFrame(frame.getData(), buffer);

                //write the samples to the stream
                aos.write(buffer.getData());
            }

            // Unlike the ADTS path, the format comes from track metadata and is fixed as signed
            // big-endian.
            format = new AudioFormat(track.getSampleRate(), track.getSampleSize(),
                    track.getChannelCount(), true, true);
            byte[] audioData = aos.toByteArray();
            return new AudioInputStream(new ByteArrayInputStream(audioData), format, audioData.length);
        }
    }

    @Override
    public AudioInputStream convert(AudioInputStream in) {
        return converter.convert(in);
    }

    /**
     * Runs the full MP4 decode only to read the format, so its cost grows with the length of the
     * file.
     */
    @Override
    public AudioFormat getFormat(File file) throws UnsupportedAudioFileException, IOException {
        // The format comes from the track metadata, not from the decoded samples.
        return decodeMp4(file).getFormat();
    }

    @Override
    public String getName() {
        return "AAC";
    }
}
