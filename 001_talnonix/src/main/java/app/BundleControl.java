/*
 * Loads properties bundles through a UTF-8 reader instead of the default ISO-8859-1 decoding, so
 * non-Latin text comes through unchanged.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Loads the properties bundles as UTF-8, so the Persian strings read as they are written.
 */
public class BundleControl extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        // The locale is added to the base name and dots become slashes, e.g. base "i18n.strings"
        // with locale fa gives "i18n/strings_fa.properties".
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream stream = loader.getResourceAsStream(resourceName);
        // A null result tells ResourceBundle there is no bundle for this locale, so it moves on to
        // the next candidate locale.
        if (stream == null)
            return null;
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(reader);
        }
    }
}
