package app;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javafx.scene.image.Image;

/**
 * Sizes for people to read, and the card media moved between the collection and files.
 */
public class ByteSizeFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    /**
     * For example 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String format(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " " + UNITS[0] : String.format("%.1f %s", size, UNITS[unit]);
    }

    public static Image loadFrontImage(FlashcardDatabase collection, int id) {
        return toImage(collection.getFrontImage(id));
    }

    public static Image loadBackImage(FlashcardDatabase collection, int id) {
        return toImage(collection.getBackImage(id));
    }

    public static void copyFile(File file, String dir, String name) {
        try {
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
        return bytes == null ? null : new Image(new ByteArrayInputStream(bytes));
    }

    private static void writeBytes(byte[] bytes, String path) {
        try {
            Files.write(Paths.get(path), bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
