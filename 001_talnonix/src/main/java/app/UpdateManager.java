/*
 * Drives the update flow: the two tasks call fetchVersions off the JavaFX thread, then call
 * showUpdateDialog and beginDownload on it. beginDownload creates the progress dialog and fills
 * the progress, statusLabel and dialog fields that the asynchronous download callback updates
 * later. It also reads updateSize, which the tasks must set first. The download is written to the
 * update directory, unzipped and moved into the user directory, and then a separate updater jar is
 * launched before the application exits.
 */
package app;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import jodd.http.HttpException;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import talnonix.flashcard.Main;
import talnonix.flashcard.view.AlertDialog;
import talnonix.flashcard.view.AlertKind;
import talnonix.flashcard.view.CircularProgressIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {

    /**
     * Set by beginDownload and used from the download callback; these stay null until a download
     * starts.
     */
    private CircularProgressIndicator progress;
    private Label statusLabel;
    private AlertDialog dialog;
    /**
     * Byte count of the offered update, written by the lookup tasks before they call
     * beginDownload.
     */
    long updateSize;

    public void checkUpdates(Label label) {
        UpdateLookupTask updateLookupTask = new UpdateLookupTask(this, label);
        // Each call starts a new plain thread; the task makes its network request there and hands
        // UI work back through Platform.runLater.
        new Thread(updateLookupTask).start();
    }

    public void checkUpdatesInBackground() {
        StartupUpdateTask startupUpdateTask = new StartupUpdateTask(this);
        new Thread(startupUpdateTask).start();
    }

    final JSONArray fetchVersions() {
        String baseUrl="https://updates.example/api/flashcard/versions/";
        String endpoint="100/";
        String language=Main.preferences.get(Constants.LANGUAGE_KEY, "fa");
        // The stored language, "fa" when unset, becomes the last path segment of the request.
        String url = baseUrl+endpoint+language;

        HttpRequest httpRequest = HttpRequest.get(url);
        HttpResponse response;
        try {
            response = httpRequest.send();
        } catch (HttpException e) {
            // Offline or the server unreachable: answered like a failed lookup.
            return null;
        }

        // Only a 200 response is parsed; any other status yields null, the same as a connection
        // failure. A body that isn't a JSON array makes the JSONArray constructor throw, which
        // fails the calling task.
        if (response != null && response.statusCode() == 200) {
            return new JSONArray(response.body());
        }
        return null;
    }

    Optional<ButtonType> showUpdateDialog(JSONArray response) {
        ResourceBundle bundle = AppUtils.getBundle();
        VBox changelogContainer = new VBox();
        // Walks the array from its last entry to its first, so the entry offered for download
        // heads the changelog. Each entry needs versionName, releaseDate and changeLog.
        for (int i=response.length()-1; i>=0; i--) {
            JSONObject version = response.getJSONObject(i);
            Label versionInfo = new Label(bundle.getString("version")+" "+version.getString("versionName"));

            Label releaseMessage = new Label(bundle.getString("release_date")+": "+PersianCalendar.formatPersianDate(version.getString("releaseDate")));

            HBox versionInfoContainer = new HBox(versionInfo, releaseMessage);
            // Letting the version label grow pushes the release date to the right edge of the row.
            HBox.setHgrow(versionInfo, Priority.ALWAYS);
            versionInfo.setMaxWidth(Double.MAX_VALUE);
            versionInfo.setStyle("-fx-font-weight: bold");
            versionInfoContainer.setPadding(new Insets(5, 10, 5, 10));
            if(AppUtils.getTheme().equals("light")) {
                versionInfoContainer.setStyle("-fx-background-color: #e6e6e6");
            } else {
                versionInfoContainer.setStyle("-fx-background-color: #2d3641");
            }

            Label changelog = new Label(version.getString("changeLog"));
            changelog.setMaxWidth(600);
            changelog.setWrapText(true);
            VBox.setMargin(changelog, new Insets(0, 20, 10, 20));

            changelogContainer.getChildren().addAll(versionInfoContainer, changelog);
        }

        int updateIndex = response.length()-1;
        // The OK button shows the last entry's updateSize as formatted by ByteSizeFormatter.
        long size = response.getJSONObject(updateIndex).getLong("updateSize");
        String strSize = ByteSizeFormatter.format(size);

        return new AlertDialog(AlertKind.CONFIRMATION)
                .withHeader(bundle.getString("new_update"))
                .withUpdateContent(changelogContainer)
                .withOkText(bundle.getString("update")+" ("+strSize+")")
                .showAndWaitResult();
    }

    void beginDownload(String url) {
        progress = new CircularProgressIndicator();
        // MessageFormat puts the formatted updateSize into the message's first argument slot, so
        // updateSize must already be set.
        String statusMessage = MessageFormat.format(AppUtils.getBundle().getString("downloading_updates_message"), ByteSizeFormatter.format(updateSize));
        statusLabel = new Label(statusMessage);
        dialog = new AlertDialog(AlertKind.INFORMATION)
                .withHeader(AppUtils.getBundle().getString("downloading_updates"))
                .withProgress(progress, statusLabel);
        // show() returns at once, so the download starts while the dialog stays open; the callback
        // later hides the spinner and calls enableOk.
        dialog.show();
        downloadAndInstall(url);
    }

    private void downloadAndInstall(String url) {
        // thenAcceptAsync runs the handler on a pool thread, not the JavaFX thread, so every
        // change to the dialog below goes through Platform.runLater.
        HttpRequest.get(url).sendAsync().thenAcceptAsync(response -> {
            int code = response.statusCode();

            if(code==200) {
                // The whole body is held in memory, then copied to update.zip in 4096-byte chunks.
                byte[] bytes = response.bodyBytes();
                String updateFile = Constants.UPDATE_DIR + File.separator + "update.zip";
                File updateDir = null;
                try {
                    InputStream in = new ByteArrayInputStream(bytes);
                    updateDir = new File(Constants.UPDATE_DIR);
                    // mkdir creates only the last directory level and its result is not checked;
                    // if it fails, the FileOutputStream throws an IOException.
                    updateDir.mkdir();
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(updateFile)))) {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        out.flush();
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing to unpack: the dialog shows the error and can be closed.
                    Platform.runLater(() -> {
                        statusLabel.setText("Download Error");
                        progress.setVisible(false);
                        dialog.enableOk();
                    });
                    // Returning here skips the shared finishing block at the end, which is why
                    // this catch hides the progress and enables OK itself.
                    return;
                }

                try {
                    Platform.runLater(() -> statusLabel.setText(AppUtils.getBundle().getString("extracting_updates_message")));
                    // Unpacks into the same directory, deletes the zip, then moves each extracted
                    // entry into USER_DIR. updateDir.delete() removes the directory only once it
                    // is empty.
                    FileHelper.unzip(updateFile, Constants.UPDATE_DIR);
                    new File(updateFile).delete();
                    if (updateDir.isDirectory()) {
                        File[] files = updateDir.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                FileHelper.moveTo(f, Constants.USER_DIR);
                            }
                        }
                    }
                    updateDir.delete();

                    // The updater jar is started as its own process, relative to the working
                    // directory, and the application exits once that process has been started.
                    String[] commands = {"java", "-jar", "lf-updater.jar"};
                    try {
                        Runtime.getRuntime().exec(commands);
                        Platform.exit();
                    }catch(Exception e){
                        e.printStackTrace();
                        Platform.runLater(() -> statusLabel.setText("Updater Error"));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Platform.runLater(() -> statusLabel.setText("Extract Error"));
                }

            } else {
                // A failed download shows its status code, for example "Error: 404".
                Platform.runLater(() -> statusLabel.setText("Error: "+code));
            }
            // Every path that does not return early ends here: the spinner is hidden and OK is
            // enabled so the dialog can be closed.
            Platform.runLater(() -> {
                progress.setVisible(false);
                dialog.enableOk();
            });
        });
    }


}
