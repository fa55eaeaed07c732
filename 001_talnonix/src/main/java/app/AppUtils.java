/*
 * Helpers for the flashcard UI: they pick the string bundle, the theme stylesheet and the
 * per-platform directories from stored preferences and the os.name property, and they convert
 * editor HTML between its stored and displayed forms. sanitizeHtml turns the current theme's
 * palette colors into $C<index> placeholders. restoreColors turns them back using the palette of
 * whichever theme is active when the note is shown. configureToolbar rearranges the built-in
 * toolbars of a JavaFX HTMLEditor. Theme and language are re-read from Main.preferences on every
 * call, so a changed preference applies from the next call.
 */
package app;

import java.io.File;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ToolBar;
import javafx.scene.paint.Color;
import javafx.scene.web.HTMLEditor;
import javafx.util.Duration;

import javax.swing.filechooser.FileSystemView;

import talnonix.flashcard.Main;
import talnonix.flashcard.view.html.JHTMLEditor;

public class AppUtils {

    public static ResourceBundle getBundle() {
        BundleControl bundleControl = new BundleControl();
        // Only the exact value "fa", which is also the default when nothing is stored, picks the
        // Persian locale; any other stored language gets English.
        if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa"))
            return ResourceBundle.getBundle("strings", Constants.PERSIAN_LOCALE, bundleControl);
        else
            return ResourceBundle.getBundle("strings", Constants.ENGLISH_LOCALE, bundleControl);
    }

    /**
     * Checks substrings of the lower-cased os.name in order: "win" first, then the Unix-like
     * names, then "mac". Returns null when none match, and callers comparing with == then take
     * their else branches.
     */
    public static OperatingSystem getOperatingSystem() {
        OperatingSystem operatingSystem = null;
        String operSys = System.getProperty("os.name").toLowerCase();
        if (operSys.contains("win")) {
            operatingSystem = OperatingSystem.WINDOWS;
        } else if (operSys.contains("nix") || operSys.contains("nux") || operSys.contains("aix")) {
            operatingSystem = OperatingSystem.LINUX;
        } else if (operSys.contains("mac")) {
            operatingSystem = OperatingSystem.MAC;
        }
        return operatingSystem;
    }

    public static String getDefaultDirectory() {
        // the file system's default directory on Windows, the home directory elsewhere
        if (getOperatingSystem() == OperatingSystem.WINDOWS) {
            return FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
        } else {
            return System.getProperty("user.home");
        }
    }

    public static String getDataDirectory() {
        if (getOperatingSystem() == OperatingSystem.LINUX) {
            // Linux keeps data in a dot-prefixed hidden folder directly under the home directory;
            // other platforms use a plain folder under the root from getAppDataRoot.
            return getAppDataRoot()+"/.FlashcardData";
        } else {
            return getAppDataRoot()+File.separator+"FlashcardData";
        }
    }

    private static String getAppDataRoot() {
        OperatingSystem os = getOperatingSystem();
        if (os == OperatingSystem.WINDOWS) {
            return System.getenv("LOCALAPPDATA");
        } else if (os == OperatingSystem.MAC) {
            return System.getProperty("user.home") + "/Library/Application Support";
        } else if (os == OperatingSystem.LINUX) {
            return System.getProperty("user.home");
        }
        return "";
    }

    public String stripExtension(String str) {
        // Get position of last '.'.

        int pos = str.lastIndexOf(".");

        // Using pos > 0 rather than >= 0 keeps a name whose only dot is its first character whole:
        // ".cards" stays ".cards", while "deck.v2.txt" becomes "deck.v2".
        if (pos > 0)
            return str.substring(0, pos);
        else
            return str;
    }

    public static String stripTags(String str) {
        Pattern pattern = Pattern.compile("<[^>]*>");
        Matcher matcher = pattern.matcher(str);
        StringBuffer sb = new StringBuffer(str.length());
        // Loop through and create a new String
        // with the replacements
        while (matcher.find()) {
            // Each tag becomes a space rather than nothing so the words on either side stay apart.
            // The final trim and whitespace collapse then turn "<p>Hi</p><p>there</p>" into "Hi
            // there".
            matcher.appendReplacement(sb, " ");
        }
        // Add the last segment of input to
        // the new String
        matcher.appendTail(sb);
        return sb.toString().trim().replaceAll("\\s+", " ");
    }

    public static String sanitizeHtml(String html) {
        html = html.replace("<head></head>", "");
        html = html.replace(" contenteditable=\"true\"", "");
        // Adjacent paragraphs are merged into one, with a line break between their contents.
        html = html.replace("</p><p>", "<br>");
        html = html.replace("&nbsp;", " ");
        html = normalizeColors(html);
        return html;
    }

    private static String normalizeColors(String html) {
        String retVal = html;
        Color[] palette;
        if(AppUtils.getTheme().equals("light")) {
            palette = Constants.PALETTE;
        }else {
            palette = Constants.ALT_PALETTE;
        }
        // Both the hex and the rgb() spelling of each palette color are replaced by "$C" plus its
        // index, so the color at index 13 becomes "$C13"; only exact textual matches are replaced.
        for(int i=0; i<palette.length; i++) {
            retVal = retVal.replace(toHexString(palette[i]), "$C"+i);
            retVal = retVal.replace(toRgbString(palette[i]), "$C"+i);
        }
        return retVal;
    }

    public static String restoreColors(String html) {
        String retVal = html;
        Color[] palette;
        if(AppUtils.getTheme().equals("light")) {
            // The light theme removes the dark body style, which carries the $C13 placeholder as
            // its background. The dark theme adds that style to a bare body tag, and the loops
            // below resolve its placeholder.
            retVal = retVal.replace("<body style=\"color: #ffffff; background-color: $C13;\">", "<body>");
            palette = Constants.PALETTE;
        }else {
            retVal = retVal.replace("<body>", "<body style=\"color: #ffffff; background-color: $C13;\">");
            palette = Constants.ALT_PALETTE;
        }

        // Two-digit placeholders are resolved before one-digit ones; otherwise "$C13" would match
        // "$C1" and become palette[1]'s hex followed by a stray "3". Each index must lie within
        // the chosen palette.
        Pattern pattern = Pattern.compile("\\$C([0-9]{2})");
        Matcher matcher = pattern.matcher(retVal);
        while (matcher.find()) {
            retVal = retVal.replace(matcher.group(), toHexString(palette[Integer.parseInt(matcher.group(1))]));
        }

        pattern = Pattern.compile("\\$C([0-9]{1})");
        matcher = pattern.matcher(retVal);
        while (matcher.find()) {
            retVal = retVal.replace(matcher.group(), toHexString(palette[Integer.parseInt(matcher.group(1))]));
        }

        return retVal;
    }

    public static boolean isEditorEmpty(JHTMLEditor editor) {
        // The editor counts as empty when its markup holds nothing but tags and whitespace.
        return AppUtils.stripTags(editor.getHtmlText()).isEmpty();
    }

    public static void applyStylesheet(Parent root, String stylesheet) {
        if(AppUtils.getTheme().equals("light")) {
            // The stylesheet must exist under /css/, and for the dark theme also under /css/dark/
            // with the same name; for a missing resource, getResource returns null.
            root.getStylesheets().add(Main.class.getResource("/css/"+stylesheet).toExternalForm());
        }else {
            root.getStylesheets().add(Main.class.getResource("/css/"+"dark"+"/"+stylesheet).toExternalForm());
        }
    }

    public static String formatDuration(Duration duration) {
        // The cast drops fractional seconds: 75 s gives "01:15", and from one hour on the hour
        // field appears, so 3725 s gives "1:02:05".
        long current = (long) duration.toSeconds();
        return current < 3600 ? String.format("%02d:%02d", current / 60, current % 60)
                : String.format("%d:%02d:%02d", current / 3600, current % 3600 / 60, current % 60);
    }

    public static String getTheme() {
        // Every caller in this class treats any stored value other than "light" as the dark theme.
        return Main.preferences.get(Constants.THEME_KEY, "light");
    }

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    private static String toRgbString(Color color) {
        // Channels are scaled to 0-255 and truncated, so 0.5 gives 127. Color(1, 0.5, 0) gives
        // "rgb(255, 127, 0)" here and "#ff7f00" in toHexString.
        int r = (int) (color.getRed() * 255);
        int g = (int) (color.getGreen() * 255);
        int b = (int) (color.getBlue() * 255);
        return String.format("rgb(%d, %d, %d)", r, g, b);
    }

    public static String toHexString(Color color) {
        int r = (int) (color.getRed() * 255);
        int g = (int) (color.getGreen() * 255);
        int b = (int) (color.getBlue() * 255);
        return String.format("#%02x%02x%02x", r, g, b);
    }

    public static void configureToolbar(HTMLEditor editor) {
        // Rearranges the editor's toolbar items into the top toolbar and hides the bottom one.

        ToolBar top = (ToolBar) editor.lookup(".top-toolbar");
        ToolBar bottom=(ToolBar) editor.lookup(".bottom-toolbar");

        // Removal runs from the highest indices down, so each removal leaves the lower indices
        // pointing at the intended items; remove(8, 12) drops indices 8 to 11. All indices depend
        // on the built-in toolbar layout of HTMLEditor.
        top.getItems().remove(14);
        top.getItems().remove(8, 12);
        top.getItems().remove(0, 4);

        final Node bullets = top.getItems().get(6);
        final Node numbers = top.getItems().get(7);
        // Index 7 is removed before index 6, so that 6 still names the first saved item.
        top.getItems().remove(7);
        top.getItems().remove(6);
        // re-add them in different order
        top.getItems().add(0, bullets);
        top.getItems().add(1, numbers);
        // Three items from the bottom toolbar go to positions 2 to 4 of the top toolbar, and one
        // more goes to its end.
        top.getItems().add(2, bottom.getItems().get(4));
        top.getItems().add(3, bottom.getItems().get(5));
        top.getItems().add(4, bottom.getItems().get(6));
        top.getItems().add(bottom.getItems().get(9));

        // Setting managed to false as well as invisible keeps the hidden toolbar from taking
        // layout space; hideNodes does the same for every node matching each selector.
        bottom.setVisible(false);
        bottom.setManaged(false);
        hideNodes(editor,".bottom-toolbar");
    }

    private static void hideNodes(HTMLEditor editor, String... cssClasses) {
        for (String s : cssClasses) {
            Set<Node> elements = editor.lookupAll(s);
            for (Node node : elements) {
                node.setVisible(false);
                node.setManaged(false);
            }
        }
    }
}
