/*
 * Offers a fixed set of colours as clickable circles in a drop-down menu and shows the current
 * choice as a small rounded square on the button. Clicking a circle copies its fill into
 * selectedColor and the square, then notifies the registered ColorSelectionListener;
 * setSelectedColor changes the shown colour without notifying.
 */
package talnonix.flashcard.view;

import javafx.event.EventTarget;
import javafx.geometry.Pos;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

public class ColorSwatchPicker extends MenuButton {
    private Color selectedColor;
    private Rectangle swatch;
    private ColorSelectionListener listener;

    /**
     * Shows the given colors in two rows; the first color is the initial selection.
     *
     * @param colors the colors to offer
     */
    public ColorSwatchPicker(Color[] colors) {
        // colors must hold at least one element, since the first is read before anything else.
        selectedColor = colors[0];
        HBox swatchRoot = new HBox();
        swatchRoot.setAlignment(Pos.CENTER);
        swatchRoot.setSpacing(4);
        swatch = new Rectangle(16, 16, selectedColor);
        swatch.setArcHeight(6);
        swatch.setArcWidth(6);
        swatchRoot.getChildren().add(swatch);
        HBox top = new HBox();
        top.setSpacing(8);
        CustomMenuItem swatchTop = new CustomMenuItem(top);
        HBox bottom = new HBox();
        bottom.setSpacing(8);
        CustomMenuItem swatchBottom = new CustomMenuItem(bottom);
        getItems().add(swatchTop);
        getItems().add(swatchBottom);
        // The first half goes left to right in the top row and the rest fills the bottom row in
        // reverse. Example with 5 colours: half is 2, so the top gets colors[0] and colors[1] and
        // the bottom gets colors[4], colors[3] and colors[2]; an odd count puts the extra colour
        // at the bottom.
        for (int i = 0; i < colors.length; i++) {
            Circle paint = new Circle(10);
            Color color;
            if (i < colors.length / 2) {
                color = colors[i];
                top.getChildren().add(paint);
            }
            else {
                color = colors[colors.length-(i-colors.length/2)-1];
                bottom.getChildren().add(paint);
            }
            paint.setFill(color);
            paint.setStroke(Color.TRANSPARENT);
            paint.setStrokeWidth(2);
            // The hover ring is a darker shade of the circle's own colour, drawn with the 2-unit
            // stroke that is otherwise transparent.
            paint.setOnMouseEntered(mouseEvent -> paint.setStroke(color.darker()));
            paint.setOnMouseExited(mouseEvent -> paint.setStroke(Color.TRANSPARENT));
        }
        // Each row has one handler that checks the clicked target, so clicks on the gaps between
        // circles do nothing; the listener is called without a check, so setListener must have run
        // before the first pick.
        top.setOnMouseClicked(mouseEvent -> {
            EventTarget target = mouseEvent.getTarget();
            if (target instanceof Circle) {
                Circle circ = (Circle) target;
                selectedColor = (Color) circ.getFill();
                swatch.setFill(selectedColor);
                listener.onColorSelected();
            }
        });
        bottom.setOnMouseClicked(mouseEvent -> {
            EventTarget target = mouseEvent.getTarget();
            if (target instanceof Circle) {
                Circle circ = (Circle) target;
                selectedColor = (Color) circ.getFill();
                swatch.setFill(selectedColor);
                listener.onColorSelected();
            }
        });
        Label label = new Label("\uE2C7");
        label.getStyleClass().add("icon");
        swatchRoot.getChildren().add(label);
        setGraphic(swatchRoot);
        getStyleClass().add("j-color-picker");
    }

    public void setSelectedColor(Color selectedColor) {
        this.selectedColor = selectedColor;
        swatch.setFill(this.selectedColor);
    }

    public void setListener(ColorSelectionListener listener) {
        this.listener = listener;
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

}
