/*
 * Writes info messages to the java.util.logging logger named "talnonix.flashcard".
 */
package app;

import java.util.logging.Logger;

public class Log {
    private static final Logger LOGGER = Logger.getLogger("talnonix.flashcard");

    public static void info(String message) {
        LOGGER.info(message);
    }
}
