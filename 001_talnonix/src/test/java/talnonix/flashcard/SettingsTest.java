/*
 * Changes settings from the intro and from the collection editor and checks what each change does
 * at once or later. The settings covered are the language with its layout direction, the theme and
 * its hint dialog, the waveform switch, the image size limit, and the help page. After each change
 * the settings window is closed on the FX thread, and the effects are checked from that point.
 */
package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import javafx.geometry.NodeOrientation;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXSlider;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import app.AppUtils;

class SettingsTest extends AppTest {

    private void closeSettings() {
        // Stage.close must run on the FX application thread, hence interact; the stage is found
        // through a node in the settings window.
        interact(() -> ((Stage) lookup("#paneRoot").query().getScene().getWindow()).close());
    }

    @Test
    void languageChosenFromTheIntroRebuildsItInThatLanguage() throws Exception {
        start();
        clickOn("#btnSettings");
        clickOn("#radioBtnEnglish");
        closeSettings();
        // Closing the settings rebuilds the intro in English at once, laid out left to right.
        assertEquals("New collection", lookup("#btnNewCollection").queryButton().getText());
        assertEquals(NodeOrientation.LEFT_TO_RIGHT, stage.getScene().getRoot().getNodeOrientation());

        clickOn("#btnSettings");
        clickOn("#radioBtnFarsi");
        closeSettings();
        assertEquals("مجموعهٔ جدید", lookup("#btnNewCollection").queryButton().getText());
        // Farsi switches the layout to right to left.
        assertEquals(NodeOrientation.RIGHT_TO_LEFT, stage.getScene().getRoot().getNodeOrientation());
    }

    @Test
    void languageChosenFromTheEditorIsAppliedLater() throws Exception {
        start(collection("verbs", "go", "went"));
        clickOn("#btnSettings");
        clickOn("#radioBtnEnglish");
        closeSettings();

        // From the editor, the language is stored at once, but a notice says it applies later.
        DialogPane notice = dialog();
        assertEquals(AppUtils.getBundle().getString("changes_will_be_applied"), notice.getContentText());
        assertEquals("en", Main.preferences.get("LANGUAGE", ""));
        press(notice, ButtonType.OK);
    }

    @Test
    void darkThemeShowsTheColourHintUntilToldNotToAndStylesLaterWindows() throws Exception {
        start();
        clickOn("#btnSettings");
        clickOn("#radioBtnDark");
        closeSettings();
        DialogPane hint = dialog();
        assertEquals(AppUtils.getBundle().getString("color_adaptation"), hint.getHeaderText());
        // Ticking the box in the hint stores the choice not to show it again.
        interact(() -> ((JFXCheckBox) hint.lookup(".jfx-check-box")).fire());
        press(hint, ButtonType.OK);
        assertTrue(Main.preferences.getBoolean("DONT_SHOW_DARK_THEME_DIALOG", false));

        clickOn("#btnSettings");
        clickOn("#radioBtnLight");
        clickOn("#radioBtnDark");
        closeSettings();
        WaitForAsyncUtils.waitForFxEvents();
        // Switching away from dark and back no longer shows the hint.
        assertFalse(lookup(".myDialog").tryQuery().isPresent());

        closeWindows();
        start(collection("verbs", "go", "went"));
        // A window opened later picks up the dark main stylesheet.
        assertTrue(stage.getScene().getRoot().getStylesheets().stream().anyMatch(s -> s.endsWith("/css/dark/main-theme.css")));
    }

    @Test
    void waveformSwitchAndMaxImageSizeAreStored() throws Exception {
        start();
        clickOn("#btnSettings");
        clickOn("#checkBoxShowAudioWaveform");
        interact(() -> lookup("#sliderMaxImageSize").queryAs(JFXSlider.class).setValue(500));
        closeSettings();

        // The default passed here is true, so reading false shows that the click switched the
        // waveform off and was stored.
        assertFalse(Main.preferences.getBoolean("SHOW_AUDIO_WAVEFORM", true));
        assertEquals(500, Main.preferences.getInt("MAX_IMAGE_SIZE", 0));
    }

    @Test
    void helpShowsTheUserGuideAndTheSiteLinkIsFollowed() throws Exception {
        start();
        clickOn("#btnSettings");
        clickOn("#labelHelp");
        WebView help = lookup("#webView").queryAs(WebView.class);
        // Waits up to ten seconds for the user guide to load in the web view.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "Talnonix Flashcard".equals(help.getEngine().getTitle()));
        assertTrue(help.getEngine().getLocation().endsWith("/help/user_guide.html"));

        // The site link is clicked before closing, and its result is not checked.
        clickOn("#linkSite");
        closeSettings();
    }
}
