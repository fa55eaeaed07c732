package app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the card media files whose bytes the collection stores as blobs.
 */
public class MediaFiles {

    public static byte[] readImage(String path) {
        return readBytes(path);
    }

    public static byte[] readAudio(String path) {
        return readBytes(path);
    }

    private static byte[] readBytes(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
