/*
 * Collects publishing details for the open collection and uploads it to a server with jodd HTTP.
 * setCollection must be called after FXML loading; it supplies the editor and its database and
 * fills the form from stored values. Pressing publish validates the form and verifies the
 * logged-in user with a synchronous request. It then saves the collection, checks the file size,
 * and asks the server whether the collection's unique id already exists. Depending on the answer
 * it uploads, asks whether to replace, or reports another publisher. The upload runs
 * asynchronously, posts progress and the result to the FX thread, and closes the window when it
 * completes, while UserSession's login state decides which buttons are enabled.
 */
package talnonix.flashcard;

import app.AppUtils;
import app.ByteSizeFormatter;
import app.Constants;
import app.FlashcardDatabase;
import app.HttpTask;
import app.PersianCalendar;
import app.ResponseListener;
import app.UserSession;

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import jodd.http.HttpException;
import jodd.http.HttpProgressListener;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;

import talnonix.flashcard.view.AlertDialog;
import talnonix.flashcard.view.AlertKind;

import org.json.JSONObject;

public class PublishController implements Initializable {

    /**
     * Scene size for whoever opens this window.
     */
    public static final int WIDTH = 580;
    public static final int HEIGHT = 500;

    // Other Constants
    private static final int MAX_FILE_SIZE_MB = 100;
    /**
     * Equals 104,857,600; it is compared with the length of the saved collection file.
     */
    private static final int MAX_FILE_SIZE_BYTES = MAX_FILE_SIZE_MB * 1024 * 1024;// 100 MB in bytes

    // Fields
    ResourceBundle bundle;

    // Collection Info
    private CardEditorController editor;
    /**
     * Set by setCollection; read by validation, by the publish flow and by setCollection's own
     * form filling.
     */
    private FlashcardDatabase collectionInfo;
    /**
     * Length of the saved file, measured in onAction_btnPublish and reused by publish for the size
     * label and the upload form.
     */
    private long fileSize;

    // FXML Controls
    @FXML
    private Label labelUserAccount;
    @FXML
    private JFXButton btnLogout, btnLogin;
    @FXML
    private Label labelCollectionName;
    @FXML
    private TextField inputCreatorName, inputVersion;
    @FXML
    private TextArea inputDescription;
    @FXML
    private Label labelError;
    @FXML
    private JFXButton btnPublish;
    @FXML
    private Label labelUsername;
    @FXML
    private Label labelUploading;
    @FXML
    private HBox progressPane;
    @FXML
    ProgressBar progressUpload;
    @FXML
    Label labelPercent;
    @FXML
    private Label labelFileSize;


    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        this.bundle = bundle;
        // Publishing is enabled only when a session already exists; otherwise the error label
        // shows the login prompt.
        updateLoginState(UserSession.isLoggedIn());
    }

    @FXML
    private void onAction_btnPublish() {

        String creatorName = inputCreatorName.getText();
        String version = inputVersion.getText();
        String description = inputDescription.getText();

        // Checks run in this order and only the first failure is shown, so an empty creator name
        // is reported even when other fields are empty too.
        if (creatorName.isEmpty())
            showError(bundle.getString("creator_name_empty"));

        else if (version.isEmpty())
            showError(bundle.getString("version_empty"));

        else if (description.isEmpty())
            showError(bundle.getString("description_empty"));

        else if (collectionInfo.getCardCount() < 10)
            showError(MessageFormat.format(bundle.getString("min_cards_error"),10));

        else {
            // checkUser returns "valid", "invalid" or "". The empty string comes after it has
            // already shown its own message, so neither branch below runs and nothing else
            // happens.
            String status = checkUser(UserSession.getUserName(), UserSession.getUserToken());

            if (status.equals("invalid"))
                showError(bundle.getString("invalid_user"));

            else if (status.equals("valid")) {
                showError("");  // Clear the error message

                // The details are written into the database before saveCollection, so the file
                // that gets uploaded carries them.
                collectionInfo.updateCollectionInfo(creatorName, version, description);
                String uniqueId = collectionInfo.getUniqueId();

                // publish reads this fixed order: name, creator, unique id, version, description,
                // file path. The array is final so the anonymous listener can capture it.
                final String[] fields = new String[6];
                fields[0] = collectionInfo.getCollectionName();
                fields[1] = creatorName;
                fields[2] = uniqueId;
                fields[3] = version;
                fields[4] = description;
                int cardCount = collectionInfo.getCardCount();

                // Save collection and pass the file to HTTP request
                String collectionFilePath = editor.getCollectionPath();
                // Saving happens before the length is read below, so the size check and the
                // uploaded file match the saved content.
                editor.saveCollection();
                fields[5] = collectionFilePath;


                fileSize = new File(collectionFilePath).length();
                // Example: a 120 MB file is above 104,857,600 bytes, so the size message is shown
                // and the window closes without any upload.
                if (fileSize > MAX_FILE_SIZE_BYTES) {
                    new AlertDialog(AlertKind.INFORMATION)
                            .withContent(MessageFormat.format(bundle.getString("max_file_size_message"),
                                    MAX_FILE_SIZE_MB, ByteSizeFormatter.format(fileSize)))
                            .withMinWidth(460)
                            .showAndWait();
                    closeWindow();
                } else {
                    // Special request contain User Token inside header to authorize against the server
                    HttpRequest request = HttpRequest.post("https://flashcard-site.example/api/collection/check").acceptJson()
                            .tokenAuthentication(UserSession.getUserToken())
                            .form("nameEncode", uniqueId);

                    new HttpTask(request)
                            .setListener(new ResponseListener() {
                                @Override
                                public void onResponse(String response) {
                                    JSONObject json = new JSONObject(response);
                                    int errorCode = json.getInt("errorCode");

                                    // Codes other than -1, 221 and 153 match no branch, which
                                    // leaves the window open with no message. For 221, OK uploads
                                    // and any other dialog result closes the window.
                                    if (errorCode == -1) {
                                        // "Collection is New" and upload our collection to server
                                        publish(fields, cardCount);
                                    }

                                    else if (errorCode == 221) {
                                        // "Collection is Already Exist"
                                        if (new AlertDialog(AlertKind.CONFIRMATION)
                                                .withHeader(bundle.getString("collection_replace"))
                                                .withContent(MessageFormat.format(bundle.getString("collection_replace_message"),
                                                        json.getString("collectionName"),
                                                        json.getString("version"),
                                                        PersianCalendar.formatMySqlDateTime(json.getString("modifyTime"))))
                                                .withOkText(bundle.getString("publish_collection"))
                                                .showAndWaitResult().get()
                                                == ButtonType.OK)
                                            // "Replace"
                                            publish(fields, cardCount);

                                        else
                                            // "Cancel"
                                            closeWindow();
                                    }

                                    else if (errorCode == 153) {
                                        // "Failed to Replace Collection, Current User is not the Publisher"
                                        new AlertDialog(AlertKind.INFORMATION)
                                                .withHeader(bundle.getString("collection_creator"))
                                                .withContent(bundle.getString("collection_owner_message"))
                                                .showAndWait();
                                        closeWindow();
                                    }
                                }
                                @Override
                                public void onError(String ex) {
                                    // The form stays open with the reason, so the user can press
                                    // publish again.
                                    showError(bundle.getString("connection_error") + ": " + ex);
                                }
                            }).execute();
                }
            }
        }
    }

    /** Uploads the collection to the server. */
    private void publish(final String[] fields, int cardCount) {
        // Prepare views before uploading the file
        btnPublish.setDisable(true);
        // Publish was disabled just above so a second press cannot start another upload; the error
        // label is hidden and the uploading label and progress row shown, all reversed by the
        // exceptionally handler.
        labelError.setVisible(false);
        labelUploading.setVisible(true);
        progressPane.setVisible(true);
        labelFileSize.setText(ByteSizeFormatter.format(fileSize));

        // The File value makes this a file upload alongside the text fields; the username comes
        // from the current session rather than from the fields array.
        HttpRequest.post("https://flashcard-site.example/api/collection/publish")
                .header("User-Agent", "example-flashcard")
                .tokenAuthentication(UserSession.getUserToken())
                .form("collectionName", fields[0],
                      "username", UserSession.getUserName(),
                      "creatorName", fields[1],
                      "nameEncode", fields[2],
                      "version", fields[3],
                      "description", fields[4],
                      "cardsNumber", cardCount,
                      "fileSize", fileSize,
                      "litfFile", new File(fields[5]))
            .monitor(new HttpProgressListener() {
                @Override
                public void transferred(int byteCount) {
                    // Bar and label are posted to the FX thread. byteCount * 100L is computed in
                    // long, because 30,000,000 bytes times 100 would overflow an int.
                    Platform.runLater(() -> {
                        progressUpload.setProgress((float) byteCount / size);
                        labelPercent.setText(byteCount * 100L / size + "%");
                    });
                }
            })
            .sendAsync()
            .thenAcceptAsync((response) -> {
                // thenAcceptAsync runs on a pool thread, not the FX thread, so only parsing
                // happens here and every control update is posted with Platform.runLater.
                JSONObject json = new JSONObject(response.body());
                int errorCode = json.getInt("errorCode");

                Platform.runLater(() -> {
                    // -1 is success; any other code is shown in both header and content. In both
                    // cases the window closes once the dialog is dismissed.
                    if (errorCode == -1) {
                        labelUploading.setText(bundle.getString("upload_finished"));

                        new AlertDialog(AlertKind.INFORMATION)
                                .withHeader(bundle.getString("publish_successful"))
                                .withContent(MessageFormat.format(bundle.getString("publish_successful_message"),fields[0]))
                                .withIcon("ic_done_32.png")
                                .showAndWait();
                    }
                    else {
                        // Error Code
                        new AlertDialog(AlertKind.INFORMATION)
                                .withHeader(MessageFormat.format(bundle.getString("error_code_"),errorCode))
                                .withContent(MessageFormat.format(bundle.getString("publish_error_message"),errorCode))
                                .withIcon("ic_error_32.png")
                                .showAndWait();
                    }
                    closeWindow();
                });
            })
            .exceptionally(error -> {
                // The upload failed or its answer was not understood: the form is shown again
                // with the reason, so the user can press publish again.
                Platform.runLater(() -> {
                    // Chained after thenAcceptAsync, so this also runs when parsing the response
                    // throws; the error then usually arrives wrapped in a CompletionException,
                    // whose message is what the label shows.
                    labelUploading.setVisible(false);
                    progressPane.setVisible(false);
                    btnPublish.setDisable(false);
                    showError(bundle.getString("connection_error") + ": " + error.getMessage());
                });
                // Returning null completes the chain normally after the error has been reported.
                return null;
            });

    }

    @FXML
    private void onAction_btnLogout() {
        // Logout only clears the local session and resets the form; the server is not contacted.
        UserSession.clearLogin();
        updateLoginState(false);
    }

    @FXML
    private void onAction_btnLogin() {
        // Opens the login form modally; after showAndWait returns, the session is read again so a
        // successful login enables publishing.
        ResourceBundle bundle = AppUtils.getBundle();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/login_form.fxml"), bundle);
        Parent root = null;
        try {
            root = loader.load();
            AppUtils.applyStylesheet(root, "login-theme.css");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Same rule as elsewhere: right-to-left for "fa" or when no language is stored.
        if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa"))
            root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        Stage stage = new Stage();
        stage.setScene(new Scene(root, LoginController.PANE_WIDTH, LoginController.PANE_HEIGHT));
        stage.setTitle(AppUtils.getBundle().getString("user_account"));
        stage.getIcons().add(new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
        // Block events to other windows (Modal Behaviour)
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setResizable(false);
        stage.sizeToScene();
        stage.showAndWait();

        updateLoginState(UserSession.isLoggedIn());
    }

    /**
     * Sends the username with the token synchronously and maps the reply to "valid" or "invalid".
     * A non-200 status, an errorCode other than -1 or an HttpException shows a message and returns
     * "", which the caller treats as a stop.
     */
    private String checkUser(String username, String userToken) {
        try {
            HttpResponse response = HttpRequest.post("https://flashcard-site.example/api/user/check")
                    .header("User-Agent", "example-flashcard")
                    .tokenAuthentication(userToken)
                    .form("username", username)
                    .send();

            // Only a 200 response body is parsed; other statuses report the status phrase in the
            // error label.
            if (response.statusCode() == 200) {
                String output = response.body();
                JSONObject json = new JSONObject(output);
                int errorCode = json.getInt("errorCode");

                if (errorCode == -1)  // "No Error"
                    return json.getBoolean("isUserValid") ? "valid" : "invalid";
                else
                    showError(json.getString("errorMessage"));
            } else {  // "Error Connecting to Server"
                showError(bundle.getString("connection_error") + ": " + response.statusPhrase());
            }

        } catch (HttpException ex) {
            // A failure to send is reported in a dialog rather than in the error label.
            ex.printStackTrace();
            new AlertDialog(AlertKind.INFORMATION)
                    .withContent(AppUtils.getBundle().getString("error_connecting_server")).showAndWait();
        }
        return "";
    }

    /**
     * Shows user account, logout button, publish button, and error message based on login state.
     * If a user is logged in show user's identity, else make corresponding changes to reflect the editor status.
     *
     * @param loggedIn <tt>true</tt> if a user is logged in, <tt>false</tt> otherwise.
     */
    private void updateLoginState(boolean loggedIn) {
        // When logged out, the error label doubles as the login prompt. When logged in it is
        // hidden, but its text is left as it was.
        btnLogout.setVisible(loggedIn);
        btnLogin.setVisible(!loggedIn);
        labelUserAccount.setDisable(!loggedIn);
        btnPublish.setDisable(!loggedIn);
        labelUsername.setText(loggedIn ? UserSession.getUserName() : bundle.getString("no_user_logged_in"));
        labelError.setVisible(!loggedIn);
        if (!loggedIn)
            labelError.setText(bundle.getString("login_message"));
    }


    private void showError(String message) {
        // An empty message hides the label, while a non-empty one is shown with a "* " prefix;
        // showError("") still sets the text to "* ", just invisibly.
        labelError.setVisible(!message.isEmpty());
        labelError.setText("* " + message);
    }

    /**
     * Receives the current opened collection from editor.
     *
     * @param editor the editor of the collection which is currently open.
     */
    public void setCollection(CardEditorController editor) {
        // Must run before onAction_btnPublish, which dereferences collectionInfo and editor.
        this.editor = editor;
        this.collectionInfo = editor.getCollection();

        labelCollectionName.setText(collectionInfo.getCollectionName());

        String creatorName = collectionInfo.getCreatorName();
        // A stored creator name equal to "Invalid Name" is shown as an empty field, which the
        // publish check then rejects.
        inputCreatorName.setText(creatorName.equals("Invalid Name") ? "" : creatorName);

        String version = collectionInfo.getVersion();
        // An empty stored version leaves the field's existing text in place.
        if (!version.isEmpty())
            inputVersion.setText(version);

        String description = collectionInfo.getDescription();
        inputDescription.setText(description);

        // Only a warning here; the same 10-card check is repeated when publish is pressed.
        if (collectionInfo.getCardCount() < 10) {
            showError(MessageFormat.format(bundle.getString("min_cards_error"),10));
        }
    }

    /** Closes the Publish Window. */
    final void closeWindow() {
        // The window is found through the button's scene, so no Stage reference is needed, but the
        // button must be in a shown scene.
        Stage parentWindow = (Stage) btnPublish.getScene().getWindow();
        parentWindow.close();
    }

}
