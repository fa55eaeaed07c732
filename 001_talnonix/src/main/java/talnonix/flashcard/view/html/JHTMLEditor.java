package talnonix.flashcard.view.html;

import app.AppUtils;
import app.Constants;

import javafx.scene.control.ToolBar;
import javafx.scene.paint.Color;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import org.json.JSONObject;

import talnonix.flashcard.view.ColorSwatchPicker;

/**
 * The card side editor: an HTMLEditor with the app's toolbar and a text colour picker offering the
 * current theme's palette.
 */
public class JHTMLEditor extends HTMLEditor {

    private boolean toolbarConfigured = false;

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // The skin fills its toolbars on its first layout.
        if (!toolbarConfigured) {
            toolbarConfigured = true;
            AppUtils.configureToolbar(this);
            addColorPicker();
        }
    }

    public String getHtml() {
        return getHtmlText();
    }

    public void setHtml(String html) {
        setHtmlText(html);
    }

    public void clear() {
        setHtmlText("");
    }

    /**
     * Inserts plain text at the caret.
     */
    public void insertText(String text) {
        // The caret is only in the page once it has the focus.
        page().getEngine().executeScript("document.body.focus()");
        execute("insertText", text);
    }

    private void addColorPicker() {
        Color[] palette = AppUtils.getTheme().equals("light") ? Constants.PALETTE : Constants.ALT_PALETTE;
        ColorSwatchPicker picker = new ColorSwatchPicker(palette);
        picker.setListener(() -> execute("foreColor", AppUtils.toHexString(picker.getSelectedColor())));
        ((ToolBar) lookup(".top-toolbar")).getItems().add(picker);
    }

    private void execute(String command, String value) {
        page().getEngine().executeScript(
                "document.execCommand('" + command + "', false, " + JSONObject.quote(value) + ")");
    }

    private WebView page() {
        return (WebView) lookup(".web-view");
    }
}
