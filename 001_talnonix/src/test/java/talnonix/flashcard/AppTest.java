package talnonix.flashcard;

import java.net.Socket;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import app.AppUtils;
import app.FlashcardDatabase;
import app.PersianCalendar;
import talnonix.flashcard.model.Card;

/**
 * Starts the editor as its launcher does, on a fresh stage with fresh settings, and reads
 * collections and dialogs the way a user sees them.
 */
abstract class AppTest extends FxRobot {

    @TempDir
    Path dir;

    Stage stage;

    /** The stand-in's state; the tests run in target/run. */
    static final Path STATE = Path.of("..", "stand-in");
    private static Process standIn;

    static void startStandIn() throws Exception {
        if (standIn != null && standIn.isAlive())
            return;
        standIn = new ProcessBuilder("bash", "../../../stubs/server.sh", STATE.toString(), "443").inheritIO().start();
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, () -> {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @BeforeAll
    static void toolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    /** A language chosen in the settings becomes the JVM's default locale; each test starts from the machine's. */
    private static final Locale MACHINE_LOCALE = Locale.getDefault();

    @BeforeEach
    void freshSettings() throws Exception {
        Locale.setDefault(MACHINE_LOCALE);
        Preferences preferences = Preferences.userRoot().node(Main.class.getName());
        preferences.clear();
        // no start-up traffic: registered, and updates checked today
        preferences.putBoolean("IS_REGISTERED", true);
        preferences.putInt("LAST_UPDATE_CHECK", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        Main.preferences = preferences;
    }

    /** Set by a test whose program ends, taking the FX thread with it. */
    boolean exited = false;

    @AfterEach
    void closeWindows() throws Exception {
        if (!exited)
            FxToolkit.cleanupStages();
    }

    /** Waits until the program has ended the FX thread, as it does when it quits. */
    void awaitExit() throws Exception {
        exited = true;
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("JavaFX Application Thread")));
    }

    /** Starts Main with the arguments, as `java -jar talnonix-flashcard.jar args` does. */
    Stage start(String... args) throws Exception {
        stage = FxToolkit.registerStage(Stage::new);
        FxToolkit.setupApplication(Main.class, args);
        return stage;
    }

    /** Starts Main where the start waits on a dialog. */
    CompletableFuture<Void> startAsync(String... args) throws Exception {
        stage = FxToolkit.registerStage(Stage::new);
        return CompletableFuture.runAsync(() -> {
            try {
                FxToolkit.setupApplication(Main.class, args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A collection file holding cards whose fronts and backs are given in pairs. */
    String collection(String name, String... sides) throws Exception {
        String path = dir.resolve(name + ".litf").toString();
        FlashcardDatabase.createCollection(path, name, "Tester");
        FlashcardDatabase database = new FlashcardDatabase(path);
        for (int i = 0; i < sides.length; i += 2)
            database.insertCard(new Card(i / 2 + 1, sides[i], sides[i + 1], "", "", "", ""));
        database.close();
        return path;
    }

    ObservableList<Card> cardsIn(String path) {
        ObservableList<Card> cards = FXCollections.observableArrayList();
        FlashcardDatabase database = new FlashcardDatabase(path);
        database.loadCards(cards);
        database.close();
        return cards;
    }

    /** Dates the collection's last change back to a day long past. */
    void ageModifyDate(String path) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path);
             PreparedStatement update = connection.prepareStatement("UPDATE info SET modify_date = ?")) {
            update.setString(1, "2000-1");
            update.executeUpdate();
        }
    }

    String modifyDate(String path) {
        FlashcardDatabase database = new FlashcardDatabase(path);
        String date = database.getDates()[1];
        database.close();
        return date;
    }

    /** Today, as the editor writes a modify date. */
    static String todaysDate() {
        int[] today = PersianCalendar.getTodayYearAndDay();
        return today[0] + "-" + today[1];
    }

    /** The strings of the language the program shows. */
    ResourceBundle bundle() {
        return AppUtils.getBundle();
    }

    /** Clicks into the card side's editor and types the text. */
    void type(String editorId, String text) {
        clickOn(lookup(editorId + " .web-view").queryAs(WebView.class)).write(text);
    }

    /** Presses the button without waiting, for a button that opens a native dialog. */
    void fire(String button) {
        Platform.runLater(() -> lookup(button).queryButton().fire());
    }

    /** Answers the open-file dialog with this title by typing the file's path into it, as a user can. */
    void choose(String title, Path file) throws Exception {
        Process xdotool = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", title,
                "windowfocus", "--sync", "%1", "sleep", "0.5", "key", "ctrl+l", "sleep", "0.5",
                "type", "--delay", "20", file.toString()).inheritIO().start();
        if (!xdotool.waitFor(30, TimeUnit.SECONDS))
            xdotool.destroy();
        sleep(500);
        new ProcessBuilder("xdotool", "key", "Return").inheritIO().start().waitFor(10, TimeUnit.SECONDS);
        sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
    }

    DialogPane dialog() throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(".myDialog").tryQuery().isPresent());
        return lookup(".myDialog").queryAs(DialogPane.class);
    }

    void press(DialogPane dialog, ButtonType button) {
        interact(() -> ((Button) dialog.lookupButton(button)).fire());
    }

    /** Whether the node is in a showing window, and it and all its parents are visible. */
    boolean isShown(String query) {
        return lookup(query).tryQuery().map(node -> {
            for (Node n = node; n != null; n = n.getParent())
                if (!n.isVisible())
                    return false;
            return node.getScene() != null && node.getScene().getWindow().isShowing();
        }).orElse(false);
    }
}
