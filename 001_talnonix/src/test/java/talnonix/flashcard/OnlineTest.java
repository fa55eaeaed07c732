/*
 * Runs registration, sign-up, login, logout and publishing against the server that startStandIn
 * and stopStandIn start and stop. The tests check the messages shown, the stored preferences and
 * session, and the files the server keeps under STATE. Tests either log in directly over HTTP with
 * loggedInAs or work through the forms, then start on a generated collection. The publish checks
 * cover the form, the ten-card minimum, replacing, ownership, a cut-off upload and the 100 MB
 * limit.
 */
package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;

import jodd.http.HttpRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import app.AppUtils;
import app.ByteSizeFormatter;
import app.FlashcardDatabase;
import app.UserSession;
import talnonix.flashcard.model.Card;

/** Registration, accounts and publishing against the stand-in server of stubs/. */
class OnlineTest extends AppTest {

    private String text(String query) {
        return lookup(query).queryAs(Label.class).getText();
    }

    private void fill(String field, String value) {
        // Sets the text directly on the FX thread instead of typing, replacing whatever the field
        // held.
        interact(() -> lookup(field).queryAs(TextInputControl.class).setText(value));
    }

    private String bundle(String key) {
        // Reads from the application's own bundle, so expected messages come from the same source
        // as the shown ones.
        return AppUtils.getBundle().getString(key);
    }

    /** Signs a user up and logs them in through the stand-in's API, as the login form does. */
    private void loggedInAs(String name) {
        // The register reply is ignored; only the login reply is parsed, and its username and
        // token become the saved session.
        HttpRequest.post("https://flashcards.example/api/user/register")
                .form("username", name, "email", name + "@mail.example", "password", "secret").send();
        JSONObject login = new JSONObject(HttpRequest.post("https://flashcards.example/api/user/login")
                .form("user", name, "password", "secret", "did", "test").send().body());
        UserSession.saveLogin(login.getString("username"), login.getString("token"));
    }

    private String collectionOf(int cards) throws Exception {
        // Two sides per card, named side0, side1 and so on, in a collection named deck plus the
        // card count.
        String[] sides = new String[cards * 2];
        for (int i = 0; i < sides.length; i++)
            sides[i] = "side" + i;
        return collection("deck" + cards, sides);
    }

    /** Ten cards and an eleventh whose sound takes the given megabytes. */
    private String collectionWithSoundOf(int megabytes) throws Exception {
        String deck = collectionOf(10);
        Path big = dir.resolve("big.wav");
        // A zero-filled file of megabytes × 1024 × 1024 bytes; 90 gives 94,371,840 bytes.
        Files.write(big, new byte[megabytes * 1024 * 1024]);
        FlashcardDatabase database = new FlashcardDatabase(deck);
        // Card 11 carries that file as its front sound, after the ten generated cards.
        database.insertCard(new Card(11, "big", "sound", "", "", big.toString(), ""));
        database.close();
        return deck;
    }

    /** Opens the publish window, fills in the form and presses publish. */
    private void publishAs(String version, String description) {
        clickOn("#btnOpenPublish");
        fill("#inputVersion", version);
        fill("#inputDescription", description);
        // The selector is scoped to #publishPane to reach that pane's publish button.
        clickOn("#publishPane #btnPublish");
    }

    @Test
    void registersTheInstallationAtStartOnceTheServiceAnswers() throws Exception {
        // With the server down, the start-up registration cannot succeed, and the flag is still
        // false after three seconds.
        stopStandIn();
        Main.preferences.putBoolean("IS_REGISTERED", false);
        String deck = collectionOf(1);
        start(deck);
        sleep(3000);
        assertFalse(Main.preferences.getBoolean("IS_REGISTERED", false));

        closeWindows();
        startStandIn();
        // Once the server answers, a new start sets the flag within 20 seconds.
        start(deck);
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Main.preferences.getBoolean("IS_REGISTERED", false));
    }

    @Test
    void signUpLogInAndLogOut() throws Exception {
        startStandIn();
        start(collectionOf(10));
        clickOn("#btnOpenPublish");
        // Without a login, the publish window shows the login prompt.
        assertEquals(bundle("login_message"), text("#labelError"));

        clickOn("#btnLogin");
        clickOn("#labelSignUp");
        fill("#inputUserName", "mina");
        fill("#inputEmail", "mina@mail.example");
        fill("#inputPassword", "secret");
        fill("#inputConfirmPassword", "secret");
        clickOn("#btnSignUp");
        // A four-letter name is refused as too short.
        assertEquals("* " + bundle("username_min_characters"), text("#labelSignUpError"));

        fill("#inputUserName", "minoo");
        clickOn("#btnSignUp");
        DialogPane registered = dialog();
        assertEquals(MessageFormat.format(bundle("user_register_message"), "minoo"), registered.getContentText());
        press(registered, ButtonType.OK);

        // Signing up again with the same name and another email is refused as already registered.
        clickOn("#labelSignUp");
        fill("#inputEmail", "other@mail.example");
        clickOn("#btnSignUp");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup("#labelSignUpError").query().isVisible());
        assertEquals("* " + MessageFormat.format(bundle("user_registered_before"), "minoo"), text("#labelSignUpError"));

        clickOn("#labelLogin");
        fill("#inputLoginUserName", "minoo");
        fill("#inputLoginPassword", "wrong");
        clickOn("#btnLoginSubmit");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup("#labelLoginError").query().isVisible());
        // A wrong password shows the login error; the right one then logs in and shows the name.
        assertEquals("* " + bundle("username_pass_is_wrong"), text("#labelLoginError"));
        fill("#inputLoginPassword", "secret");
        clickOn("#btnLoginSubmit");

        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> "minoo".equals(text("#labelUsername")));
        assertTrue(UserSession.isLoggedIn());
        clickOn("#btnLogout");
        // Logging out clears the session and resets the user label.
        assertFalse(UserSession.isLoggedIn());
        assertEquals(bundle("no_user_logged_in"), text("#labelUsername"));
    }

    @Test
    void publishChecksTheFormUploadsAndReplacesOnlyForTheOwner() throws Exception {
        startStandIn();
        loggedInAs("owner");
        String small = collectionOf(9);
        start(small);
        publishAs("", "nine cards");
        // With nine cards, an empty version is reported before the card count.
        assertEquals("* " + bundle("version_empty"), text("#labelError"));
        fill("#inputVersion", "1.0");
        clickOn("#publishPane #btnPublish");
        // With a version filled in, nine cards fail the ten-card minimum.
        assertEquals("* " + MessageFormat.format(bundle("min_cards_error"), 10), text("#labelError"));

        closeWindows();
        String deck = collectionOf(10);
        start(deck);
        publishAs("1.0", "ten cards");
        DialogPane published = dialog();
        assertEquals(bundle("publish_successful"), published.getHeaderText());
        // The progress pane is still visible while the success dialog is open.
        assertTrue(lookup("#progressPane").query().isVisible());
        press(published, ButtonType.OK);
        FlashcardDatabase database = new FlashcardDatabase(deck);
        String id = database.getUniqueId();
        database.close();
        // Files.mismatch returns -1 only when the file the server keeps under the collection's
        // unique id matches the local collection byte for byte.
        assertEquals(-1, Files.mismatch(Path.of(deck), STATE.resolve(id + ".litf")));

        clickOn("#btnOpenPublish");
        // Publishing the same collection again asks whether to replace it; after OK the success
        // dialog follows.
        clickOn("#publishPane #btnPublish");
        DialogPane replace = dialog();
        assertEquals(bundle("collection_replace"), replace.getHeaderText());
        press(replace, ButtonType.OK);
        press(dialog(), ButtonType.OK);

        // Another user publishing the same collection is refused as not the owner, and the local
        // file stays in place.
        loggedInAs("stranger");
        clickOn("#btnOpenPublish");
        clickOn("#publishPane #btnPublish");
        DialogPane refused = dialog();
        assertEquals(bundle("collection_owner_message"), refused.getContentText());
        press(refused, ButtonType.OK);
        assertTrue(new File(deck).isFile());
    }

    @Test
    void anUploadCutOffShowsTheErrorAndPublishCanBePressedAgain() throws Exception {
        startStandIn();
        loggedInAs("cut");
        start(collectionWithSoundOf(90));
        publishAs("1.0", "cut off");

        // The upload is under way once the progress pane shows; stopping the server then cuts it
        // off.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup("#progressPane").query().isVisible());
        stopStandIn();
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup("#labelError").query().isVisible());
        assertTrue(text("#labelError").startsWith("* " + bundle("connection_error")), text("#labelError"));
        // The error hides the progress pane and enables the publish button again.
        assertFalse(lookup("#progressPane").query().isVisible());
        assertFalse(lookup("#publishPane #btnPublish").query().isDisabled());
    }

    @Test
    void aCollectionOver100MegabytesIsNotSent() throws Exception {
        startStandIn();
        loggedInAs("heavy");
        String deck = collectionWithSoundOf(101);
        FlashcardDatabase database = new FlashcardDatabase(deck);
        String id = database.getUniqueId();
        database.close();
        start(deck);
        publishAs("1.0", "too big");

        DialogPane limit = dialog();
        // The message names the 100 MB limit and the collection file's formatted size.
        assertEquals(MessageFormat.format(bundle("max_file_size_message"), 100,
                ByteSizeFormatter.format(new File(deck).length())), limit.getContentText());
        press(limit, ButtonType.OK);
        // Nothing is stored under the collection's id.
        assertFalse(Files.exists(STATE.resolve(id + ".litf")));
    }
}
