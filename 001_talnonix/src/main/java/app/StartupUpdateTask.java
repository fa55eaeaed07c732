/*
 * Background update check run at launch. It fetches the version list and, when the fetch succeeds,
 * stores today's day of year under the last-check preference key. A failed fetch or an empty list
 * ends silently. Otherwise the prompt and any download run on the JavaFX thread through
 * Platform.runLater, because showUpdateDialog builds controls and waits for the user.
 */
package app;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.ButtonType;

import talnonix.flashcard.Main;
import talnonix.flashcard.view.AlertDialog;
import talnonix.flashcard.view.AlertKind;

import org.json.JSONArray;

class StartupUpdateTask extends Task<Void> {
    final UpdateManager owner;

    StartupUpdateTask(UpdateManager owner) {
        this.owner = owner;
    }

    @Override
    protected Void call() throws Exception {
        return checkAndPrompt();
    }

    protected Void checkAndPrompt() throws Exception {
        JSONArray response = owner.fetchVersions();

        if (response != null) {
            Main.preferences.putInt(Constants.LAST_UPDATE_CHECK_KEY, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));

            if (response.length() > 0) {
                Platform.runLater(() -> {
                    Optional<ButtonType> result = owner.showUpdateDialog(response);

                    if (result.get() == ButtonType.OK) {
                        // The update's files are moved into Constants.USER_DIR, so when that
                        // directory isn't writable the user is told to run with admin rights and
                        // nothing is downloaded.
                        if(!new File(Constants.USER_DIR).canWrite() || !Files.isWritable(new File(Constants.USER_DIR).toPath())) {
                            new AlertDialog(AlertKind.INFORMATION)
                                    .withHeader(AppUtils.getBundle().getString("admin_permission_req"))
                                    .withContent(AppUtils.getBundle().getString("run_as_admin_message"))
                                    .showAndWait();
                            return;
                        }
                        // The last array entry is the one offered, the same entry whose size
                        // showUpdateDialog put on its button. updateSize is set before
                        // beginDownload, which reads it for its status message; a versionID of 42
                        // would give update_42.zip.
                        int updateIndex = response.length()-1;
                        owner.updateSize = response.getJSONObject(updateIndex).getLong("updateSize");
                        int versionID = response.getJSONObject(updateIndex).getInt("versionID");
                        String fileName = String.format("update_%d.zip", versionID);
                        String url = "https://updates.example/flashcard/update/" + fileName;
                        owner.beginDownload(url);
                    }
                });
            }
        }

        return null;
    }
}
