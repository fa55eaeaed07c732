/*
 * Settings window controller that loads language, theme, audio waveform and maximum image size
 * from Main.preferences into its controls. Listeners write each change back as it happens, so
 * there is no separate save step. Choosing a language calls the inherited loadScene, and the
 * overrides at the end supply the bundle, FXML location and stylesheet for it. configureHost and
 * onLoaded pass darkThemeSelected through a ParamBag under one key. changed and darkThemeSelected
 * are read by the opener after the window closes; the version label, help label and link start an
 * update check, a help window and the system browser.
 */
package talnonix.flashcard;

import app.AppUtils;
import app.BundleControl;
import app.Constants;
import app.UpdateManager;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXSlider;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class SettingsController extends BaseController implements Initializable {

    @FXML
    private ToggleGroup toggleLanguage, toggleTheme;
    @FXML
    private ImageView imageTheme;
    @FXML
    private JFXCheckBox checkBoxShowAudioWaveform;
    @FXML
    private RadioButton radioBtnEnglish, radioBtnFarsi;
    @FXML
    private RadioButton radioBtnLight, radioBtnDark;
    @FXML
    private AnchorPane paneRoot;
    @FXML
    private Label labelVersion, labelHelp;
    @FXML
    private JFXSlider sliderMaxImageSize;

    /**
     * Set only by language or theme selection; the waveform checkbox and slider save their values
     * without touching it.
     */
    private boolean changed = false;
    /**
     * Starts false even when dark is already active, because the saved theme is selected in
     * initialize before the theme listener exists.
     */
    private boolean darkThemeSelected = false;
    public static final int WIDTH = 650;
    public static final int HEIGHT = 500;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        String language = Main.preferences.get(Constants.LANGUAGE_KEY, "fa");
        // Saved values are applied before the listeners below are registered, so restoring them
        // neither marks settings changed nor calls loadScene.
        radioBtnFarsi.setSelected(language.equals("fa"));
        radioBtnEnglish.setSelected(language.equals("en"));

        String theme = AppUtils.getTheme();
        radioBtnLight.setSelected(theme.equals("light"));
        radioBtnDark.setSelected(theme.equals("dark"));
        // Any theme other than "light" shows the dark preview image.
        updateThemeImage(theme);

        checkBoxShowAudioWaveform.setSelected(Main.preferences.getBoolean(Constants.SHOW_AUDIO_WAVEFORM_KEY, true));

        toggleLanguage.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            try {
                Toggle toggle = newValue;
                // The toggle's userData, set in FXML, picks the language; a value other than "fa"
                // or "en" only sets changed.
                if (toggle.getUserData().toString().equals("fa"))
                    loadScene(Language.FARSI);
                else if (toggle.getUserData().toString().equals("en"))
                    loadScene(Language.ENGLISH);

                // Set after loadScene returns; if it throws, the catch below skips this line and
                // changed keeps its old value.
                changed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        toggleTheme.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Both stylesheet URLs are resolved so the other theme's sheet can be removed from
            // paneRoot before the chosen one is added.
            String lightTheme = getClass().getResource("/css/settings-theme.css").toExternalForm();
            String darkTheme = getClass().getResource("/css/dark/settings-theme.css").toExternalForm();
            try {
                Toggle toggle = newValue;

                if (toggle.getUserData().toString().equals("light")) {
                    paneRoot.getStylesheets().remove(darkTheme);
                    paneRoot.getStylesheets().add(lightTheme);
                    Main.preferences.put(Constants.THEME_KEY, "light");
                }
                else if (toggle.getUserData().toString().equals("dark")) {
                    paneRoot.getStylesheets().remove(lightTheme);
                    paneRoot.getStylesheets().add(darkTheme);
                    Main.preferences.put(Constants.THEME_KEY, "dark");
                }
                updateThemeImage(toggle.getUserData().toString());
                changed = true;
                // Tracks the latest selection, so choosing dark and then light leaves it false.
                darkThemeSelected = toggle.getUserData().toString().equals("dark");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Written on every toggle, without marking settings as changed.
        checkBoxShowAudioWaveform.selectedProperty().addListener(
                (observable, oldValue, newValue) ->
                        Main.preferences.putBoolean(Constants.SHOW_AUDIO_WAVEFORM_KEY, newValue));

        labelVersion.setText(resources.getString("version") + " " + Constants.APP_VERSION);
        labelVersion.setOnMouseClicked(event -> {
            if (AppUtils.getTheme().equals("light"))
                labelVersion.setGraphic(new ImageView(new Image("/icon/gif_refresh_black.gif")));
            else
                labelVersion.setGraphic(new ImageView(new Image("/icon/gif_refresh_white.gif")));
            // The refresh animation matching the current theme is set on the label before the
            // label is handed to UpdateManager.
            new UpdateManager().checkUpdates(labelVersion);
        });

        labelHelp.setOnMouseClicked(event -> {
            ResourceBundle bundle = AppUtils.getBundle();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/help.fxml"), bundle);
            Parent root = null;
            try { root = loader.load(); } catch (IOException e) { e.printStackTrace(); }
            if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa"))
                root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            Stage stage = new Stage();
            // Unlike settings, the help window is not modal, and its minimum size keeps it at
            // least the help width wide and 400 high.
            stage.setScene(new Scene(root, HelpController.HELP_WIDTH, HelpController.HELP_HEIGHT));
            stage.setTitle(AppUtils.getBundle().getString("software_guide"));
            stage.getIcons().add(new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
            stage.setMinWidth(HelpController.HELP_WIDTH);
            stage.setMinHeight(400);
            stage.show();
        });

        // 360 is used when nothing is stored; each slider change stores intValue, which truncates,
        // so 359.7 is saved as 359.
        sliderMaxImageSize.setValue(Main.preferences.getInt(Constants.MAX_IMAGE_SIZE_KEY, 360));
        sliderMaxImageSize.valueProperty().addListener(
                (observable, oldValue, newValue) ->
                        Main.preferences.putInt(Constants.MAX_IMAGE_SIZE_KEY, newValue.intValue()));
    }

    @FXML
    private void onAction_labelLink() {
        // When AWT Desktop is unsupported, clicking the link does nothing.
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI("http://flashcard-site.example/"));
            } catch (IOException | URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateThemeImage(String theme) {
        imageTheme.setImage(new Image(
                theme.equals("light") ?
                        this.getClass().getResourceAsStream("/icon/sc_light_theme.png") :
                        this.getClass().getResourceAsStream("/icon/sc_dark_theme.png")
        ));
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isDarkThemeSelected() {
        return darkThemeSelected;
    }

    @Override
    protected ResourceBundle createBundle(Locale locale) {
        BundleControl control = new BundleControl();
        // Loads the "strings" bundle for the requested locale through BundleControl.
        return ResourceBundle.getBundle("strings", locale, control);
    }

    @Override
    protected URL getFxmlUrl() {
        return getClass().getResource("/fxml/settings.fxml");
    }

    @Override
    protected void onSceneLoaded(Parent root) {
        AppUtils.applyStylesheet(root, "settings-theme.css");
    }

    @Override
    protected void configureHost(ParamBag host) {
        // Stores darkThemeSelected under the key that onLoaded reads back.
        host.put("IS_DARK_THEME_SELECTED", darkThemeSelected);
    }

    @Override
    protected void onLoaded(BaseController controller, LanguageOption language, ResourceBundle bundle, ParamBag host) {
        darkThemeSelected = host.get("IS_DARK_THEME_SELECTED", Boolean.class);
    }
}
