/*
 * Callback run after the user clicks a colour in ColorSwatchPicker.
 */
package talnonix.flashcard.view;

public interface ColorSelectionListener {
    public void onColorSelected();
}
