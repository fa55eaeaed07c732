/*
 * Table cell for editable Card text that swaps its text for a TextField while editing. startEdit
 * builds a fresh editor from the item text; Enter or losing focus commits, and Escape cancels.
 * updateItem routes through updateDisplay, which keeps the editor's text in step when the cell is
 * refreshed mid-edit.
 */
package talnonix.flashcard.view;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import talnonix.flashcard.model.Card;

public class TextFieldEditingCell extends TableCell<Card, String> {
    private TextField editor;

    @Override
    public void updateItem(String item, boolean empty) {
        updateDisplay(item, empty);
    }

    public void reset() { }

    @Override
    public void startEdit() {
        // Empty rows never enter editing.
        if (!this.isEmpty()) {
            super.startEdit();
            createEditor();
            setText(null);
            setGraphic(editor);
            editor.selectAll();
        }
    }

    /**
     * When we cancel, we restore the item's text and
     * remove the editor graphic.
     */
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem());
        setGraphic(null);
    }

    public void updateDisplay(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (editor != null) {
                    editor.setText(currentText());
                }
                setText(null);
                setGraphic(editor);
            } else {
                setText(currentText());
                setGraphic(null);
            }
        }
    }

    private void createEditor() {
        editor = new TextField(currentText());
        // Example: a 120-wide cell with a graphic gap of 4 gives the editor a minimum width of
        // 112.
        editor.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        // Losing focus commits the current text
        editor.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                commitEdit(editor.getText());
            }
        });

        // Keys other than Enter and Escape are left to normal typing in the field.
        editor.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                commitEdit(editor.getText());
            } else if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
    }

    /**
     * A null item shows as empty text in both the display and the editor.
     */
    private String currentText() {
        return getItem() == null ? "" : getItem();
    }
}
