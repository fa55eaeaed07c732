/*
 * Checks ImageFiles and ImageScaler on small red and blue images: turning and capping a saved
 * image, refusing a turn that is not a quarter turn, mapping a crop frame from the fitted view to
 * image pixels, and writing a scaled image that had alpha as JPEG. The FX toolkit is started once
 * for the class.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.BoundingBox;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talnonix.flashcard.Main;

class ImageFilesTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        try {
            // startup throws IllegalStateException when the toolkit is already running, e.g. when
            // another test class started it, and that case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // saveRotated reads the max image size from Main.preferences, so the field must be set
        // before any test runs.
        Main.preferences = Preferences.userRoot().node(Main.class.getName());
    }

    /** Left part (x below split) red, the rest blue. */
    private static WritableImage twoColours(int width, int height, int split) {
        WritableImage image = new WritableImage(width, height);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.getPixelWriter().setColor(x, y, x < split ? Color.RED : Color.BLUE);
        return image;
    }

    private static boolean isRed(BufferedImage image, int x, int y) {
        // The alpha byte is masked off, so only the RGB value is compared with pure red.
        return (image.getRGB(x, y) & 0xffffff) == 0xff0000;
    }

    @Test
    void savedCardImageIsTurnedAndScaledToMaxImageSize() throws Exception {
        // 800x400 turned 90 degrees is 400x800; with a cap of 360 the factor is 0.45, giving
        // 180x360.
        Main.preferences.putInt(Constants.MAX_IMAGE_SIZE_KEY, 360);
        File file = dir.resolve("tempImgF").toFile();

        ImageFiles.saveRotated(file.getPath(), twoColours(800, 400, 200), 90);

        BufferedImage saved = ImageIO.read(file);
        assertEquals(180, saved.getWidth());
        assertEquals(360, saved.getHeight());
        // turned clockwise, the left quarter is now the top quarter
        assertTrue(isRed(saved, 90, 20));
        // The red part covers rows 0 to about 89 after scaling, so row 300 is blue.
        assertFalse(isRed(saved, 90, 300));
    }

    @Test
    void rotateRefusesWhatIsNotAQuarterTurn() {
        assertThrows(ImageTransformException.class,
                () -> ImageFiles.rotate(twoColours(4, 4, 2), 45));
    }

    @Test
    void cropMapsTheFrameFromTheFittedViewToImagePixels() throws Exception {
        // The view shows the 400x200 image at 200x100, so each view unit is 2 pixels and the
        // 100x50 frame becomes a 200x100 crop.
        ImageView view = new ImageView(twoColours(400, 200, 200));
        view.setFitWidth(200);
        view.setFitHeight(100);
        File file = dir.resolve("crop").toFile();

        ImageFiles.cropAndSave(view, new BoundingBox(0, 0, 100, 50), file.getPath());

        BufferedImage saved = ImageIO.read(file);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        // The crop's last pixel lies in the red left half, which ends at x = 199.
        assertTrue(isRed(saved, 199, 99));
    }

    @Test
    void resizedImageWithAlphaCanBeWrittenAsJpeg() throws Exception {
        BufferedImage withAlpha = SwingFXUtils.fromFXImage(twoColours(400, 400, 200), null);
        File file = dir.resolve("resized").toFile();

        // resize draws onto an RGB image with no alpha, and ImageIO.write returns false when no
        // JPEG writer accepts the image type.
        assertTrue(ImageIO.write(ImageScaler.resize(withAlpha, 300, 300), "jpg", file));
        assertEquals(300, ImageIO.read(file).getWidth());
    }
}
