/*
 * Decodes MP3 files into 16-bit signed little-endian PCM through the javazoom MPEG SPI and passes
 * the result to a shared StreamConverter. openStream decodes the whole file into a byte array
 * before conversion, so the converter gets an in-memory stream and the file is already closed.
 * When the reader rejects a file, openRawStream and getFormat both find the first frame header
 * with a Bitstream, reopen the file at that offset and retry. getFormat returns the encoded MPEG
 * format rather than the decoded PCM one.
 */
package audio.mp3;

import app.audio.AudioDecoder;
import app.audio.StreamConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.spi.mpeg.sampled.convert.DecodedMpegAudioInputStream;
import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader;

public class Mp3AudioReader implements AudioDecoder {

    private Mp3FileTypes support = new Mp3FileTypes();

    private StreamConverter converter;

    public Mp3AudioReader(StreamConverter converter){
        this.converter = converter;
    }

    @Override
    public AudioInputStream openStream(File file) throws UnsupportedAudioFileException, IOException {
        // The order matters: the decoded stream is buffered and closed before conversion, so the
        // converter never holds the file open.
        return convert(toMemoryStream(openRawStream(file)));
    }

    @Override
    public AudioInputStream openRawStream(File file) throws UnsupportedAudioFileException, IOException {
        AudioInputStream rawStream = null;
        MpegAudioFileReader reader = new MpegAudioFileReader();
        try {
            rawStream =reader.getAudioInputStream(file);
        }catch(Exception e){
            //skip to the first frame header and retry
            InputStream stream = new FileInputStream(file);
            Bitstream s = new Bitstream(stream);
            // header_pos is the byte offset where Bitstream found the first frame header; the
            // probe is closed and a fresh stream is skipped to that offset.
            long pos = s.header_pos();
            try {
                s.close();
            } catch (BitstreamException e1) {}
            stream = new FileInputStream(file);
            stream.skip(pos);

            try {
                rawStream = reader.getAudioInputStream(stream);
            } catch (Exception e2) {
                // Rejected again: the reopened file is closed.
                stream.close();
                throw e2;
            }
        }
        // Frame size is the channel count times 2 bytes and the frame rate equals the sample rate,
        // so stereo at 44100 Hz gives 4-byte frames and 176400 bytes per second.
        AudioFormat targetFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                rawStream.getFormat().getSampleRate(), 16,
                rawStream.getFormat().getChannels(),
                rawStream.getFormat().getChannels() * 2,
                rawStream.getFormat().getSampleRate(),
                false);
        return new DecodedMpegAudioInputStream(targetFormat, rawStream);
    }

    @Override
    public boolean canDecode(File file) {
        return support.matchesFile(file);
    }

    /**
     * Drains a decoded stream into a byte array and returns a new stream over it with the same
     * format; the source is closed even when reading fails.
     */
    private AudioInputStream toMemoryStream(AudioInputStream stream) throws IOException {
        try {
            byte[] bytes = readAllBytes(stream);
            // The stream length is left unspecified; a read error reaches the caller.
            return new AudioInputStream(new ByteArrayInputStream(bytes), stream.getFormat(), AudioSystem.NOT_SPECIFIED);
        } finally {
            // Read to its end: the decoded stream and its file are closed.
            stream.close();
        }
    }

    private byte[] readAllBytes(AudioInputStream in) throws IOException {
        // Data is gathered in 10,240,000-byte chunks, filled from a 102,400-byte read buffer;
        // totalSize counts only the bytes in the last chunk, not the overall total.
        int size = 10 * 1024 * 1000, reads, totalSize = 0;
        byte[] temp = new byte[1024 * 100], chunk = new byte[size];
        ArrayList<byte[]> data = new ArrayList<>();
        data.add(chunk);
        while ((reads = in.read( temp )) != -1)
        {
            //Finish buffer and create a new one
            if(totalSize + reads > size){
                System.arraycopy(temp, 0, data.get(data.size() - 1), totalSize, size - totalSize);
                chunk = new byte[size];
                data.add(chunk);

                //Put the rest in the new buffer
                System.arraycopy(temp, size - totalSize, data.get(data.size() - 1), 0, reads - (size - totalSize));
                totalSize = reads - (size - totalSize);
                continue;
            }

            System.arraycopy(temp, 0, data.get(data.size() - 1), totalSize, reads);
            totalSize += reads;
        }

        // Each full chunk counts size bytes and the last counts totalSize, so two chunks with
        // totalSize 62,400 give 10,302,400 bytes; an empty stream yields an empty array.
        byte[] returnData = new byte[size * (data.size() - 1) + totalSize];
        for(int i = 0; i < data.size(); i++){
            System.arraycopy(data.get(i), 0,
                    returnData, size * i,
                    i == data.size() - 1 ? totalSize : size);
        }
        return returnData;
    }

    @Override
    public AudioInputStream convert(AudioInputStream in) {
        return converter.convert(in);
    }

    /**
     * Repeats openRawStream's retry at the first frame header, but keeps only the encoded format
     * and closes the stream without decoding any audio.
     */
    @Override
    public AudioFormat getFormat(File file) throws UnsupportedAudioFileException, IOException {
        AudioInputStream rawStream = null;
        MpegAudioFileReader reader = new MpegAudioFileReader();
        try {
            rawStream =reader.getAudioInputStream(file);
        }catch(Exception e){

            InputStream stream = new FileInputStream(file);
            Bitstream s = new Bitstream(stream);
            long pos = s.header_pos();
            try {
                s.close();
            } catch (BitstreamException e1) {}
            stream = new FileInputStream(file);
            stream.skip(pos);

            try {
                rawStream = reader.getAudioInputStream(stream);
            } catch (Exception e2) {
                // Rejected again: the reopened file is closed.
                stream.close();
                throw e2;
            }
        }
        AudioFormat f = rawStream.getFormat();
        rawStream.close();
        return f;
    }

    @Override
    public String getName() {
        return "MP3";
    }
}
