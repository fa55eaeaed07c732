/*
 * Fixed set of two UI languages, each pairing a locale from Constants with the orientation that
 * loadScene applies to the loaded root: Farsi right-to-left, English left-to-right.
 */
package talnonix.flashcard;

import app.Constants;

import java.util.Locale;

import javafx.geometry.NodeOrientation;

public enum Language implements LanguageOption {

    FARSI(Constants.PERSIAN_LOCALE, NodeOrientation.RIGHT_TO_LEFT),
    ENGLISH(Constants.ENGLISH_LOCALE, NodeOrientation.LEFT_TO_RIGHT);

    private Locale locale;
    private NodeOrientation orientation;

    Language(Locale locale, NodeOrientation orientation) {
        this.locale = locale;
        this.orientation = orientation;
    }


    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public NodeOrientation getOrientation() {
        return orientation;
    }

}
