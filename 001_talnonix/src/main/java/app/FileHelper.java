package app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

    /**
     * Extracts every entry of the zip file into dir, keeping the entries' folders.
     */
    public static void unzip(String zip, String dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(zip)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                Path target = Paths.get(dir, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Moves the file into dir under its own name, replacing a file of that name.
     */
    public static void moveTo(File file, String dir) throws IOException {
        Files.move(file.toPath(), Paths.get(dir, file.getName()), StandardCopyOption.REPLACE_EXISTING);
    }
}
