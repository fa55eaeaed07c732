/*
 * Exercises the editor's own window frame. Dragging the title moves the stage, and the maximize
 * button and a double click on the title toggle the size. Dragging the edges resizes the window,
 * and the minimize and close buttons work. Edge drags are measured with xdotool against the X
 * server's geometry rather than the stage. The test ends by adding a card and closing, then checks
 * that the close saved the collection before the program exited.
 */
package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.MouseButton;
import javafx.stage.Screen;

import org.junit.jupiter.api.Test;

class WindowFrameTest extends AppTest {

    /** The editor's window as the X server has it, which JavaFX's own bounds need not match. */
    private Rectangle2D xWindow() throws Exception {
        // getwindowgeometry --shell prints KEY=VALUE lines, which Properties reads as they are; %1
        // takes the first matching window, and only X, Y, WIDTH and HEIGHT are used.
        Process xdotool = new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", stage.getTitle(),
                "getwindowgeometry", "--shell", "%1").start();
        Properties geometry = new Properties();
        geometry.load(xdotool.getInputStream());
        xdotool.waitFor(10, TimeUnit.SECONDS);
        return new Rectangle2D(Double.parseDouble(geometry.getProperty("X")), Double.parseDouble(geometry.getProperty("Y")),
                Double.parseDouble(geometry.getProperty("WIDTH")), Double.parseDouble(geometry.getProperty("HEIGHT")));
    }

    /** Drags the frame from the point by (dx, dy) at a hand's pace and gives the real window afterwards. */
    private Rectangle2D dragEdge(double x, double y, double dx, double dy) throws Exception {
        moveTo(new Point2D(x, y));
        press(MouseButton.PRIMARY);
        // Each of five steps adds a fifth of the distance, 100 ms apart; for a dx of 50 the
        // pointer passes x+10, x+20 and so on to x+50.
        for (int step = 1; step <= 5; step++) {
            robotContext().getMouseRobot().move(new Point2D(x + dx * step / 5, y + dy * step / 5));
            sleep(100);
        }
        release(MouseButton.PRIMARY);
        // The pause gives the resize time to take effect before xWindow reads it.
        sleep(500);
        return xWindow();
    }

    @Test
    void moveByTitleMaximizeRestoreResizeByEdgesMinimizeAndCloseSaving() throws Exception {
        String path = collection("verbs", "go", "went");
        ageModifyDate(path);
        start(path);
        // The starting position and width, against which the move and the restore are compared.
        double x = stage.getX(), y = stage.getY(), width = stage.getWidth();

        drag("#labelTitle").moveBy(40, 30).release(MouseButton.PRIMARY);
        // One pixel of tolerance absorbs rounding in the stage coordinates.
        assertEquals(x + 40, stage.getX(), 1);
        assertEquals(y + 30, stage.getY(), 1);

        clickOn("#btnMaximize");
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        assertEquals(screen.getWidth(), stage.getWidth(), 1);
        assertEquals(screen.getHeight(), stage.getHeight(), 1);
        // Double-clicking the title restores the earlier width and the moved position.
        doubleClickOn("#labelTitle");
        assertEquals(width, stage.getWidth(), 1);
        assertEquals(x + 40, stage.getX(), 1);

        // the right, left and bottom edges, each dragged 50 px outwards
        Rectangle2D before = xWindow();
        // Each drag starts one pixel inside an edge, halfway along it, and must gain more than 20
        // of the 50 pixels; the left edge must also move the window's left side outwards.
        Rectangle2D after = dragEdge(before.getMaxX() - 1, before.getMinY() + before.getHeight() / 2, 50, 0);
        assertTrue(after.getWidth() > before.getWidth() + 20, "right edge: " + before + " to " + after);
        before = after;
        after = dragEdge(before.getMinX() + 1, before.getMinY() + before.getHeight() / 2, -50, 0);
        assertTrue(after.getWidth() > before.getWidth() + 20 && after.getMinX() < before.getMinX() - 20,
                "left edge: " + before + " to " + after);
        before = after;
        after = dragEdge(before.getMinX() + before.getWidth() / 2, before.getMaxY() - 1, 0, 50);
        assertTrue(after.getHeight() > before.getHeight() + 20, "bottom edge: " + before + " to " + after);

        clickOn("#btnMinimize");
        assertTrue(stage.isIconified());

        // close saves the edited collection and ends the program
        interact(() -> stage.setIconified(false));
        type("#inputFront", "see");
        type("#inputBack", "saw");
        clickOn("#btnAddCard");
        // Fired through runLater rather than clicked, since the FX thread ends with the program
        // and a waiting click would not return.
        Platform.runLater(() -> lookup("#btnClose").queryButton().fire());
        awaitExit();
        // ageModifyDate had set an old date, so today's date here shows that the close wrote the
        // collection.
        assertEquals(todaysDate(), modifyDate(path));
    }
}
