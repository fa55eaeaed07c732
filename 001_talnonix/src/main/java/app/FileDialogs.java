/*
 * Shows JavaFX choosers, with no owner window, for picking a directory or a collection file to
 * save. Each chooser starts at the given path when that path is usable. Otherwise it starts at the
 * last saved directory from Main.preferences, falling back to HOME_DIR when that is no longer a
 * directory. The save chooser proposes a free default deck name. When the chosen file exists, it
 * asks whether to overwrite it, pick another file or cancel. Dialog texts come from
 * AppUtils.getBundle(), and a null result means nothing was chosen.
 */
package app;

import java.io.File;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import talnonix.flashcard.Main;

public class FileDialogs {

    public static File chooseDirectory(String initialPath) {
        ResourceBundle systemBundle = AppUtils.getBundle();
        DirectoryChooser directoryChooser
                = new DirectoryChooser();
        directoryChooser.setTitle(systemBundle.getString("choose_directory"));
        // A null path, or one that is not an existing directory, falls through to the stored
        // directory.
        if (initialPath != null && new File(initialPath).isDirectory()) {
            directoryChooser.setInitialDirectory(new File(initialPath));
        } else {
            String lastDir = Main.preferences.get(Constants.LAST_SAVED_DIR_KEY, Constants.HOME_DIR);
            if (!new File(lastDir).isDirectory()) {
                lastDir = Constants.HOME_DIR;
            }
            directoryChooser.setInitialDirectory(new File(lastDir));
        }
        // Returns null when the user cancels the chooser.
        return directoryChooser.showDialog(null);
    }

    public static File chooseSaveFile(String initialPath) {
        ResourceBundle systemBundle = AppUtils.getBundle();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(systemBundle.getString("choose_directory"));
        if (initialPath != null && !initialPath.isEmpty()) {
            // A bare file name has no parent, so the initial directory is then null and the
            // chooser keeps its default.
            fileChooser.setInitialDirectory(new File(initialPath).getParentFile());
            fileChooser.setInitialFileName(new File(initialPath).getName());
        } else {
            String lastDir = Main.preferences.get(Constants.LAST_SAVED_DIR_KEY, Constants.HOME_DIR);
            if (!new File(lastDir).isDirectory()) {
                lastDir = Constants.HOME_DIR;
            }
            String saveFileName = Constants.DEFAULT_DECK_NAME;
            int enumerationNumber = 1;
            File file = new File(lastDir + File.separator + saveFileName + "." + Constants.COLLECTION_EXTENSION);
            // pick the first free name: "Flash Cards", "Flash Cards (2)", ...
            while (file.exists()) {
                enumerationNumber++;
                saveFileName = Constants.DEFAULT_DECK_NAME + " (" + enumerationNumber + ")";
                file = new File(lastDir + File.separator + saveFileName + "." + Constants.COLLECTION_EXTENSION);
            }
            fileChooser.setInitialDirectory(new File(lastDir));
            fileChooser.setInitialFileName(saveFileName);
        }
        FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter("Cardvale Flashcards (*." + Constants.COLLECTION_EXTENSION + ")", "*." + Constants.COLLECTION_EXTENSION);
        fileChooser.getExtensionFilters().add(extensionFilter);
        File file = fileChooser.showSaveDialog(null);
        if (file != null) {
            // Closing the alert counts as Cancel, since that button carries CANCEL_CLOSE data.
            if (file.exists()) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("");
                alert.setHeaderText(systemBundle.getString("selected_file_exists"));
                alert.setContentText(systemBundle.getString("file_oversave_message"));
                ButtonType buttonTypeSave = new ButtonType(systemBundle.getString("save"));
                ButtonType buttonTypeChange = new ButtonType(systemBundle.getString("change_file"));
                ButtonType buttonTypeCancel = new ButtonType(systemBundle.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
                alert.getButtonTypes().setAll(buttonTypeSave, buttonTypeChange, buttonTypeCancel);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == buttonTypeSave) {
                    return file;
                } else if (result.get() == buttonTypeChange) {
                    // Change file reopens the chooser with an empty path, so the default-name
                    // branch runs again and the new choice is checked once more.
                    return chooseSaveFile("");
                } else {
                    return null;
                }
            } else {
                return file;
            }
        }
        return null;
    }
}
