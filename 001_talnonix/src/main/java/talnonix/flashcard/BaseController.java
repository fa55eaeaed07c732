/*
 * Replaces the stage's scene with another FXML view in a chosen language. loadScene runs a fixed
 * sequence: the subclass fills a ParamBag through configureHost, the default locale and the stored
 * language preference are updated, and createBundle and getFxmlUrl supply the strings and layout.
 * The loaded root gets the language's orientation and becomes the stage's new scene. The new
 * view's controller inherits this stage, then onSceneLoaded and onLoaded let this controller
 * react.
 */
package talnonix.flashcard;

import app.Constants;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public abstract class BaseController {

    /**
     * Window whose scene loadScene replaces; it stays null until setStage is called, and loadScene
     * passes it on to the new controller.
     */
    private Stage stage;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    // Developer notes:
    //  Abstract methods should be protected.

    protected abstract ResourceBundle createBundle(Locale locale);

    protected abstract URL getFxmlUrl();

    protected abstract void onSceneLoaded(Parent root);

    protected abstract void configureHost(ParamBag paramBag);


    // controller is the controller of the newly loaded scene
    protected abstract void onLoaded(BaseController controller, LanguageOption language, ResourceBundle bundle, ParamBag paramBag);


    // The stage must be set before this method is called.
    protected final void loadScene(LanguageOption language) throws IOException {
        final ParamBag paramBag = new ParamBag();
        // The bag is filled before any loading, so onLoaded later receives whatever configureHost
        // put in it.
        configureHost(paramBag);

        Locale loc = language.getLocale();
        Locale.setDefault(loc);
        // Only these two locales are stored, as "fa" or "en"; any other locale leaves the saved
        // preference unchanged.
        if (loc == Constants.PERSIAN_LOCALE) {
            Main.preferences.put(Constants.LANGUAGE_KEY, "fa");
        } else if (loc == Constants.ENGLISH_LOCALE) {
            Main.preferences.put(Constants.LANGUAGE_KEY, "en");
        }
        final ResourceBundle bundle = createBundle(loc);
        final URL location = getFxmlUrl();
        final FXMLLoader fxmlLoader = new FXMLLoader(location, bundle);
        final Parent root = fxmlLoader.load();
        root.setNodeOrientation(language.getOrientation());

        stage.setScene(new Scene(root));
        stage.sizeToScene();

        // The cast requires the FXML to name a BaseController subclass as its controller, which
        // then gets the same stage so it can call loadScene itself.
        final BaseController controller = fxmlLoader.getController();
        controller.setStage(stage);
        this.onSceneLoaded(root);
        this.onLoaded(controller, language, bundle, paramBag);
    }

}
