/*
 * Runs the main window's custom title bar. Pressing the title label records the pointer and window
 * positions. Dragging then moves the window by the offset, and a primary double-click toggles
 * maximize. The maximize flag and the bounds to restore are fields shared by the toggle and the
 * drag handler, which ignores drags while maximized. setStage must be called before any title-bar
 * event or button action, and setCollection before the file, info and publish actions, which all
 * forward to the card editor. The settings action opens a modal settings window and reads its
 * controller's result after it closes.
 */
package talnonix.flashcard;

import app.AppUtils;
import app.Constants;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import talnonix.flashcard.view.AlertDialog;
import talnonix.flashcard.view.AlertKind;

public class MainController implements Initializable {

    @FXML
    private Label labelTitle;
    @FXML
    private Button btnMaximize;

    /**
     * Set by setStage after FXML loading; every handler below dereferences it.
     */
    private Stage stage;
    /**
     * True while the window fills the primary screen's visual bounds; the drag handler moves
     * nothing while it is set.
     */
    private boolean maximized = false;
    /**
     * Pointer position in screen coordinates at the last press on the title label, paired with the
     * window origin captured at the same moment.
     */
    private double dragStartX;
    private double dragStartY;
    private double stageStartX;
    private double stageStartY;

    /**
     * Overwritten with the window's current bounds each time it is maximized, and reapplied when
     * it is restored.
     */
    private Rectangle2D restoreBounds;

    /**
     * Set by setCollection; the file, info and publish buttons forward to it.
     */
    private CardEditorController editor;
    /**
     * Localized application name read in initialize, used as the fixed part of the title text.
     */
    private String appTitle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        restoreBounds = new Rectangle2D(0, 0, 800, 600);

        // The following code will apply dragging action for our title bar
        labelTitle.setOnMousePressed(mouseEvent -> {
            // Remember where the drag started and where the stage was at that moment
            dragStartX = mouseEvent.getScreenX();
            dragStartY = mouseEvent.getScreenY();
            // Keeping the window origin from press time lets each drag event compute the position
            // from the total offset, instead of adding up small per-event steps.
            stageStartX = stage.getX();
            stageStartY = stage.getY();
        });

        labelTitle.setOnMouseDragged(mouseEvent -> {
            if (!maximized) {
                // Move the stage by the distance dragged since the press
                double deltaX = mouseEvent.getScreenX() - dragStartX;
                double deltaY = mouseEvent.getScreenY() - dragStartY;

                // Example: press at screen (500, 300) with the window at (100, 50), pointer now at
                // (530, 280), gives delta (30, -20) and the window moves to (130, 30).
                stage.setX(stageStartX + deltaX);
                stage.setY(stageStartY + deltaY);
            }
        });

        labelTitle.setOnMouseClicked(mouseEvent -> {
            // Only a primary-button double click toggles maximize; other clicks leave the window
            // as it is.
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY) && mouseEvent.getClickCount() == 2)
                onAction_maximize();
        });

        // The bundle given to the FXML loader must contain this key, otherwise getString throws
        // MissingResourceException.
        appTitle = resources.getString("talnonix_flashcard");
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean isMaximized() {
        return maximized;
    }

    @FXML
    private void onAction_close() {
        // The close request runs the window's own close handling (saving the collection); this
        // then ends the whole application, not just this window.
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        Platform.exit();
    }

    @FXML
    private void onAction_maximize() {
        // This will maximize our application from top-left corner of the primary screen to the width and height of screen
        if (maximized) {
            // Restoring reapplies the bounds saved at the last maximize and switches the button
            // graphic back to the maximize icon.
            stage.setX(restoreBounds.getMinX());
            stage.setY(restoreBounds.getMinY());
            stage.setWidth(restoreBounds.getWidth());
            stage.setHeight(restoreBounds.getHeight());

            Image image = new Image(getClass().getResourceAsStream("/icon/ic_maximize.png"));
            btnMaximize.setGraphic(new ImageView(image));

            maximized = false;
        } else {
            // The current bounds are saved before being overwritten, so the next toggle can return
            // to them.
            restoreBounds = new Rectangle2D(stage.getX(), stage.getY(),
                                            stage.getWidth(), stage.getHeight());

            // Visual bounds leave out areas reserved by the system, such as a taskbar, so the
            // window fills the usable area rather than the whole screen.
            Rectangle2D screen = Screen.getPrimary().getVisualBounds();
            stage.setX(screen.getMinX());
            stage.setY(screen.getMinY());
            stage.setWidth(screen.getWidth());
            stage.setHeight(screen.getHeight());

            Image image = new Image(getClass().getResourceAsStream("/icon/ic_restore.png"));
            btnMaximize.setGraphic(new ImageView(image));

            maximized = true;
        }

    }

    public void setCollection(CardEditorController editor) {
        this.editor = editor;
        String fileName = editor.getCollectionFileName();
        // A non-empty file name becomes a prefix, so "deck" gives "deck - " followed by the app
        // title; a null or empty name gives the app title alone.
        String filePrefix = fileName != null && !fileName.isEmpty() ? fileName + " - " : "";
        labelTitle.setText(filePrefix + appTitle);
    }

    @FXML
    private void onAction_minimize() {
        stage.setIconified(true);
    }

    @FXML
    private void onAction_newFile() {
        editor.confirmNewCollection();
    }

    @FXML
    private void onAction_openFile() {
        editor.openCollection();
    }

    @FXML
    private void onAction_closeFile() {
        editor.confirmCloseCollection();
    }

    @FXML
    private void onAction_settings() {

        ResourceBundle bundle = AppUtils.getBundle();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/settings.fxml"), bundle);
        Parent root = null;
        try {
            root = loader.load();
            AppUtils.applyStylesheet(root, "settings-theme.css");
        } catch (IOException e) {
            e.printStackTrace();
        }

        Stage stage = new Stage();
        stage.setScene(new Scene(root, SettingsController.WIDTH, SettingsController.HEIGHT));

        SettingsController controller = loader.getController();
        controller.setStage(stage);

        // Right-to-left layout applies when the stored language is "fa", and also when no language
        // is stored, since "fa" is the default.
        if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa"))
            root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        stage.setTitle(bundle.getString("settings"));
        stage.getIcons().add(new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.sizeToScene();
        // showAndWait blocks until the settings window closes, so the checks below read the
        // controller's final state.
        stage.showAndWait();

        if (controller.isChanged()) {
            new AlertDialog(AlertKind.INFORMATION)
                    .withContent(AppUtils.getBundle().getString("changes_will_be_applied"))
                    .showAndWait();
        }

        // Shown only when the last theme picked in this session was dark and the preference set by
        // this dialog's own checkbox is still false.
        if (controller.isDarkThemeSelected() &&
                !Main.preferences.getBoolean(Constants.DONT_SHOW_DARK_THEME_DIALOG_KEY, false)) {
            // "Color adaptation"
            new AlertDialog(AlertKind.INFO_ONCE)
                    .withHeader(AppUtils.getBundle().getString("color_adaptation"))
                    .withColorsHint()
                    .withCheckBox(AppUtils.getBundle().getString("dont_show_again"), Constants.DONT_SHOW_DARK_THEME_DIALOG_KEY)
                    .showAndWait();
        }
    }

    @FXML
    private void onAction_info() {
        editor.showCollectionInfo();
    }

    @FXML
    private void onAction_publish() {
        editor.publishCollection();
    }
}
