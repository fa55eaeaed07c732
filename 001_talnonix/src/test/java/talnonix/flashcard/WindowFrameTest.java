package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.input.MouseButton;
import javafx.stage.Screen;

import org.junit.jupiter.api.Test;

class WindowFrameTest extends AppTest {

    @Test
    void moveByTitleMaximizeRestoreResizeByEdgeMinimizeAndClose() throws Exception {
        start(collection("verbs", "go", "went"));
        double x = stage.getX(), y = stage.getY(), width = stage.getWidth();

        drag("#labelTitle").moveBy(40, 30).release(MouseButton.PRIMARY);
        assertEquals(x + 40, stage.getX(), 1);
        assertEquals(y + 30, stage.getY(), 1);

        clickOn("#btnMaximize");
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        assertEquals(screen.getWidth(), stage.getWidth(), 1);
        assertEquals(screen.getHeight(), stage.getHeight(), 1);
        doubleClickOn("#labelTitle");
        assertEquals(width, stage.getWidth(), 1);
        assertEquals(x + 40, stage.getX(), 1);

        // the right edge of the frame, then drag it 50 px outwards
        moveTo(new Point2D(stage.getX() + stage.getWidth() - 1, stage.getY() + stage.getHeight() / 2));
        press(MouseButton.PRIMARY).moveBy(50, 0).release(MouseButton.PRIMARY);
        assertTrue(stage.getWidth() > width + 20, "width " + stage.getWidth());

        clickOn("#btnMinimize");
        assertTrue(stage.isIconified());

        // close ends the program
        interact(() -> stage.setIconified(false));
        Platform.runLater(() -> lookup("#btnClose").queryButton().fire());
        awaitExit();
    }
}
