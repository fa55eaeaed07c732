/*
 * Checked exception for an image that cannot be rotated or saved, with an optional cause.
 */
package app;

public class ImageTransformException extends Exception {
    public ImageTransformException(String message) {
        super(message);
    }

    public ImageTransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
