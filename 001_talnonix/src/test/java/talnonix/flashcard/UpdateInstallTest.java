/*
 * Publishes an update as a zip and a text file in the updates folder under the server's state. It
 * then follows the update dialog from the version label through download and unpacking to the
 * program's own exit. The zip holds one jar entry with known bytes. The test checks that exactly
 * those bytes land in the program folder and that the FX thread then ends.
 */
package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import app.AppUtils;
import app.ByteSizeFormatter;
import app.Constants;

/** Installing an update ends the program, so this test has a JVM of its own. */
class UpdateInstallTest extends AppTest {

    private static final byte[] NEW_BUILD = "a newer editor build".getBytes();

    /**
     * Writes update_<id>.zip with the single entry lf-new-app.jar, and update_<id>.txt whose first
     * line is 1.0.<id> and whose second is the notes; for id 101 that first line is 1.0.101.
     */
    private Path publishUpdate(int id) throws Exception {
        Files.createDirectories(UpdateTest.UPDATES);
        Path zip = UpdateTest.UPDATES.resolve("update_" + id + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lf-new-app.jar"));
            out.write(NEW_BUILD);
        }
        Files.writeString(UpdateTest.UPDATES.resolve("update_" + id + ".txt"), "1.0." + id + "\nFaster search.");
        return zip;
    }

    @Test
    void updateDialogDownloadsUnpacksIntoTheProgramFolderAndQuits() throws Exception {
        startStandIn();
        Path zip = publishUpdate(101);
        Path installed = Path.of(Constants.USER_DIR, "lf-new-app.jar");
        // Removing any earlier copy means the waits below can only succeed on a file written
        // during this run.
        Files.deleteIfExists(installed);
        start();
        clickOn("#labelVersion");
        DialogPane update = dialog();
        assertEquals(AppUtils.getBundle().getString("new_update"), update.getHeaderText());
        String ok = ((Button) update.lookupButton(ButtonType.OK)).getText();
        // The OK button's label must end with the zip's size in brackets, rendered by
        // ByteSizeFormatter from the byte count on disk.
        assertTrue(ok.endsWith("(" + ByteSizeFormatter.format(Files.size(zip)) + ")"), ok);

        // not waiting on the FX thread, which ends with the program
        Platform.runLater(() -> ((Button) update.lookupButton(ButtonType.OK)).fire());
        // The file can exist before its copy finishes, so the second wait also requires the full
        // length before the bytes are read back.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Files.exists(installed));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.size(installed) == NEW_BUILD.length);
        assertArrayEquals(NEW_BUILD, Files.readAllBytes(installed));
        // the program quits once it has started the updater
        awaitExit();
    }

}
