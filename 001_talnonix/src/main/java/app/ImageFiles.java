/*
 * Turns, scales, crops and writes card images as PNG files, and measures how large an image is
 * once PNG-encoded. saveRotated runs rotate and then ImageScaler.scale, capping the longer side at
 * the max image size from Main.preferences. cropAndSave maps a selection drawn on a fitted
 * ImageView back to source pixels. rotate and saveRotated report failures as
 * ImageTransformException, while cropAndSave and getByteSize print the IOException and return
 * normally.
 */
package app;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import talnonix.flashcard.Main;

/**
 * Card images on disk: loading, turning, cropping and saving them as PNG.
 */
public class ImageFiles {
    private static final String FORMAT = "png";

    public static Image load(File file) {
        return new Image(file.toURI().toString());
    }

    /**
     * Saves the image turned by degrees (a multiple of 90, clockwise), scaled down so that its
     * longer side is at most the max image size of the settings.
     */
    public static void saveRotated(String path, Image image, int degrees) throws ImageTransformException {
        BufferedImage output = SwingFXUtils.fromFXImage(rotate(image, degrees), null);
        // 360 is used only when the key has no stored value.
        int maxSize = Main.preferences.getInt(Constants.MAX_IMAGE_SIZE_KEY, 360);
        int longerSide = Math.max(output.getWidth(), output.getHeight());
        // Example: an 800x400 image turned 90 degrees is 400x800, and a cap of 360 gives a factor
        // of 0.45 and so 180x360. An image already within the cap is written at its own size.
        if (longerSide > maxSize) {
            double factor = (double) maxSize / longerSide;
            // Math.max(1, ...) keeps a very thin image from rounding one side down to zero pixels.
            output = ImageScaler.scale(output, RenderHints.QUALITY,
                    Math.max(1, (int) Math.round(output.getWidth() * factor)),
                    Math.max(1, (int) Math.round(output.getHeight() * factor)));
        }
        try {
            ImageIO.write(output, FORMAT, new File(path));
        } catch (IOException e) {
            throw new ImageTransformException("Cannot save image to " + path, e);
        }
    }

    /**
     * Returns the image turned clockwise by degrees, which must be a multiple of 90.
     */
    public static WritableImage rotate(Image image, int degrees) throws ImageTransformException {
        if (image == null || image.getPixelReader() == null)
            throw new ImageTransformException("No image to rotate");
        if (degrees % 90 != 0)
            throw new ImageTransformException("Not a quarter turn: " + degrees);
        // floorMod turns negative and large angles into 0 to 3 clockwise quarter turns, e.g. -90
        // gives 3 and 450 gives 1.
        int turns = Math.floorMod(degrees / 90, 4);
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        // An odd number of quarter turns swaps the result's width and height.
        boolean swap = turns % 2 == 1;
        WritableImage result = new WritableImage(swap ? height : width, swap ? width : height);
        PixelReader reader = image.getPixelReader();
        PixelWriter writer = result.getPixelWriter();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = reader.getArgb(x, y);
                switch (turns) {
                    case 0: writer.setArgb(x, y, argb); break;
                    // One clockwise turn sends (x, y) to (height-1-y, x): in a 4x2 image the
                    // top-left pixel (0, 0) lands at (1, 0), the top-right corner of the 2x4
                    // result.
                    case 1: writer.setArgb(height - 1 - y, x, argb); break;
                    case 2: writer.setArgb(width - 1 - x, height - 1 - y, argb); break;
                    // Three turns, 270 degrees clockwise, send (x, y) to (y, width-1-x).
                    default: writer.setArgb(y, width - 1 - x, argb); break;
                }
            }
        }
        return result;
    }

    /**
     * Saves the part of the shown image inside bounds, which are given in the view's fitted size.
     */
    public static void cropAndSave(ImageView imageView, Bounds bounds, String path) {
        Image image = imageView.getImage();
        // Both fit sizes must be set and above zero. For example, a 400x200 image fitted to
        // 200x100 gives scales of 2, so the view frame (0, 0, 100, 50) becomes the pixel area (0,
        // 0, 200, 100).
        double scaleX = image.getWidth() / imageView.getFitWidth();
        double scaleY = image.getHeight() / imageView.getFitHeight();
        // The origin is held inside the image, at most the last pixel column or row.
        int x = clamp(bounds.getMinX() * scaleX, image.getWidth() - 1);
        int y = clamp(bounds.getMinY() * scaleY, image.getHeight() - 1);
        // Width and height are cut to what is left right of and below the origin and kept at least
        // 1, so the crop stays within the image.
        int width = Math.max(1, clamp(bounds.getWidth() * scaleX, image.getWidth() - x));
        int height = Math.max(1, clamp(bounds.getHeight() * scaleY, image.getHeight() - y));
        WritableImage cropped = new WritableImage(image.getPixelReader(), x, y, width, height);
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(cropped, null), FORMAT, new File(path));
        } catch (IOException e) {
            // A failed write is only printed, and the method returns normally either way.
            e.printStackTrace();
        }
    }

    /**
     * The number of bytes the image takes once encoded.
     */
    public static long getByteSize(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, FORMAT, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a failed write this is the count of bytes written before the error, possibly 0.
        return out.size();
    }

    /**
     * Limits the value to 0..max and then rounds it, e.g. clamp(-3.2, 99) gives 0 and clamp(250.6,
     * 199) gives 199.
     */
    private static int clamp(double value, double max) {
        return (int) Math.round(Math.max(0, Math.min(value, max)));
    }
}
