/*
 * Drives the collection editor through its user interface and checks each result in both the card
 * table and the collection file read back with cardsIn. Each test builds a collection from
 * alternating front and back strings, so open("go", "went", "see", "saw") yields cards 1:go and
 * 2:see. It then starts the application on that collection and clicks, types or sets editor HTML
 * directly. The tests cover adding, refusing, editing, cancelling, deleting from a sorted table,
 * searching, the info dialog, closing and starting anew, and how a palette colour is stored and
 * then shown under the other theme.
 */
package talnonix.flashcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

import app.AppUtils;
import app.Constants;
import talnonix.flashcard.model.Card;
import talnonix.flashcard.view.html.JHTMLEditor;

class CardEditorTest extends AppTest {

    /**
     * Collection file of the running test, set by open and read back by the assertions.
     */
    private String path;

    private void open(String... sides) throws Exception {
        path = collection("verbs", sides);
        start(path);
    }

    private TableView<Card> table() {
        return lookup("#tableViewCards").queryTableView();
    }

    private JHTMLEditor editor(String id) {
        return lookup(id).queryAs(JHTMLEditor.class);
    }

    /**
     * Joins id and plain front as "id:front", so a single list comparison checks both the order
     * and the numbering of the cards.
     */
    private List<String> fronts(List<Card> cards) {
        return cards.stream().map(card -> card.getId() + ":" + card.getPureFront()).collect(Collectors.toList());
    }

    private String message() {
        return lookup("#messageLabel").queryAs(Label.class).getText();
    }

    @Test
    void addCard() throws Exception {
        open("go", "went");
        type("#inputFront", "see");
        type("#inputBack", "saw");
        clickOn("#btnAddCard");

        // The table and the file both hold the new card as number 2, and the front editor is
        // cleared for the next card.
        assertEquals(List.of("1:go", "2:see"), fronts(table().getItems()));
        assertEquals(List.of("1:go", "2:see"), fronts(cardsIn(path)));
        assertEquals("saw", cardsIn(path).get(1).getPureBack());
        assertTrue(AppUtils.isEditorEmpty(editor("#inputFront")));
    }

    @Test
    void addCardRefusesAnEmptySideAndARepeatedFront() throws Exception {
        open("go", "went");
        type("#inputFront", "see");
        clickOn("#btnAddCard");
        // With only the front typed, the add is refused with the empty-back message and the back
        // label is shown disabled.
        assertEquals(bundle().getString("back_is_empty"), message());
        assertTrue(lookup("#labelBack").query().isDisabled());

        // setHtml lets the front match the existing card's front "go" exactly; the add is then
        // refused as a repeat, with that front in the message.
        interact(() -> editor("#inputFront").setHtml("go"));
        type("#inputBack", "gone");
        clickOn("#btnAddCard");
        assertEquals(MessageFormat.format(bundle().getString("card_is_repetitive"), "go"), message());

        // Neither refusal reached the file or the table, so only the opening card remains.
        assertEquals(1, cardsIn(path).size());
        assertEquals(1, table().getItems().size());
    }

    @Test
    void editTheSelectedCardOrCancel() throws Exception {
        open("go", "went", "see", "saw");
        clickOn("see");
        assertTrue(editor("#inputFront").getHtml().contains("see"));
        interact(() -> editor("#inputBack").setHtml("seen"));
        clickOn("#btnEditCard");

        assertEquals("seen", table().getItems().get(1).getPureBack());
        assertEquals("seen", cardsIn(path).get(1).getPureBack());
        // After the edit the editor is back in add mode, so the add button shows again.
        assertTrue(isShown("#btnAddCard"));

        clickOn("go");
        interact(() -> editor("#inputFront").setHtml("gone"));
        // Cancel drops the changed front: the editor empties and the file still holds "go".
        clickOn("#btnCancelEdit");
        assertTrue(AppUtils.isEditorEmpty(editor("#inputFront")));
        assertEquals("go", cardsIn(path).get(0).getPureFront());
    }

    @Test
    void deleteSeveralCardsInASortedTableRenumbersTableAndFile() throws Exception {
        open("a1", "b1", "a2", "b2", "a3", "b3", "a4", "b4", "a5", "b5");
        TableView<Card> table = table();
        // Sorting by the first column, descending, is done on the FX thread through interact, so
        // the rows no longer follow id order when they are clicked.
        interact(() -> {
            TableColumn<Card, ?> id = table.getColumns().get(0);
            id.setSortType(TableColumn.SortType.DESCENDING);
            table.getSortOrder().setAll(List.of(id));
        });
        clickOn("a4");
        // Holding Control adds a2 to a4 in the selection, so two cards that are not next to each
        // other are chosen.
        press(KeyCode.CONTROL).clickOn("a2").release(KeyCode.CONTROL);
        clickOn("#btnDeleteSelectedCard");

        // Cards 2 and 4 are deleted, and the three cards left are renumbered 1 to 3 in their old
        // order.
        List<String> expected = List.of("1:a1", "2:a3", "3:a5");
        assertEquals(expected, fronts(cardsIn(path)));
        // Clearing the sort order restores item order, which must then match the file.
        interact(() -> table.getSortOrder().clear());
        assertEquals(expected, fronts(table.getItems()));
    }

    @Test
    void deleteWithTheSelectionEmptiedLeavesTheCards() throws Exception {
        open("go", "went", "see", "saw");
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // The handler is installed on the FX application thread, where interact runs, so an
        // exception thrown by the delete handler is collected here and can fail the test.
        interact(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error)));
        clickOn("see");
        // Control-clicking the one selected row deselects it, so nothing is selected when delete
        // is pressed.
        press(KeyCode.CONTROL).clickOn("see").release(KeyCode.CONTROL);
        clickOn("#btnDeleteSelectedCard");

        assertEquals(List.of(), errors);
        assertEquals(List.of("1:go", "2:see"), fronts(cardsIn(path)));
    }

    @Test
    void searchEitherSideIgnoringCaseThenClear() throws Exception {
        open("Cat", "gato", "dog", "perro", "bird", "the CAT's friend");
        clickOn("#txtFieldSearch").write("cat");
        // "cat" matches card 1 by its front "Cat" and card 3 by its back "the CAT's friend", while
        // card 2 has neither; the table lists fronts, hence 1:Cat and 3:bird.
        assertEquals(List.of("1:Cat", "3:bird"), fronts(table().getItems()));

        clickOn("#btnClearSearch");
        assertEquals("", lookup("#txtFieldSearch").queryTextInputControl().getText());
        assertEquals(3, table().getItems().size());
    }

    @Test
    void collectionInfo() throws Exception {
        open("go", "went", "see", "saw");
        clickOn("#btnInfo");
        var info = dialog();

        assertEquals("verbs", info.getHeaderText());
        // Values are read by position from the labels styled label-important: a fixed text first,
        // then a date of day, month word and four-digit year, the card count with its word at
        // index 3 and a size in KB at index 4; index 2 is not checked.
        List<String> values = info.lookupAll(".label-important").stream()
                .map(node -> ((Label) node).getText()).collect(Collectors.toList());
        assertEquals("Tester", values.get(0));
        assertTrue(values.get(1).matches("\\d+ \\S+ \\d{4}"), values.get(1));
        assertEquals("2 " + bundle().getString("card"), values.get(3));
        assertTrue(values.get(4).endsWith("KB"), values.get(4));
    }

    @Test
    void closeTheCollectionOrStartANewOne() throws Exception {
        open("go", "went");
        clickOn("#btnCloseFile");
        press(dialog(), ButtonType.OK);
        assertTrue(isShown("#btnNewCollection"));
        // Confirming the close returns to the intro and clears the stored last opened path.
        assertEquals("", Main.preferences.get("LAST_OPENED_FILE_PATH", ""));

        closeWindows();
        start(path);
        // A fresh start on the same file; confirming New file opens the form for a collection
        // name, and the intro button is not visible.
        clickOn("#btnNewFile");
        press(dialog(), ButtonType.OK);
        assertTrue(isShown("#inputCollectionName"));
        assertFalse(isShown("#btnNewCollection"));
    }

    @Test
    void paletteColourIsStoredThemeFreeAndShownInTheOtherTheme() throws Exception {
        open("go", "went");
        type("#inputFront", "sun");
        // Control+A selects the typed word so the chosen colour applies to it.
        press(KeyCode.CONTROL).type(KeyCode.A).release(KeyCode.CONTROL);
        // the picker's swatch shows the colour it starts with, the palette's first
        Node picker = lookup("#inputFront .j-color-picker").query();
        assertEquals(Constants.PALETTE[0], from(picker).lookup((Node node) -> node instanceof Rectangle).queryAs(Rectangle.class).getFill());
        clickOn(picker);
        clickOn((Node node) -> node instanceof Circle && Constants.PALETTE[6].equals(((Circle) node).getFill()));
        type("#inputBack", "sol");
        clickOn("#btnAddCard");

        String stored = cardsIn(path).get(1).getFront();
        // The file holds the colour as the index token $C6 and not as the colour's hex value, so
        // the stored card does not depend on the theme.
        assertTrue(stored.contains("$C6") && !stored.contains(AppUtils.toHexString(Constants.PALETTE[6])), stored);

        closeWindows();
        // When the collection is reopened under the dark theme, the front HTML must hold the
        // seventh colour of the alternative palette instead.
        Main.preferences.put("THEME", "dark");
        start(path);
        clickOn("sun");
        assertTrue(editor("#inputFront").getHtml().contains(AppUtils.toHexString(Constants.ALT_PALETTE[6])));
    }
}
