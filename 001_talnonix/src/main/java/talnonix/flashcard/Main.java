/*
 * Starts the JavaFX flashcard app and picks a collection file to open, first from the command-line
 * argument and then from the last-opened path stored in user preferences. If neither gives a path,
 * it shows the intro screen; otherwise it shows the card editor with that file open. Once the
 * window is up, it creates the temp directory and starts a background update check when the stored
 * check day is seven or more days back. On each launch, while the registered flag in preferences
 * is false, it also posts registration data from a background thread.
 */
package talnonix.flashcard;

import app.AppUtils;
import app.Constants;
import app.NetworkAddress;
import app.UpdateManager;
import talnonix.flashcard.view.ResizableWindowFrame;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import jodd.http.HttpException;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import org.json.JSONObject;

public class Main extends Application {

    /**
     * Public and static, so it is reachable through the class; it stays null until start assigns
     * it, so any read before start throws.
     */
    public static Preferences preferences;
    
    @Override
    public void start(Stage primaryStage) throws Exception{

        // The node is keyed by the runtime class name, so every preference key used here lives
        // under that one node.
        preferences = Preferences.userRoot().node(getClass().getName());
        
        ResourceBundle bundle = AppUtils.getBundle();
        String pathToLoad = "";
        List<String> args = getParameters().getRaw();
        // A first argument counts only if it names an existing regular file. Otherwise the stored
        // last-opened path is tried, and that stored path is used without the isFile check.
        if (!args.isEmpty() && new File(args.get(0)).isFile()) {
            pathToLoad = args.get(0);
        }
        if (pathToLoad.isEmpty()) {
            pathToLoad = preferences.get(Constants.LAST_OPENED_FILE_PATH_KEY, "");
        }
        // With no path from either source, the intro screen is shown undecorated at 600x470 and
        // its controller gets the stage; otherwise the editor opens the file.
        if (pathToLoad.isEmpty()) {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/intro.fxml"),
                    bundle);
            Parent root = loader.load();

            // Right-to-left layout applies when the language preference is "fa" and also when it
            // was never set, because "fa" is the default value.
            if (preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa")) {
                root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            }
            primaryStage.setTitle(AppUtils.getBundle().getString("talnonix_flashcard"));
            primaryStage.getIcons().add(new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
            primaryStage.initStyle(StageStyle.UNDECORATED);
            primaryStage.setScene(new Scene(root, 600, 470));
            primaryStage.show();

            StartController controller = loader.getController();
            controller.setStage(primaryStage);

        } else {
            // The editor root is wrapped in ResizableWindowFrame inside a 1000x600 scene. The
            // controller gets the stage before openCollectionFile runs, and the frame's top bar is
            // pointed at the controller last.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"),
                    bundle);
            Parent root = loader.load();
            ResizableWindowFrame windowFrame = new ResizableWindowFrame(primaryStage, root);
            primaryStage.setScene(new Scene(windowFrame, 1000, 600));
            primaryStage.setTitle(AppUtils.getBundle().getString("talnonix_flashcard"));
            primaryStage.getIcons().add(new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
            primaryStage.show();
            if (preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa")) {
                root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            }

            CardEditorController controller = loader.getController();
            controller.initStage(primaryStage);
            controller.openCollectionFile(pathToLoad);
            windowFrame.setTopBarTarget(controller);
        }

        // Creates the temp directory and any missing parent directories; the boolean result is
        // ignored, so an existing directory is not an error.
        new File(Constants.TEMP_DIR).mkdirs();
        if (shouldCheckForUpdate()) {
            UpdateManager updateManager = new UpdateManager();
            updateManager.checkUpdatesInBackground();
        }
        
        registerIfNeeded();
    }

    /**
     * Compares day-of-year numbers: a lastCheck of 100 and a today of 107 give 7, so it returns
     * true. A today of 3 after a lastCheck of 360 means the year rolled over, so it also returns
     * true. With no stored day, the default 0 makes days 1 to 6 return false. This method only
     * reads the stored day.
     */
    private boolean shouldCheckForUpdate() {
        int lastCheck = preferences.getInt(Constants.LAST_UPDATE_CHECK_KEY, 0);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        //We'll check for updates once a week
        return today - lastCheck >= 7 || today < lastCheck;
    }
    
    /**
     * The Task runs on a new plain Thread, so call() and the preference write both happen off the
     * JavaFX thread.
     */
    private void registerIfNeeded() {
        if (!preferences.getBoolean(Constants.IS_REGISTERED_KEY, false)) {
            Task<Void> registerTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    try {
                        HttpResponse response = HttpRequest.post("https://flashcard-service.example/api/user/registerd")
                                .form("ma", NetworkAddress.getLocalMacAddress())
                                .form("user", System.getProperty("user.name"))
                                .send();
                        // The flag is set only on HTTP 200 with errorCode -1. Any other reply, or
                        // a caught HttpException, leaves the flag false, so the next launch tries
                        // again.
                        if (response != null && response.statusCode() == 200) {
                            JSONObject responseObject = new JSONObject(response.body());
                            if (responseObject.getInt("errorCode") == -1) {
                                preferences.putBoolean(Constants.IS_REGISTERED_KEY, true);
                            }
                        }
                    } catch (HttpException e) {
                    }
                    return null;
                }
            };
            new Thread(registerTask).start();
        }
    }
    
    public static void main(String[] args) {
        launch(args);
    }
}
