/*
 * Drives the editor from launch to its first screen. With no argument it shows the intro. A
 * collection path, or the file remembered from the last start, gives the card table. A file that
 * is not a collection raises an error dialog and then falls back to the intro. Each test builds
 * its files in AppTest's temporary folder, starts Main through start or startAsync, and reads the
 * scene as a user would, through lookups, clicks and the file chooser.
 */
package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.geometry.NodeOrientation;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

import app.AppUtils;
import app.FlashcardDatabase;
import talnonix.flashcard.model.Card;

class StartTest extends AppTest {

    @Test
    void withoutFileTheIntroShowsInFarsiRightToLeft() throws Exception {
        // freshSettings cleared the preferences, so this sees the intro as a first run does: the
        // new-collection button reads in Farsi and the whole root is laid out right to left.
        start();

        assertTrue(isShown("#btnNewCollection"));
        assertEquals("مجموعهٔ جدید", lookup("#btnNewCollection").queryButton().getText());
        assertEquals(NodeOrientation.RIGHT_TO_LEFT, stage.getScene().getRoot().getNodeOrientation());
    }

    @Test
    void collectionArgumentAndThenLastOpenedFileGiveTheEditor() throws Exception {
        // Two front/back pairs give two cards, which collection() numbers 1 and 2.
        String path = collection("verbs", "go", "went", "see", "saw");

        start(path);
        TableView<Card> table = lookup("#tableViewCards").queryTableView();
        assertEquals(2, table.getItems().size());
        assertTrue(lookup("#labelTitle").queryAs(Label.class).getText().startsWith("verbs.litf - "));

        // closeWindows only cleans up the stages, and freshSettings runs once per test, so the
        // argument-less second start can only find these two cards through the file the first
        // start stored in Main.preferences.
        closeWindows();
        start();
        assertEquals(2, lookup("#tableViewCards").queryTableView().getItems().size());
    }

    @Test
    void createCollectionFromTheIntro() throws Exception {
        start();
        clickOn("#btnNewCollection");
        // Pressing create with the form still empty tests the validation before any file can be
        // written.
        clickOn("#btnCreate");
        // an empty name is marked red and nothing is created
        assertTrue(lookup("#inputCollectionName").query().getStyle().contains("#ff3d4c"));
        assertFalse(isShown("#tableViewCards"));

        clickOn("#inputCollectionName").write("Animals");
        // The location is set on the field directly rather than typed, inside interact so the
        // change runs on the FX thread.
        interact(() -> lookup("#inputLocation").queryAs(TextField.class).setText(dir.toString()));
        clickOn("#inputCreatorName").write("Sara");
        clickOn("#btnCreate");

        assertTrue(isShown("#tableViewCards"));
        // Reopens the file the form should have made, named after the collection with the .litf
        // extension, to confirm it is a valid collection holding the typed name and creator.
        FlashcardDatabase created = new FlashcardDatabase(dir.resolve("Animals.litf").toString());
        assertTrue(created.isValidCollection());
        assertEquals("Animals", created.getCollectionName());
        assertEquals("Sara", created.getCreatorName());
        created.close();
    }

    @Test
    void aFileThatIsNotACollectionGivesAnErrorAndTheIntro() throws Exception {
        String path = dir.resolve("notes.litf").toString();
        // The file has a .litf name, so only its content shows it is not a collection.
        Files.writeString(dir.resolve("notes.litf"), "just some notes, not a database");

        // The start blocks on the error dialog, so it runs asynchronously; the future completes
        // only after OK is pressed, and get bounds that wait to ten seconds.
        var started = startAsync(path);
        DialogPane error = dialog();
        assertEquals(AppUtils.getBundle().getString("invalid_file"), error.getHeaderText());
        press(error, ButtonType.OK);
        started.get(10, TimeUnit.SECONDS);

        assertTrue(isShown("#btnNewCollection"));
    }

    @Test
    void openCollectionsThroughTheFileChooserFromIntroAndTopBarSavingTheOneLeft() throws Exception {
        String verbs = collection("verbs", "go", "went");
        String nouns = collection("nouns", "cat", "gato", "dog", "perro");
        // Aging the modify date lets the last assertion tell a save made today from the date the
        // file was created with.
        ageModifyDate(verbs);
        start();

        // fire does not wait, which leaves the test thread free to answer the native chooser
        // through choose.
        fire("#btnOpenCollection");
        choose(AppUtils.getBundle().getString("open_collection"), Path.of(verbs));
        assertEquals(1, lookup("#tableViewCards").queryTableView().getItems().size());
        // Clicking the cell text selects the only card so it can be deleted, leaving verbs edited.
        clickOn("go");
        clickOn("#btnDeleteSelectedCard");

        // opening another file saves the edited one, with today's modify date
        fire("#btnOpenFile");
        choose(AppUtils.getBundle().getString("open_collection"), Path.of(nouns));
        assertEquals(2, lookup("#tableViewCards").queryTableView().getItems().size());
        // The second file becomes the remembered last file, and verbs, left with its card deleted,
        // carries today's date in the form todaysDate builds.
        assertEquals(nouns, Main.preferences.get("LAST_OPENED_FILE_PATH", ""));
        assertEquals(todaysDate(), modifyDate(verbs));
    }
}
