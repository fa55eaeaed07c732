/*
 * Controls the start window: a main pane and a create-collection pane slide past each other, and
 * the actions open or create a collection file and then replace the stage's scene with the card
 * editor inside a resizable frame of 1000 by 600. Dragging the header pane moves the stage.
 * Settings open in a modal dialog, after which the start scene is rebuilt through loadScene in the
 * stored language. Every handler that calls getStage needs setStage to have been called first.
 */
package talnonix.flashcard;

import app.AppUtils;
import app.BundleControl;
import app.Constants;
import app.FileDialogs;
import app.FlashcardDatabase;
import app.Log;
import app.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import talnonix.flashcard.view.AlertDialog;
import talnonix.flashcard.view.AlertKind;
import talnonix.flashcard.view.ResizableWindowFrame;

public class StartController extends BaseController implements Initializable {

    @FXML
    private ImageView imageLogo;
    @FXML
    private VBox paneMain;
    @FXML
    private AnchorPane paneCreate;
    @FXML
    private ImageView imgBtnBack;
    @FXML
    private TextField inputCollectionName;
    @FXML
    private TextField inputLocation;
    @FXML
    private TextField inputCreatorName;
    @FXML
    private StackPane paneHead;
    @FXML
    private Label labelVersion;

    /**
     * Screen positions of the mouse and of the stage taken on press; the drag handler moves the
     * stage by the mouse's offset from them.
     */
    private double dragStartX, dragStartY;
    private double windowX;
    private double windowY;


    @Override
    public void initialize(URL location, ResourceBundle bundle) {
        //region language switch
        final String lang = Main.preferences.get(Constants.LANGUAGE_KEY, "fa");
        if (lang.equals("fa")) {
            imageLogo.setImage(new Image(getClass().getResourceAsStream("/icon/talnonix-logo-fa-200.png")));
            imgBtnBack.setImage(new Image(getClass().getResourceAsStream("/icon/ic_back_fa.png")));
        } else if (lang.equals("en")) {
            imageLogo.setImage(new Image(getClass().getResourceAsStream("/icon/talnonix-logo-en-200.png")));
            imgBtnBack.setImage(new Image(getClass().getResourceAsStream("/icon/ic_back_en.png")));
        }
        //endregion

        final String lastSavedDir = Main.preferences.get(Constants.LAST_SAVED_DIR_KEY, Constants.HOME_DIR);
        inputLocation.setText(lastSavedDir);

        // Focusing a field restores the normal border after onAction_createDone marked it with the
        // error color.
        inputCollectionName.focusedProperty().addListener((value, oldValue, newValue) -> {
            if (newValue) {
                inputCollectionName.setStyle("-fx-border-color: #4e5e73");
            }
        });
        inputLocation.focusedProperty().addListener((value, oldValue, newValue) -> {
            if (newValue) {
                inputLocation.setStyle("-fx-border-color: #4e5e73");
            }
        });

        paneHead.setOnMousePressed(event -> {
            dragStartX = event.getScreenX();
            dragStartY = event.getScreenY();
            windowX = getStage().getX();
            windowY = getStage().getY();
        });

        // Press at screen x 500 with the window at x 200, drag to 530, and the window moves to
        // 230.
        paneHead.setOnMouseDragged(event -> {
            double deltaX = event.getScreenX() - dragStartX;
            double deltaY = event.getScreenY() - dragStartY;

            getStage().setX(windowX + deltaX);
            getStage().setY(windowY + deltaY);
        });

        labelVersion.setText(bundle.getString("version") + " " + Constants.APP_VERSION);
        // Clicking the version shows a loading animation as the label's graphic and hands the
        // label to UpdateManager for the update check.
        labelVersion.setOnMouseClicked(event -> {
            labelVersion.setGraphic(new ImageView(new Image("/icon/gif_refresh_white.gif")));
            UpdateManager updateManager = new UpdateManager();
            updateManager.checkUpdates(labelVersion);
        });
    }

    @FXML
    private void onAction_createNewCollection() {
        // paneCreate is made visible before the slide starts. paneMain is hidden only after it has
        // moved 600 px to the left over 300 ms.
        paneCreate.setVisible(true);
        KeyFrame oKeyFrame1 = new KeyFrame(Duration.ZERO,
                new KeyValue(paneCreate.translateXProperty(), 600),
                new KeyValue(paneMain.translateXProperty(), 0)
        );
        KeyFrame oKeyFrame2 = new KeyFrame(Duration.millis(300),
                                           new KeyValue(paneCreate.translateXProperty(), 0),
                                           new KeyValue(paneMain.translateXProperty(), -600)
        );
        Timeline oTimeline = new Timeline(oKeyFrame1, oKeyFrame2);
        oTimeline.setOnFinished(event -> paneMain.setVisible(false));
        oTimeline.play();
    }

    @FXML
    private void onAction_openFile() {
        // open file dialog here
        // then open the opened file
        final ResourceBundle bundle = AppUtils.getBundle();
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(bundle.getString("open_collection"));
        fileChooser.getExtensionFilters().addAll(
                new ExtensionFilter("Talnonix collection", "*.litf"),
                new ExtensionFilter("All files", "*.*"));
        // With no stored directory the path is empty, and as with any unreadable path the chooser
        // keeps its default directory.
        File initialDirectory = new File(Main.preferences.get(Constants.LAST_SAVED_DIR_KEY, ""));
        if (initialDirectory.canRead()) {
            fileChooser.setInitialDirectory(initialDirectory);
        }
        // The dialog has no owner window; cancelling returns null and nothing changes.
        final File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile != null) {
            final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"), bundle);
            Parent root = null;
            try {
                root = loader.load();
            } catch (IOException e) {
                e.printStackTrace();
            }

            ResizableWindowFrame frame = new ResizableWindowFrame(getStage(), root);
            getStage().setScene(new Scene(frame, 1000, 600));
            getStage().setWidth(1000);
            getStage().setHeight(600);
            getStage().centerOnScreen();

            // Only Farsi flips the editor to right-to-left; otherwise the default orientation
            // stays.
            if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa")) {
                root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            }

            // The editor gets the stage before the file is opened, and only then is the frame's
            // top bar wired to it.
            final CardEditorController controller = loader.getController();
            controller.initStage(getStage());
            controller.openCollectionFile(selectedFile.getAbsolutePath());
            frame.setTopBarTarget(controller);
        }
    }

    @FXML
    private void onAction_createDone() {
        boolean error = false;
        String collectionName = inputCollectionName.getText();
        String location = inputLocation.getText();
        String creatorName = inputCreatorName.getText();

        String trimmedName = collectionName.trim();
        // A name of only spaces counts as empty; both checks always run so both fields can be
        // marked at once.
        if (trimmedName.isEmpty()) {
            error = true;
            inputCollectionName.setStyle("-fx-border-color: #ff3d4c");
        }

        File dirFile = new File(location);
        // A missing directory is created with its parents; the field is flagged only when the path
        // is not a directory and creation fails.
        if (!dirFile.isDirectory() && !new File(location).mkdirs()) {
            error = true;
            inputLocation.setStyle("-fx-border-color: #ff3d4c");
        }

        if (!error) {
            // Each of \ / : * ? " < > | becomes an underscore, so "A/B: C" gives the file name
            // "A_B_ C", while the collection itself keeps the trimmed name.
            String validName = trimmedName.replaceAll("[\\\\/:*?\"<>|]", "_");
            // The typed location is used as entered, so location /home/u/cards and name A_B give
            // /home/u/cards/A_B followed by a dot and the collection extension.
            String collectionPath = location + File.separator + validName + "." + Constants.COLLECTION_EXTENSION;
            // The collection is created on disk first, then opened in the editor.
            FlashcardDatabase.createCollection(collectionPath, trimmedName, creatorName);
            openCollection(collectionPath);
        }
    }

    @FXML
    private void onActionBrowse() {
        String currentPath = inputLocation.getText();
        // On cancel the field keeps its text and the outcome is only logged.
        File directory = FileDialogs.chooseDirectory(currentPath);
        if (directory != null) {
            inputLocation.setText(directory.getAbsolutePath());
            inputLocation.setStyle("-fx-border-color: #4e5e73");
        } else {
            Log.info("selected file is null");
        }
    }

    @FXML
    private void onAction_back() {
        // This reverses onAction_createNewCollection: paneMain returns from -600 to 0 and paneCreate
        // leaves to 600. paneCreate is hidden when the 300 ms slide ends.
        paneMain.setVisible(true);
        KeyFrame oKeyFrame1 = new KeyFrame(Duration.ZERO,
                                           new KeyValue(paneMain.translateXProperty(), -600),
                                           new KeyValue(paneCreate.translateXProperty(), 0)
        );
        KeyFrame oKeyFrame2 = new KeyFrame(Duration.millis(300),
                                           new KeyValue(paneMain.translateXProperty(), 0),
                                           new KeyValue(paneCreate.translateXProperty(), 600)
        );
        Timeline oTimeline = new Timeline(oKeyFrame1, oKeyFrame2);
        oTimeline.setOnFinished(event -> paneCreate.setVisible(false));
        oTimeline.play();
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

        // The dialog's controller receives the dialog stage, and showAndWait blocks until the user
        // closes it.
        Stage dialog = new Stage();
        dialog.setScene(new Scene(root, SettingsController.WIDTH, SettingsController.HEIGHT));
        SettingsController controller = loader.getController();
        controller.setStage(dialog);

        if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa")) {
            root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }

        dialog.setTitle(bundle.getString("settings"));
        dialog.getIcons().add(new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);
        dialog.sizeToScene();
        dialog.showAndWait();

        // The start scene is rebuilt so a language changed in settings takes effect; the stored
        // value picks which language loads.
        try {
            String lang = Main.preferences.get(Constants.LANGUAGE_KEY, "fa");
            if (lang.equals("fa")) {
                loadScene(Language.FARSI);
            } else if (lang.equals("en")) {
                loadScene(Language.ENGLISH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dark-theme hint follows the reload unless the user ticked its don't-show-again box,
        // whose state is saved under the same preference key.
        if (controller.isDarkThemeSelected() && !Main.preferences.getBoolean(Constants.DONT_SHOW_DARK_THEME_DIALOG_KEY, false)) {
            new AlertDialog(AlertKind.INFO_ONCE).withHeader(AppUtils.getBundle().getString("color_adaptation")).withColorsHint().withCheckBox(AppUtils.getBundle().getString("dont_show_again"), Constants.DONT_SHOW_DARK_THEME_DIALOG_KEY).showAndWait();
        }
    }

    @FXML
    private void onAction_minimize() {
        getStage().setIconified(true);
    }

    @FXML
    private void onAction_close() {
        // Ends the whole JavaFX application, not just this window.
        Platform.exit();
    }

    /**
     * Same editor setup as onAction_openFile, but calls createCollection on the editor, and
     * records the path as the last opened file only when it is non-empty.
     */
    private void openCollection(String collectionPath) {
        final ResourceBundle bundle = AppUtils.getBundle();
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"), bundle);
        Parent root = null;
        try {
            root = loader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ResizableWindowFrame frame = new ResizableWindowFrame(getStage(), root);
        getStage().setScene(new Scene(frame, 1000, 600));
        getStage().setWidth(1000);
        getStage().setHeight(600);
        getStage().centerOnScreen();

        if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa")) {
            root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        }

        final CardEditorController controller = loader.getController();
        controller.initStage(getStage());
        if (collectionPath != null && !collectionPath.isEmpty()) {
            controller.createCollection(collectionPath);
            Main.preferences.put(Constants.LAST_OPENED_FILE_PATH_KEY, collectionPath);
        }
        frame.setTopBarTarget(controller);
    }

    /**
     * Shows the create pane at once with no slide, leaving the translate positions as they are.
     */
    public void showCreatePane() {
        paneCreate.setVisible(true);
        paneMain.setVisible(false);
    }

    /**
     * No parameters or post-load work are needed when this controller reloads its scene.
     */
    @Override
    protected void configureHost(ParamBag paramBag) {
    }

    @Override
    protected void onLoaded(BaseController controller, LanguageOption languageOption,
                            ResourceBundle resourceBundle, ParamBag paramBag) {

    }

    @Override
    protected void onSceneLoaded(Parent root) {

    }

    @Override
    protected ResourceBundle createBundle(Locale locale) {
        // Lookup of the "strings" base name goes through the app's BundleControl.
        ResourceBundle.Control control = new BundleControl();
        return ResourceBundle.getBundle("strings", locale, control);
    }

    @Override
    protected URL getFxmlUrl() {
        // Reloading always targets the intro layout, so loadScene rebuilds this start view.
        return getClass().getResource("/fxml/intro.fxml");
    }

}
