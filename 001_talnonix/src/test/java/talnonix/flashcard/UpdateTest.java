/*
 * Tests the update check against the server that startStandIn runs. Its updates folder is emptied
 * before every test, so there is nothing newer to offer. Two tests click the version label and
 * read the resulting dialog, one of them with the server stopped. The third sets the day of the
 * last check in Main.preferences and watches whether start-up rewrites it.
 */
package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import app.AppUtils;

/** The update check against the stand-in's updates. */
class UpdateTest extends AppTest {

    /**
     * Shared with UpdateInstallTest, which publishes its zip and notes here.
     */
    static final Path UPDATES = STATE.resolve("updates");

    /**
     * startStandIn returns at once while the server is alive, so this only restarts it after a
     * test has stopped it; then every file in the folder is deleted.
     */
    @BeforeEach
    void noUpdates() throws Exception {
        startStandIn();
        Files.createDirectories(UPDATES);
        try (var files = Files.list(UPDATES)) {
            for (Path file : (Iterable<Path>) files::iterator)
                Files.delete(file);
        }
    }

    /**
     * Day of the year, the same unit freshSettings stores in LAST_UPDATE_CHECK.
     */
    private static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    @Test
    void versionLabelOfIntroAndSettingsSaysWhenNothingIsNewer() throws Exception {
        start();
        clickOn("#labelVersion");
        DialogPane latest = dialog();
        assertEquals(AppUtils.getBundle().getString("latest_version_installed"), latest.getContentText());
        press(latest, ButtonType.OK);

        clickOn("#btnSettings");
        // Narrowed to the label under #paneRoot, the settings screen just opened.
        clickOn("#paneRoot #labelVersion");
        latest = dialog();
        assertEquals(AppUtils.getBundle().getString("latest_version_installed"), latest.getContentText());
        press(latest, ButtonType.OK);
    }

    @Test
    void versionLabelSaysWhenTheServerCannotBeReached() throws Exception {
        // Stopping the server makes the check fail to connect; the next test's noUpdates starts it
        // again.
        stopStandIn();
        start();
        clickOn("#labelVersion");
        DialogPane offline = dialog();
        assertEquals(AppUtils.getBundle().getString("error_connecting_server"), offline.getContentText());
        // After the failure the label must also be left without a graphic.
        assertNull(lookup("#labelVersion").queryLabeled().getGraphic());
        press(offline, ButtonType.OK);
    }

    @Test
    void startChecksByItselfAWeekAfterTheLastCheck() throws Exception {
        Main.preferences.putInt("LAST_UPDATE_CHECK", today() - 3);
        start();
        // Three days back is too soon for a check, so after three seconds the stored day must be
        // unchanged.
        sleep(3000);
        assertEquals(today() - 3, Main.preferences.getInt("LAST_UPDATE_CHECK", 0));

        closeWindows();
        // Seven days back triggers the check, which shows as the stored day becoming today.
        Main.preferences.putInt("LAST_UPDATE_CHECK", today() - 7);
        start();
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Main.preferences.getInt("LAST_UPDATE_CHECK", 0) == today());
    }
}
