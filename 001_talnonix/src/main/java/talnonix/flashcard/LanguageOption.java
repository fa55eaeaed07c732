/*
 * Supplies the locale and layout direction that BaseController.loadScene needs.
 */
package talnonix.flashcard;

import java.util.Locale;

import javafx.geometry.NodeOrientation;

public interface LanguageOption {
    Locale getLocale();

    NodeOrientation getOrientation();
}
