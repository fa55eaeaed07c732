/*
 * Gathers the application's shared constants: the collection file extension, working directories,
 * temporary media file names, service URLs, preference key names, window sizes and two 14-colour
 * palettes. HOME_DIR and DATA_DIR are computed once by calling AppUtils when the class is first
 * loaded, and the directories below them are built from DATA_DIR.
 */
package app;

import java.io.File;
import java.util.Locale;

import javafx.scene.paint.Color;

public class Constants {
    public static final String COLLECTION_EXTENSION = "litf";
    public static final String HOME_DIR = AppUtils.getDefaultDirectory();
    public static final String DEFAULT_DECK_NAME = "Flash Cards";
    public static final String FARSI_LANGUAGE_CODE = "fa";
    public static final String USER_DIR = System.getProperty("user.dir");
    /**
     * DATA_DIR ends with the separator, so TEMP_DIR is DATA_DIR plus temp with no trailing
     * separator, while UPDATE_DIR gets one added; code that joins names to TEMP_DIR must add its
     * own separator.
     */
    public static final String DATA_DIR = AppUtils.getDataDirectory() + File.separator;
    public static final String TEMP_DIR = DATA_DIR + "temp";
    public static final String UPDATE_DIR = DATA_DIR + "update" + File.separator;
    public static final String FONT_NAME = "IRANSans";
    public static final String TEMP_IMG_FRONT = "tempImgF";
    public static final String TEMP_IMG_BACK = "tempImgB";
    public static final String TEMP_IMG_EDIT_FRONT = "tempImgEditF";
    public static final String TEMP_IMG_EDIT_BACK = "tempImgEditB";
    public static final String TEMP_AUDIO_FRONT = "tempAudioF";
    public static final String TEMP_AUDIO_BACK = "tempAudioB";
    /**
     * Both argument prefixes end with a space, so a value can be appended directly after them.
     */
    public static final String IMAGE_ARG = "-image ";
    public static final String AUDIO_ARG = "-audio ";
    public static final String REMOVED_IMAGE_NAME = "removed_image";
    public static final String REMOVED_AUDIO_NAME = "removed_audio";
    public static final String SITE_URL = "http://cardvale.example/";
    public static final String APP_ID = "cardvale-flashcard";
    public static final int GRID_GAP = 10;
    public static final int MIN_WIDTH = 360;
    public static final String SECURE_SITE_URL = "https://cardvale.example/";
    /**
     * Built by appending api/ to SECURE_SITE_URL, so changing that base also moves the API path.
     */
    public static final String API_URL = SECURE_SITE_URL + "api/";
    /**
     * Built from FARSI_LANGUAGE_CODE, the same code that PersianCalendar compares the stored
     * language against.
     */
    public static final Locale PERSIAN_LOCALE = new Locale(FARSI_LANGUAGE_CODE);
    public static final Locale ENGLISH_LOCALE = Locale.ENGLISH;

    /**
     * Key names for values in Main.preferences, as FileDialogs and PersianCalendar read them;
     * renaming a key means values stored under the old name are no longer found.
     */
    public static final String LAST_SAVED_DIR_KEY = "LAST_SAVED_DIR";
    public static final String LAST_OPENED_FILE_PATH_KEY = "LAST_OPENED_FILE_PATH";
    public static final String LAST_IMAGE_DIR_KEY = "LAST_IMAGE_DIR";
    public static final String LAST_AUDIO_DIR_KEY = "LAST_AUDIO_DIR";
    public static final String LANGUAGE_KEY = "LANGUAGE";
    public static final String THEME_KEY = "THEME";
    public static final String AUDIO_PLAYER_VOLUME_KEY = "AUDIO_PLAYER_VOLUME";
    public static final String SHOW_AUDIO_WAVEFORM_KEY = "SHOW_AUDIO_WAVEFORM";
    public static final String DONT_SHOW_DARK_THEME_DIALOG_KEY = "DONT_SHOW_DARK_THEME_DIALOG";
    public static final String LAST_UPDATE_CHECK_KEY = "LAST_UPDATE_CHECK";
    public static final String IS_REGISTERED_KEY = "IS_REGISTERED";
    public static final String MAX_IMAGE_SIZE_KEY = "MAX_IMAGE_SIZE";
    public static final String USER_LOGIN_KEY = "USER_LOGIN";
    public static final String USER_NAME_KEY = "USER_NAME";
    public static final String USER_TOKEN_KEY = "USER_TOKEN";

    public static final int DEFAULT_WIDTH = 600;
    public static final int MAX_WIDTH = 470;
    public static final int MAX_HEIGHT = 1000;
    public static final int DEFAULT_HEIGHT = 600;

    // app versioning
    public static final String APP_VERSION = "1.0.0";

    public static final int THUMBNAIL_SIZE = 100;

    public static final String BACKGROUND_COLOR_HEX = "#282e34";
    public static final Color BACKGROUND_COLOR = Color.web(BACKGROUND_COLOR_HEX);
    /**
     * Fourteen colours at indices 0 to 13, running from black through the hues to two greys and
     * white.
     */
    public static final Color[] PALETTE = new Color[]{
            Color.rgb(0, 0, 0),
            Color.rgb(160, 100, 66),
            Color.rgb(0, 107, 187),
            Color.rgb(0, 176, 240),
            Color.rgb(0, 176, 80),
            Color.rgb(146, 208, 80),
            Color.rgb(255, 242, 0),
            Color.rgb(255, 110, 20),
            Color.rgb(255, 30, 50),
            Color.rgb(143, 68, 200),
            Color.rgb(255, 100, 220),
            Color.rgb(127, 127, 127),
            Color.rgb(192, 192, 192),
            Color.rgb(255, 255, 255)
    };
    /**
     * Built slot by slot from PALETTE, so it must stay below PALETTE and BACKGROUND_COLOR, because
     * static fields initialize in textual order. Slot 0 takes white, slot 6 takes a darker yellow,
     * slots 11 and 12 swap the two greys, and slot 13 takes the background colour. The other slots
     * reuse PALETTE's own entries.
     */
    public static final Color[] ALT_PALETTE = new Color[]{
            PALETTE[13],
            PALETTE[1],
            PALETTE[2],
            PALETTE[3],
            PALETTE[4],
            PALETTE[5],
            Color.rgb(210,200,0),
            PALETTE[7],
            PALETTE[8],
            PALETTE[9],
            PALETTE[10],
            PALETTE[12],
            PALETTE[11],
            BACKGROUND_COLOR
    };
}
