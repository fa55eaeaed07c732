/*
 * Pairs the Java2D interpolation and rendering hints that ImageScaler sets on its Graphics2D;
 * QUALITY asks for bicubic interpolation and quality rendering.
 */
package app;

import java.awt.RenderingHints;

/**
 * How {@link ImageScaler} draws a scaled image.
 */
public enum RenderHints {
    QUALITY(RenderingHints.VALUE_INTERPOLATION_BICUBIC, RenderingHints.VALUE_RENDER_QUALITY);

    final Object interpolation;
    final Object rendering;

    RenderHints(Object interpolation, Object rendering) {
        this.interpolation = interpolation;
        this.rendering = rendering;
    }
}
