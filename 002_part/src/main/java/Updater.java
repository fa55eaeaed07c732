import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Files;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The updater application for LF application which updates after the LF application exits.
 */
public class Updater extends Application {

    private static final String APP_JAR_NAME = "talnonix-flashcard.jar";
    private static final String UPDATE_JAR = "lf-new-app.jar";
    private static final String TEMP_JAR = "appTemp.jar";

    @Override
    public void start(Stage primaryStage) throws Exception {
        Label labelTitle = new Label("Update Failed!");
        Label labelStatus = new Label("Updating ...");
        Label labelContact = new Label("support@mail.example");
        VBox root = new VBox(labelTitle, labelStatus, labelContact);

        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(15, 10, 20, 10));
        VBox.setVgrow(labelStatus, Priority.ALWAYS);
        // Hidden until an error is shown.
        labelTitle.setVisible(false);
        labelStatus.setMaxHeight(Double.MAX_VALUE);
        labelTitle.setStyle("-fx-font-size: 18; -fx-text-fill: #242c33;");
        labelContact.setStyle("-fx-font-size: 18; -fx-text-fill: #242c33;");
        labelStatus.setStyle("-fx-font-size: 32; -fx-font-weight: bold; -fx-text-fill: #242c33;");

        primaryStage.setTitle("Talnonix Flashcard Updater");
        primaryStage.setScene(new Scene(root, 500, 300));
        primaryStage.setResizable(false);
        primaryStage.show();

        //Sleeps for 1 second before swapping the jars
        Task<Void> sleeper = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    // Gives the exiting LF application a second before the jars are touched.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    labelTitle.setVisible(true);
                    labelStatus.setText("Error Code: 5");
                    e.printStackTrace();
                }
                return null;
            }
        };

        sleeper.setOnSucceeded((WorkerStateEvent event) -> {
            int errorCode = 0;
            String updaterPath = "";
            try {
                // The jars are looked up in the directory holding this updater.
                updaterPath = Updater.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            } catch (URISyntaxException e) {
                errorCode += 60;
                labelTitle.setVisible(true);
                labelStatus.setText("Error Code: " + errorCode);
                e.printStackTrace();
            }
            String appDir = new File(updaterPath).getParent() + File.separator;
            File appJar = new File(appDir + APP_JAR_NAME);
            File updateJar = new File(appDir + UPDATE_JAR);
            File tempJar = new File(appDir + TEMP_JAR);

            // Move the old jar aside first so the new jar can take its name; if the second rename
            // fails, the old jar takes its name back.
            if(appJar.renameTo(tempJar)) {
                if(updateJar.renameTo(appJar)) {
                    tempJar.delete();
                    // The jar name is resolved against the working directory of the new process,
                    // which is the directory holding the jars.
                    String[] run = new String[]{"java", "-jar", APP_JAR_NAME};
                    try {
                        Runtime.getRuntime().exec(run, null, appJar.getParentFile());
                        // The window closes only on success; otherwise it stays open to show the code.
                        Platform.exit();
                    } catch (Exception e) {
                        // 400 means the new jar is in place but could not be started.
                        errorCode += 400;
                        e.printStackTrace();
                    }
                } else {
                    // 300 means the new jar could not take the old jar's name; the old jar is
                    // restored.
                    errorCode += 300;
                    tempJar.renameTo(appJar);
                }
            } else {
                // Error codes add up: 100 if the old jar could not be moved, plus 2 if it is
                // missing, 10 if canWrite fails and 30 if Files.isWritable fails. For example, 140
                // means it exists but both checks report it unwritable.
                errorCode += 100;
                if(!appJar.exists()) {
                    errorCode += 2;
                } else {
                    errorCode += appJar.canWrite() ? 0 : 10;
                    errorCode += Files.isWritable(appJar.toPath()) ? 0 : 30;
                }
            }
            //pops up the error message with error code
            labelTitle.setVisible(true);
            labelStatus.setText("Error Code: " + errorCode);
        });

        new Thread(sleeper).start();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
