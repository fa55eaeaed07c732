/*
 * Moves card images and audio between files and the byte arrays a FlashcardDatabase collection
 * hands out or stores, and copies files into a folder. Each IOException is printed and swallowed:
 * the read methods then return null, and the copy and write methods return normally.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.scene.image.Image;

/**
 * The card media moved between files and the collection, which stores their bytes as blobs.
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
            // The whole file is read into memory at once.
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            e.printStackTrace();
            // Null tells the caller the file could not be read.
            return null;
        }
    }

    public static Image loadFrontImage(FlashcardDatabase collection, int id) {
        return toImage(collection.getFrontImage(id));
    }

    public static Image loadBackImage(FlashcardDatabase collection, int id) {
        return toImage(collection.getBackImage(id));
    }

    public static void copyFile(File file, String dir, String name) {
        try {
            // The copy is named name inside dir and replaces any file already there under that
            // name.
            Files.copy(file.toPath(), Paths.get(dir, name), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeFrontAudio(FlashcardDatabase collection, int id, String path) {
        writeBytes(collection.getFrontAudio(id), path);
    }

    public static void writeBackAudio(FlashcardDatabase collection, int id, String path) {
        writeBytes(collection.getBackAudio(id), path);
    }

    private static Image toImage(byte[] bytes) {
        // No stored bytes for a card side give a null image rather than an exception.
        return bytes == null ? null : new Image(new ByteArrayInputStream(bytes));
    }

    private static void writeBytes(byte[] bytes, String path) {
        try {
            // Files.write creates the file or truncates an existing one before writing the bytes.
            Files.write(Paths.get(path), bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
