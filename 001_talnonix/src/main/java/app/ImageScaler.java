package app;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageScaler {

    /**
     * Scales the image to width x height, keeping its transparency.
     */
    public static BufferedImage scale(BufferedImage image, RenderHints hints, int width, int height) {
        return draw(image, hints, width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Scales the image to width x height on a white background, so the result has no alpha and
     * JPEG can encode it.
     */
    public static BufferedImage resize(BufferedImage image, int width, int height) {
        return draw(image, RenderHints.QUALITY, width, height, BufferedImage.TYPE_INT_RGB);
    }

    private static BufferedImage draw(BufferedImage image, RenderHints hints, int width, int height, int type) {
        BufferedImage result = new BufferedImage(width, height, type);
        Graphics2D graphics = result.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hints.interpolation);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, hints.rendering);
        if (type == BufferedImage.TYPE_INT_RGB) {
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, width, height);
        }
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return result;
    }
}
