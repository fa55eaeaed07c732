/*
 * Exercises card images and sounds: picking, storing and removing images; turning, cropping and
 * resizing them in the image window; and playing audio with its waveform, stop, seek and volume.
 * Images are drawn on the fly with a red left half and a blue right half, so after a turn or crop
 * a few pixels show where each half ended up. Sizes are checked on the image read back from the
 * database. Most tests open a collection whose second card, sun/sol, holds the media under test,
 * and then select that card. The image tests press Add card or Edit card before reading the stored
 * picture back.
 */
package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.jfoenix.controls.JFXSlider;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import app.FlashcardDatabase;
import talnonix.flashcard.model.Card;
import talnonix.flashcard.view.html.JHTMLEditor;

class MediaTest extends AppTest {

    /**
     * Collection of the running test; openWithMedia and storedFrontImage both use it.
     */
    private String path;

    /** An image whose left half is red and right half blue. */
    private Path image(String name, int width, int height, String format) throws Exception {
        // Blue fills the whole image first and red then covers the columns below width / 2, so for
        // width 300 columns 0 to 149 are red.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.BLUE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, width / 2, height);
        graphics.dispose();
        Path file = dir.resolve(name);
        // Writes in the given format; a JPEG may shift colours slightly, which is why isRed
        // compares with margins.
        ImageIO.write(image, format, file.toFile());
        return file;
    }

    private Path resource(String name) throws Exception {
        Path file = dir.resolve(name);
        // Files.copy without options throws if the target exists, so each name can be copied only
        // once into the directory.
        Files.copy(getClass().getResourceAsStream("/" + name), file);
        return file;
    }

    /** Opens a collection whose second card has the given front image and audio. */
    private void openWithMedia(Path frontImage, Path frontAudio) throws Exception {
        path = collection("media", "go", "went");
        FlashcardDatabase database = new FlashcardDatabase(path);
        // Card 2 gets the image and sound as file paths, or empty strings where none is given; the
        // back image and back sound stay empty.
        database.insertCard(new Card(2, "sun", "sol", frontImage == null ? "" : frontImage.toString(), "",
                frontAudio == null ? "" : frontAudio.toString(), ""));
        database.close();
        start(path);
        // Selecting the card loads it into the editors, so its image and play button appear.
        clickOn("sun");
    }

    /** Scrolls down to a button below the card's images, as a user does, and presses it. */
    private void clickBelowImages(String button) {
        // Scrolling fully down brings the button under the images into view, since clickOn needs
        // it on screen.
        interact(() -> lookup("#scrollPane").queryAs(ScrollPane.class).setVvalue(1));
        clickOn(button);
    }

    private BufferedImage storedFrontImage() throws Exception {
        FlashcardDatabase database = new FlashcardDatabase(path);
        byte[] bytes = database.getFrontImage(2);
        database.close();
        // Null when card 2 has no front image stored.
        return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
    }

    private static boolean isRed(BufferedImage image, int x, int y) {
        Color color = new Color(image.getRGB(x, y));
        // Uses thresholds instead of exact values, so a pixel still counts as red after scaling or
        // JPEG compression.
        return color.getRed() > 200 && color.getBlue() < 60;
    }

    @Test
    void pickFrontAndBackImagesStoreThemScaledAndRemoveOne() throws Exception {
        path = collection("media", "go", "went");
        start(path);
        // Only the back gets text; the front gets the image, which then names it.
        interact(() -> lookup("#inputBack").queryAs(JHTMLEditor.class).setHtml("sol"));
        // fire triggers the button without a mouse click, and choose answers the titled file
        // chooser with the drawn file.
        fire("#btnAddFrontImage");
        choose(bundle().getString("select_front_image"), image("sun.png", 800, 400, "png"));
        fire("#btnAddBackImage");
        choose(bundle().getString("select_back_image"), image("sol.jpg", 200, 100, "jpg"));
        clickBelowImages("#btnAddCard");

        // the front names its image, and the picture larger than the max image size is scaled to it
        assertEquals("-image sun.png", cardsIn(path).get(1).getPureFront());
        BufferedImage front = storedFrontImage();
        // The 800 by 400 picture, scaled by 360 / 800 = 0.45, is stored as 360 by 180 and keeps
        // its shape.
        assertEquals(360, front.getWidth());
        assertEquals(180, front.getHeight());

        clickOn("-image sun.png");
        assertEquals(360, lookup("#imgFront").queryAs(ImageView.class).getImage().getWidth());
        // The 200 by 100 back image is within the limit and is shown at its own width.
        assertEquals(200, lookup("#imgBack").queryAs(ImageView.class).getImage().getWidth());
        // Removing the front image and saving keeps the back image.
        clickBelowImages("#btnRemoveImageFront");
        clickBelowImages("#btnEditCard");

        FlashcardDatabase database = new FlashcardDatabase(path);
        assertFalse(database.hasFrontImage(2));
        assertTrue(database.hasBackImage(2));
        database.close();
    }

    @Test
    void rotateRightThenDoneTurnsTheStoredImage() throws Exception {
        openWithMedia(image("wide.png", 300, 200, "png"), null);
        // Clicking the front image opens the image window on it.
        clickOn("#imgFront");
        clickOn("#btnRotateRight");
        // A quarter turn swaps the dimensions, so 300 by 200 becomes 200 by 300.
        assertEquals("200 \u00d7 300 px", lookup("#labelDimensions").queryAs(Label.class).getText());
        clickOn("#btnDone");
        // Done returns to the editor; Edit card is pressed before the picture is read back.
        clickBelowImages("#btnEditCard");

        BufferedImage stored = storedFrontImage();
        assertEquals(200, stored.getWidth());
        assertEquals(300, stored.getHeight());
        // turned clockwise, the red left half is now the top half
        assertTrue(isRed(stored, 100, 20));
        assertFalse(isRed(stored, 100, 280));
    }

    @Test
    void cropStoresTheFramedPart() throws Exception {
        openWithMedia(image("wide.png", 300, 200, "png"), null);
        clickOn("#imgFront");
        clickOn("#btnCrop");
        clickOn("#btnApplyCrop");
        clickOn("#btnDone");
        clickBelowImages("#btnEditCard");

        // the frame starts at 20 % and covers 60 % of each side
        BufferedImage stored = storedFrontImage();
        // 60 percent of 300 by 200 gives 180 by 120; the delta of 2 allows for rounding the frame
        // to whole pixels.
        assertEquals(180, stored.getWidth(), 2);
        assertEquals(120, stored.getHeight(), 2);
        // The frame starts at x 60, so its columns below 90 come from the red half: column 5 is
        // red, and column 175, taken from x 235, is blue.
        assertTrue(isRed(stored, 5, 60));
        assertFalse(isRed(stored, 175, 60));
    }

    @Test
    void resizeByPercentWithPreviewTooSmallAndEmptyPercent() throws Exception {
        // The raised limit keeps the 800 by 600 picture at full size when it is loaded, so the
        // percent applies to that size.
        Main.preferences.putInt("MAX_IMAGE_SIZE", 2000);
        openWithMedia(image("big.png", 800, 600, "png"), null);
        clickOn("#imgFront");
        clickOn("#btnResize");
        TextField percent = lookup("#inputPercent").queryAs(TextField.class);
        Label title = lookup("#anchorPaneMain #labelTitle").queryAs(Label.class);

        // An empty percent must give the field the error border on Preview.
        interact(() -> percent.setText(""));
        clickOn("#btnPreview");
        assertTrue(percent.getStyle().contains("#ff4359"));
        // The style is cleared so the next check shows that Apply marks the field on its own.
        interact(() -> percent.setStyle(""));
        clickOn("#btnApplyResize");
        assertTrue(percent.getStyle().contains("#ff4359"));

        interact(() -> percent.setText("30"));
        // 30 percent is refused, and the window title ends with the resize error.
        clickOn("#btnApplyResize");
        assertTrue(title.getText().endsWith(bundle().getString("resize_error")));

        interact(() -> percent.setText("50"));
        clickOn("#btnPreview");
        // 50 percent of 800 by 600 previews as 400 by 300, which is also the size stored.
        assertEquals("400 \u00d7 300 px", lookup("#labelDimensions").queryAs(Label.class).getText());
        clickOn("#btnApplyResize");
        clickOn("#btnDone");
        clickBelowImages("#btnEditCard");

        assertEquals(400, storedFrontImage().getWidth());
        assertEquals(300, storedFrontImage().getHeight());
    }

    @Test
    void resizeAfterATurnKeepsTheTurnAndCancelShowsItAgain() throws Exception {
        Main.preferences.putInt("MAX_IMAGE_SIZE", 2000);
        openWithMedia(image("big.png", 800, 600, "png"), null);
        clickOn("#imgFront");
        // The turn makes the picture 600 by 800 before the resize.
        clickOn("#btnRotateRight");
        clickOn("#btnResize");
        clickOn("#btnCancelResize");
        // After Cancel the window shows the turned picture, 600 wide, not the original.
        assertEquals(600, lookup("#imageView").queryAs(ImageView.class).getImage().getWidth());

        clickOn("#btnResize");
        interact(() -> lookup("#inputPercent").queryAs(TextField.class).setText("50"));
        // Half of the turned 600 by 800 is 300 by 400.
        clickOn("#btnApplyResize");
        clickOn("#btnDone");
        clickBelowImages("#btnEditCard");

        // turned clockwise and halved, the red left half is now the top half
        BufferedImage stored = storedFrontImage();
        assertEquals(300, stored.getWidth());
        assertEquals(400, stored.getHeight());
        assertTrue(isRed(stored, 200, 20));
        assertFalse(isRed(stored, 100, 380));
    }

    private WritableImage waveAfterPlaying() throws Exception {
        clickBelowImages("#btnPlayAudioFront");
        Label time = lookup("#labelTime").queryAs(Label.class);
        // Waits up to 15 seconds for one second of playback before the canvas is captured.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS,
                () -> time.getText() != null && time.getText().startsWith("00:01"));
        Canvas canvas = lookup("#canvasWave").queryAs(Canvas.class);
        // A one-element array lets the lambda that runs on the FX thread hand the snapshot back.
        WritableImage[] snapshot = new WritableImage[1];
        SnapshotParameters transparent = new SnapshotParameters();
        // A transparent fill leaves undrawn pixels at zero opacity, which isDrawn relies on.
        transparent.setFill(javafx.scene.paint.Color.TRANSPARENT);
        interact(() -> snapshot[0] = canvas.snapshot(transparent, null));
        return snapshot[0];
    }

    private static boolean isDrawn(WritableImage wave, int x, int y) {
        javafx.scene.paint.Color color = wave.getPixelReader().getColor(x, y);
        return color.getOpacity() > 0.5;
    }

    @Test
    void playWavWithWaveformStopSeekAndRememberTheVolume() throws Exception {
        openWithMedia(null, resource("tone.wav"));
        WritableImage wave = waveAfterPlaying();
        // the tone's waveform reaches 40 px off the centre line all the way along the canvas
        for (int x = 1; x < 760; x += 100)
            assertTrue(isDrawn(wave, x, 100 + 40), "no wave at " + x);

        Label time = lookup("#labelTime").queryAs(Label.class);
        clickOn("#btnStop");
        // Stop rewinds: the label shows zero elapsed time out of three seconds.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS,
                () -> time.getText().startsWith("00:00 / 00:03"));

        clickOn("#btnPlay");
        Canvas canvas = lookup("#canvasWave").queryAs(Canvas.class);
        // Clicking at x 700 on the canvas seeks forward, so elapsed time reaches two seconds.
        clickOn(canvas.localToScreen(700, 100));
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> time.getText().startsWith("00:02"));

        interact(() -> lookup("#sliderVolume").queryAs(JFXSlider.class).setValue(30));
        // The player window is closed and opened again to show whether the volume was kept.
        interact(() -> ((Stage) canvas.getScene().getWindow()).close());
        clickBelowImages("#btnPlayAudioFront");
        assertEquals(30, lookup("#sliderVolume").queryAs(JFXSlider.class).getValue(), 0.1);
    }

    private static void assertPlaceholder(WritableImage wave) {
        // the placeholder's bars reach 55 px off the centre line at x 50 and only 15 px at x 150
        assertTrue(isDrawn(wave, 49, 100 + 45));
        assertFalse(isDrawn(wave, 149, 100 + 45));
    }

    @Test
    void playMp3WithTheWaveformSwitchedOffDrawsThePlaceholder() throws Exception {
        // With the waveform switched off in preferences, the mp3 gets the placeholder drawing.
        Main.preferences.putBoolean("SHOW_AUDIO_WAVEFORM", false);
        openWithMedia(null, resource("tone.mp3"));
        assertPlaceholder(waveAfterPlaying());
    }

    @Test
    void playAudioWhoseWaveformCannotBeReadDrawsThePlaceholder() throws Exception {
        // AIFF plays, but no waveform decoder reads it
        Path aiff = dir.resolve("tone.aiff");
        // Java Sound converts the wav resource to an AIFF file in the test directory.
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(resource("tone.wav").toFile())) {
            AudioSystem.write(wav, AudioFileFormat.Type.AIFF, aiff.toFile());
        }
        openWithMedia(null, aiff);
        assertPlaceholder(waveAfterPlaying());
    }
}
