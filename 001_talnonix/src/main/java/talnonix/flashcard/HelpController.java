/*
 * Loads the bundled user guide page from the classpath into the injected WebView during FXML
 * initialization; HELP_WIDTH and HELP_HEIGHT are public size constants.
 */
package talnonix.flashcard;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebView;

public class HelpController
implements Initializable
{
	public static final int HELP_WIDTH = 640;
	public static final int HELP_HEIGHT = 600;

	@FXML
	private WebView webView;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		webView.getEngine().load(getClass().getResource("/help/user_guide.html").toString());
	}
}
