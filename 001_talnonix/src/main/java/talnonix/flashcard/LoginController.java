/*
 * Drives a window with a login pane and a sign-up pane in the same spot; clicking the labels
 * slides one out and the other in over 200 ms. Sign-up input is checked locally, in order, before
 * a form POST is sent, while login sends its fields plus the local MAC address. Both requests run
 * through HttpTask, and each listener parses the JSON reply, where an errorCode of -1 means
 * success. A successful sign-up shows a confirmation and slides back to login; a successful login
 * stores the session and closes the window.
 */
package talnonix.flashcard;

import app.Constants;
import app.HttpTask;
import app.NetworkAddress;
import app.ResponseListener;
import app.UserSession;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import jodd.http.HttpRequest;

import talnonix.flashcard.view.AlertDialog;
import talnonix.flashcard.view.AlertKind;

import org.json.JSONObject;

public class LoginController implements Initializable {

    @FXML
    private AnchorPane signUpPane;
    @FXML
    private AnchorPane loginPane;
    @FXML
    private Label labelHead;
    @FXML
    private ImageView imgLogo;
    @FXML
    private Label labelSignUpError;
    @FXML
    private TextField inputUserName;
    @FXML
    private TextField inputEmail;
    @FXML
    private PasswordField inputPassword;
    @FXML
    private PasswordField inputConfirmPassword;
    @FXML
    private Label labelLogin;
    @FXML
    private Label labelLoginError;
    @FXML
    private TextField inputLoginUserName;
    @FXML
    private PasswordField inputLoginPassword;
    @FXML
    Label labelSignUp;


    /**
     * Strings for the current language, taken in initialize; every message below reads from it, so
     * no handler works before initialize has run.
     */
    ResourceBundle bundle;

    /**
     * Slide distance in pixels: the hidden sign-up pane waits one pane width to the left and the
     * hidden login pane one width to the right.
     */
    public static final int PANE_WIDTH = 440;
    public static final int PANE_HEIGHT = 560;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        bundle = resourceBundle;

        // The logo follows the stored language, with Farsi when nothing is stored; any value other
        // than "fa" picks the English logo.
        if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa")) {
            imgLogo.setImage(new Image(getClass().getResourceAsStream("/icon/talnonix-logo-fa-200.png")));
        } else {
            imgLogo.setImage(new Image(getClass().getResourceAsStream("/icon/talnonix-logo-en-200.png")));
        }

        // Define prompt text of input fields
        inputPassword.setPromptText(bundle.getString("at_least_characters"));

        labelLogin.setOnMouseClicked(mouseEvent -> showLogin());
        // Mirror of showLogin: sign-up slides from -440 to 0 while login moves from 0 to 440, and
        // login is hidden only when the 200 ms timeline ends, so both panes show during the slide.
        labelSignUp.setOnMouseClicked(mouseEvent -> {
            signUpPane.setVisible(true);
            KeyFrame oKeyFrame1 = new KeyFrame(Duration.ZERO,
                                               new KeyValue(signUpPane.translateXProperty(), -PANE_WIDTH),
                                               new KeyValue(loginPane.translateXProperty(), 0)
            );
            KeyFrame oKeyFrame2 = new KeyFrame(Duration.millis(200),
                                               new KeyValue(signUpPane.translateXProperty(), 0),
                                               new KeyValue(loginPane.translateXProperty(), PANE_WIDTH)
            );
            Timeline oTimeline = new Timeline(oKeyFrame1, oKeyFrame2);
            oTimeline.setOnFinished(event -> loginPane.setVisible(false));
            oTimeline.play();
            labelHead.setText(bundle.getString("create_account"));
        });
    }

    @FXML
    private void onAction_btnSignUp() {
        final String username = inputUserName.getText();
        final String email = inputEmail.getText();
        final String password = inputPassword.getText();
        String validPattern = "^[A-Za-z0-9_\\-]+$";
        String emailPattern = "^([A-Za-z0-9_\\-.+%])+@([A-Za-z0-9_\\-.])+\\.([A-Za-z]{2,})$";
        // Checks run in this order and only the first failure is shown; a 3-character username
        // with a bad email reports only the length error. Four characters fail, five pass, and the
        // confirmation must equal the password exactly, untrimmed.
        if (username.length() < 5) {
            showSignUpError(bundle.getString("username_min_characters"));
        } else if (!username.matches(validPattern)) {
            showSignUpError(bundle.getString("username_is_invalid"));
        } else if (!email.matches(emailPattern)) {
            showSignUpError(bundle.getString("email_is_invalid"));
        } else if (password.length() < 5) {
            showSignUpError(bundle.getString("password_min_characters"));
        } else if (!password.equals(inputConfirmPassword.getText())) {
            showSignUpError(bundle.getString("passwords_not_match"));
        } else {
            // An empty message hides the error label before the request is sent.
            showSignUpError("");
            HttpRequest request = HttpRequest
                    .post("https://flashcards.example/api/user/register")
                    .form("username", username)
                    .form("email", email)
                    .form("password", password);
            new HttpTask(request).setListener(new ResponseListener() {
                @Override
                public void onResponse(String response) {
                    final JSONObject json = new JSONObject(response);
                    // Codes other than -1, 110 and 120 fall through to the server's own
                    // errorMessage text.
                    int errorCode = json.getInt("errorCode");
                    if (errorCode == -1) {
                        // successful registration
                        final JSONObject user = json.getJSONObject("user");
                        // The confirmation names the username the server returned, not the one
                        // typed.
                        final String username = user.getString("username");
                        new AlertDialog(AlertKind.INFORMATION).withHeader(bundle.getString("user_account")).withContent(MessageFormat.format(bundle.getString("user_register_message"), username)).withIcon("ic_done_32.png").showAndWait();
                        showLogin();
                    } else if (errorCode == 110) {
                        // Here the message uses the typed username captured from the enclosing
                        // method.
                        showSignUpError(MessageFormat.format(bundle.getString("user_registered_before"), username));
                    } else if (errorCode == 120) {
                        showSignUpError(MessageFormat.format(bundle.getString("email_registered_before"), email));
                    } else {
                        String errorMessage = json.getString("errorMessage");
                        showSignUpError(errorMessage);
                    }

                }

                @Override
                public void onError(String error) {
                    // Connection failures show the localized prefix followed by the raw error text
                    // from HttpTask.
                    showSignUpError(bundle.getString("connection_error") + ": " + error);
                }
            }).execute();
        }
    }

    @FXML
    private void onAction_btnLogin() {
        // Only the username is trimmed; the password is sent exactly as typed.
        final String username = inputLoginUserName.getText().trim();
        final String password = inputLoginPassword.getText();
        showLoginError("");
        // The did field carries the local MAC address as NetworkAddress reports it, on every login
        // attempt.
        HttpRequest request = HttpRequest.post("https://flashcards.example/api/user/login")
                .form("user", username)
                .form("password", password)
                .form("did", NetworkAddress.getLocalMacAddress());
        new HttpTask(request).setListener(new ResponseListener() {
            @Override
            public void onResponse(String response) {
                final JSONObject json = new JSONObject(response);
                int errorCode = json.getInt("errorCode");
                // The session is saved before the window closes; labelSignUp is used only to reach
                // the window that holds this scene.
                if (errorCode == -1) {
                    // successful login
                    final String username = json.getString("username");
                    final String token = json.getString("token");
                    UserSession.saveLogin(username, token);
                    // close dialog
                    final Stage stage = (Stage) labelSignUp.getScene().getWindow();
                    stage.close();
                } else if (errorCode == 134) {
                    // 134 gets the localized wrong-credentials text; any other failure shows the
                    // server's message.
                    showLoginError(bundle.getString("username_pass_is_wrong"));
                } else {
                    String errorMessage = json.getString("errorMessage");
                    showLoginError(errorMessage);
                }

            }

            @Override
            public void onError(String error) {
                showLoginError(bundle.getString("connection_error") + ": " + error);
            }
        }).execute();
    }

    /**
     * Slides login from 440 to 0 and sign-up from 0 to -440, hiding sign-up when the timeline
     * ends; called from the login label and after a successful registration.
     */
    final void showLogin() {
        loginPane.setVisible(true);
        KeyFrame oKeyFrame1 = new KeyFrame(Duration.ZERO,
                                           new KeyValue(loginPane.translateXProperty(), PANE_WIDTH),
                                           new KeyValue(signUpPane.translateXProperty(), 0)
        );
        KeyFrame oKeyFrame2 = new KeyFrame(Duration.millis(200),
                                           new KeyValue(loginPane.translateXProperty(), 0),
                                           new KeyValue(signUpPane.translateXProperty(), -PANE_WIDTH)
        );
        Timeline oTimeline = new Timeline(oKeyFrame1, oKeyFrame2);
        oTimeline.setOnFinished(event -> signUpPane.setVisible(false));
        oTimeline.play();
        labelHead.setText(bundle.getString("login_to_account"));
    }

    /**
     * An empty message hides the label, but its text is still set, so it holds "* " while hidden.
     */
    final void showSignUpError(String error) {
        labelSignUpError.setVisible(!error.isEmpty());
        labelSignUpError.setText("* " + error);
    }

    final void showLoginError(String error) {
        labelLoginError.setVisible(!error.isEmpty());
        labelLoginError.setText("* " + error);
    }

}
