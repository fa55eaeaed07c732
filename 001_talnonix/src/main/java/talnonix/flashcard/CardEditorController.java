/*
 * Drives the main card-editing screen of a flashcard collection: a table of cards backed by a
 * FlashcardDatabase, two HTML editors for a card's front and back, and an optional image and audio
 * for each side. The source list cards feeds a FilteredList for the search box and a SortedList
 * bound to the table's sort order, so add, edit and delete act on cards and on the database
 * together. Clicking a row loads that card into the editors and switches to edit mode; choosing,
 * editing or removing media changes the four media path fields, which are handed to the Card on
 * add or edit. A modified flag, raised by list changes and edits, decides on save whether the
 * database's modify date is updated before it is compacted and closed.
 */
package talnonix.flashcard;

import app.AppUtils;
import app.BundleControl;
import app.ByteSizeFormatter;
import app.Constants;
import app.FlashcardDatabase;
import app.ImageFiles;
import app.ImageTransformException;
import app.MediaFiles;
import app.PersianCalendar;

import animation.NodeFadeAnimator;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;

import talnonix.flashcard.model.Card;
import talnonix.flashcard.view.AlertDialog;
import talnonix.flashcard.view.AlertKind;
import talnonix.flashcard.view.html.JHTMLEditor;

public class CardEditorController extends BaseController implements Initializable {

	@FXML
	private Label labelFront, labelBack;
	@FXML
	private JHTMLEditor inputFront, inputBack;
	@FXML
	private Button btnAddFrontImage, btnAddFrontAudio;
	@FXML
	private Button btnAddBackImage, btnAddBackAudio;
	@FXML
	private Button btnAddCard, btnCancelEdit, btnEditCard;
	@FXML
	private Button btnDeleteSelectedCard;
	@FXML
	private AnchorPane paneImage, paneAudio;
	@FXML
	private ImageView imgFront, imgBack;
	@FXML
	private Button btnPlayAudioFront, btnPlayAudioBack;
	@FXML
	private Button btnRemoveImageFront, btnRemoveImageBack;
	@FXML
	private Button btnRemoveAudioFront, btnRemoveAudioBack;
	@FXML
	private TableView<Card> tableViewCards;
	@FXML
	private TableColumn<Card, Integer> columnId;
	@FXML
	private TableColumn<Card, String> columnFront, columnBack;
	@FXML
	private ScrollPane scrollPane;
	@FXML
	private GridPane gridPane;
	@FXML
	private VBox messageBar;
	@FXML
	private Label messageLabel;
	@FXML
	private TextField txtFieldSearch;
	@FXML
	private FontAwesomeIconView btnClearSearch;

	/**
	 * Strings of the loaded main screen, kept from initialize for titles and messages.
	 */
	private ResourceBundle bundle;
	/**
	 * Open database of the current collection; replaced on every open or create and closed by
	 * saveCollection.
	 */
	private FlashcardDatabase collection;

	/**
	 * Id of the card last loaded into the editors from the table; set to 0 when the collection is
	 * closed.
	 */
	private int selectedCardId;

	/**
	 * Source list of all cards; the table shows a filtered, sorted view of it, so cards must be
	 * changed here and not through the table's items.
	 */
	private ObservableList<Card> cards;
	/**
	 * Set by any change to cards and by a successful edit; cleared by opening, closing or saving a
	 * collection.
	 */
	private boolean modified = false;

	/**
	 * Each media path has three states: empty means nothing new and the database's media is used,
	 * a temp-file path means newly chosen or edited media, and a REMOVED_* constant marks media
	 * removed by the user.
	 */
	private String collectionPath = "", frontImagePath = "", backImagePath = "",
			frontAudioPath = "", backAudioPath = "";


	/**
	 * Shared by both image views; the side is told apart by comparing event.getSource() with
	 * imgFront. The editor window is modal, so the code after showAndWait runs only once it is
	 * closed.
	 */
	private EventHandler<MouseEvent> imageClickHandler = event -> {

		// Open image edit window for this card image
		ResourceBundle bundle = AppUtils.getBundle();
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/image_edit.fxml"),
				                       							bundle);
		Parent root = null;
		try {
			root = loader.load();
			AppUtils.applyStylesheet(root, "image-edit-theme.css");
		} catch (IOException e) {
			e.printStackTrace();
		}
		ImageEditController imageEditController = loader.getController();

		if (event.getSource() == imgFront) {
			// An empty path means no new image was picked for this card yet, so the stored image
			// is handed to the editor together with the temp file it should write to.
			if (frontImagePath.isEmpty())
				// Load front image to temp directory and set it as load address for image edit
				imageEditController.setImageFile(
						Constants.TEMP_DIR + File.separator + Constants.TEMP_IMG_FRONT,
						MediaFiles.loadFrontImage(collection, selectedCardId));
			else
				imageEditController.loadImage(frontImagePath);
		}
		else {
			if (backImagePath.isEmpty())
				// Load back image to temp directory and set it as load address for image edit
				imageEditController.setImageFile(
						Constants.TEMP_DIR + File.separator + Constants.TEMP_IMG_BACK,
						MediaFiles.loadBackImage(collection, selectedCardId));
			else
				imageEditController.loadImage(backImagePath);
		}

		Stage newStage = new Stage();
		newStage.setScene(new Scene(root, ImageEditController.MAX_WIDTH_LARGE, ImageEditController.MAX_HEIGHT_LARGE));
		newStage.setTitle(bundle.getString("image_edit"));
		newStage.getIcons().add(
				new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
		newStage.setMinWidth(500);
		newStage.setMinHeight(400);
		newStage.initModality(Modality.APPLICATION_MODAL);
		// Blocks until the image editor is closed, so isModified below reflects the finished edit.
		newStage.showAndWait();

		// Update the front/back image if edited
		if (imageEditController.isModified())
			if (event.getSource() == imgFront)
				frontImagePath = Constants.TEMP_DIR + File.separator + Constants.TEMP_IMG_FRONT;
			else
				backImagePath = Constants.TEMP_DIR + File.separator + Constants.TEMP_IMG_BACK;

		// Load shown image
		if (event.getSource() == imgFront) {
			Image frontImage;
			// A path set by an earlier choice or by this edit wins; with an empty path the image
			// is read again from the database, so closing the editor unchanged leaves the stored
			// image shown.
			if (!frontImagePath.isEmpty())
				frontImage = new Image(new File(frontImagePath).toURI().toString());
			else
				frontImage = MediaFiles.loadFrontImage(collection, selectedCardId);
			imgFront.setImage(frontImage);
		}
		else {
			Image backImage;
			if (!backImagePath.isEmpty())
				backImage = new Image(new File(backImagePath).toURI().toString());
			else
				backImage = MediaFiles.loadBackImage(collection, selectedCardId);
			imgBack.setImage(backImage);
		}

	};


	@Override
	public void initialize(URL url, ResourceBundle bundle) {

		this.bundle = bundle;

		// Define columns of the table showing the pairs of cards
		columnId.setCellValueFactory(new PropertyValueFactory<>(Card.ID));
		columnFront.setCellValueFactory(new PropertyValueFactory<>(Card.PURE_FRONT));
		columnBack.setCellValueFactory(new PropertyValueFactory<>(Card.PURE_BACK));

		// Allow multiple selection of rows of the table
		tableViewCards.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		// Handle events of editing the selected row of the table
		tableViewCards.setOnMouseClicked(event -> {
			// Only a primary-button click with a selected row loads a card; other clicks leave the
			// editors untouched.
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				Card selectedCard = tableViewCards.getSelectionModel().getSelectedItem();
				if (selectedCard != null) {
					selectedCardId = selectedCard.getId();
					inputFront.setHtml(AppUtils.restoreColors(selectedCard.getFront()));
					inputBack.setHtml(AppUtils.restoreColors(selectedCard.getBack()));

					// Clearing all four paths makes media come from the database for this card,
					// dropping any media chosen for the card shown before.
					frontImagePath = "";
					backImagePath = "";
					frontAudioPath = "";
					backAudioPath = "";
					// Show front image/audio if exists
					if (collection.hasFrontImage(selectedCardId)) {
						Image frontImage = MediaFiles.loadFrontImage(collection, selectedCardId);
						setFrontImageShown(true);
						imgFront.setImage(frontImage);
					}
					else
						setFrontImageShown(false);
					if (collection.hasBackImage(selectedCardId)) {
						Image backImage = MediaFiles.loadBackImage(collection, selectedCardId);
						setBackImageShown(true);
						imgBack.setImage(backImage);
					}
					else
						setBackImageShown(false);
					// The audio panes only show play buttons; the audio itself is written out on
					// demand when play is pressed.
					setFrontAudioShown(collection.hasFrontAudio(selectedCardId));
					setBackAudioShown(collection.hasBackAudio(selectedCardId));

					setEditMode(true);
				}
			}
		});

		// The items in the table have already been set; they're contained in the cards list
		cards = tableViewCards.getItems();

		// Adding or removing cards means the collection is modified
		cards.addListener((ListChangeListener<Card>) c -> {
			// Fires for any change, including the cards added by loadCards, so openCollectionFile
			// resets the flag after loading.
			modified = true;
		});

		// Open the image editor when a card image is clicked
		imgFront.setOnMouseClicked(imageClickHandler);
		imgBack.setOnMouseClicked(imageClickHandler);
		imgFront.setCursor(Cursor.HAND);
		imgBack.setCursor(Cursor.HAND);

		// Image size corresponding to the current window size
		scrollPane.widthProperty().addListener((observable, oldValue, newValue) -> {
			// Splits the pane width between the two images after leaving 200 pixels; for example a
			// width of 1000 gives 400 for each image. Only visible images are resized, since
			// hidden ones may hold no image.
			double imageWidth = (Double) newValue;
			imageWidth = (imageWidth - 200) / 2;
			if (imgFront.isVisible())
				fitImageToWidth(imgFront, imageWidth);
			if (imgBack.isVisible())
				fitImageToWidth(imgBack, imageWidth);
		});

		// Prevent space key to scroll down
		scrollPane.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			// Consuming SPACE stops the scroll pane from scrolling, so the key is left for typing.
			if (event.getCode() == KeyCode.SPACE)
				event.consume();
		});
		gridPane.setOnScroll(event -> {
			// Scrolls four times the wheel delta, scaled by the content height into the 0..1 range
			// of the vvalue; for example deltaY 40 over a height of 1600 moves the vvalue up by
			// 0.1.
			double deltaY = event.getDeltaY() * 4;
			double height = scrollPane.getContent().getBoundsInLocal().getHeight();
			double vValue = scrollPane.getVvalue();
			scrollPane.setVvalue(vValue + -deltaY / height);
		});

		// Filter the cards of the table by the search phrase
		FilteredList<Card> filteredList = new FilteredList<>(cards, c -> true);
		txtFieldSearch.textProperty().addListener((observable, oldValue, newValue) -> {
			// A new predicate is set on every text change. The match is a case-insensitive
			// substring test on the tag-free front or back, so "Cat" matches a card reading
			// "concatenate"; a null or empty phrase shows every card.
			filteredList.setPredicate(card -> {
				if (newValue == null || newValue.isEmpty())
					return true;
				String lowerCasePhrase = newValue.toLowerCase();
				if (card.getPureFront().toLowerCase().contains(lowerCasePhrase))
					return true;
				else if (card.getPureBack().toLowerCase().contains(lowerCasePhrase))
					return true;
				return false;
			});
		});
		// The SortedList takes the table's comparator, so clicking a column header sorts the
		// filtered view while cards keeps its own order.
		SortedList<Card> sortedList = new SortedList<>(filteredList);
		sortedList.comparatorProperty().bind(tableViewCards.comparatorProperty());
		tableViewCards.setItems(sortedList);

		// Clearing the text fires the listener above with an empty phrase, which shows all cards
		// again.
		btnClearSearch.setOnMouseClicked(event -> {
			txtFieldSearch.clear();
		});
	}

	@FXML
	private void onBtnClicked_addCard() {
		// Get card data from the inputs
		int id = cards.size() + 1;
		Card newCard = new Card(id, AppUtils.sanitizeHtml(inputFront.getHtml()),
									AppUtils.sanitizeHtml(inputBack.getHtml()),
									frontImagePath, backImagePath,
									frontAudioPath, backAudioPath);
		// An incomplete card is neither stored nor added; the labels of the empty sides are
		// disabled and their messages joined.
		if (newCard.isCardComplete()) {
			// Fronts must be unique by their tag-free text, compared exactly and case-sensitively.
			if (hasRepeatedFront(newCard.getPureFront())) {
				showMessage(MessageFormat.format(bundle.getString("card_is_repetitive"), 
							newCard.getPureFront()));
				// Disabling labelFront marks the front as the side at fault.
				labelFront.setDisable(true);
				labelBack.setDisable(false);
			}
			else {
				// The card is added to the list and inserted into the database together, and the
				// editor is cleared only on success, so a rejected card stays in the inputs.
				cards.add(newCard);
				collection.insertCard(newCard);
				clearEditor();
			}
		}
		else {
			// Show error message about the empty sides
			labelFront.setDisable(newCard.getPureFront().isEmpty());
			labelBack.setDisable(newCard.getPureBack().isEmpty());
			// With both sides empty the message is the front text, two spaces, then the back text.
			String errorMsg = newCard.getPureFront().isEmpty() ?
								bundle.getString("front_is_empty") + "  " : "";
			errorMsg += newCard.getPureBack().isEmpty() ? bundle.getString("back_is_empty") : "";
			showMessage(errorMsg);
		}
	}

	/**
	 * Looks the card up by position selectedCardId - 1, which depends on each id being its
	 * position plus one in cards, as adding and renumberCards keep it.
	 */
	@FXML
	private void onBtnClicked_editCard() {
		// Get selected card from the table
		Card card = cards.get(selectedCardId - 1);

		// Get card data from the inputs
		String front = AppUtils.sanitizeHtml(inputFront.getHtml());
		String back = AppUtils.sanitizeHtml(inputBack.getHtml());

		// Emptiness is judged on the editors themselves here, not on the card's tag-free text as
		// in adding.
		if (!AppUtils.isEditorEmpty(inputFront) && !AppUtils.isEditorEmpty(inputBack)) {
			String innerFront = AppUtils.stripTags(front);
			// The duplicate check is skipped when the front text is unchanged, so the card is not
			// counted as a duplicate of itself.
			if (!innerFront.equals(card.getPureFront()) && hasRepeatedFront(innerFront)) {
				showMessage(MessageFormat.format(bundle.getString("card_is_repetitive"),
							innerFront));
				labelFront.setDisable(true);
				labelBack.setDisable(false);
			}
			else {
				// Change properties of the selected card
				card.setFront(front);
				card.setBack(back);
				card.setImagePathFront(frontImagePath);
				card.setImagePathBack(backImagePath);
				card.setAudioPathFront(frontAudioPath);
				card.setAudioPathBack(backAudioPath);

				// The card object is changed in place, so the list holds no new element and the
				// list listener does not fire; hence the refresh and the explicit modified flag.
				collection.updateCard(card);

				tableViewCards.refresh();
				modified = true;

				// Leaving edit mode also clears the editor and the media paths.
				setEditMode(false);
			}
		}
		else {
			// Show error message about empty editors
			String emptyFields = "";
			// Each empty editor disables its label and adds its message, as when adding a card.
			if (AppUtils.isEditorEmpty(inputFront)) {
				labelFront.setDisable(true);
				emptyFields = bundle.getString("front_is_empty") + "  ";
			}
			if (AppUtils.isEditorEmpty(inputBack)) {
				labelBack.setDisable(true);
				emptyFields += bundle.getString("back_is_empty");
			}
			showMessage(emptyFields);
		}
	}

	@FXML
	private void onBtnClicked_deleteSelectedCards() {
		// The selection comes from the sorted view, so the selected rows may be in any order;
		// their ids are collected first.
		ObservableList<Card> selectedRows = tableViewCards.getSelectionModel().getSelectedItems();

		// Extract ids of the cards being deleted
		ArrayList<Integer> ids = new ArrayList<>();
		for (Card f : selectedRows)
			ids.add(f.getId());
		// The selection may have been emptied (e.g. by ctrl-clicking the row) while the button shows
		if (ids.isEmpty())
			return;

		// Delete cards from the database and renumber the remaining ones
		collection.deleteCards(ids);
		// The database renumbers from the smallest deleted id onward, while the in-memory list is
		// renumbered in full below.
		collection.renumberCardsFrom(Collections.min(ids));

		// Delete selected cards from the saved table and renumber them
		cards.removeAll(selectedRows);
		// Set explicitly even though removeAll fires the list listener and sets it too.
		modified = true;

		// Renumbering from 1 restores the id-equals-position rule that editing depends on.
		renumberCards();
		// Cleared after removal so no stale rows stay selected.
		tableViewCards.getSelectionModel().clearSelection();

		setEditMode(false);
	}

	@FXML
	private void onBtnClicked_cancelEdit() {
		// Switching back to add mode discards the editor contents and any media chosen but not
		// saved.
		setEditMode(false);
	}

	// Show a dialog and then open the selected collection file
	public void openCollection() {
		// Opens another collection file, closing and saving the current one first.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(bundle.getString("open_collection"));
		// Extension filter
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("Talnonix collection", "*.litf"),
				new ExtensionFilter("All files", "*.*"));
		// Set the initial directory to the last-saved directory
		File initialDir = new File(Main.preferences.get(Constants.LAST_SAVED_DIR_KEY, ""));
		// The remembered directory is used only when it can be read; otherwise the chooser's own
		// default is used.
		if (initialDir.canRead())
			fileChooser.setInitialDirectory(initialDir);
		// Get the chosen file
		File file = fileChooser.showOpenDialog(null);
		if (file != null) {
			// The current collection is saved and closed and the list emptied before the new file
			// is loaded into it.
			closeCollection();
			openCollectionFile(file.getAbsolutePath());
		}
	}

	public void confirmNewCollection() {
		Optional<ButtonType> result = new AlertDialog(AlertKind.CONFIRMATION)
				.withHeader(bundle.getString("close_and_create_collection"))
				.withContent(bundle.getString("close_collection_message"))
				.withOkText(bundle.getString("new_collection"))
				.showAndWaitResult();
		// Only an OK press saves and returns to the intro screen; any other button leaves the
		// collection open.
		if (result.get() == ButtonType.OK) {
			saveCollection();
			// Clearing the remembered file path means the last collection is not reopened from
			// this value.
			Main.preferences.put(Constants.LAST_OPENED_FILE_PATH_KEY, "");
			// showIntroScreen returns the intro controller, used here to switch it straight to its
			// create pane.
			StartController controller = showIntroScreen();
			controller.showCreatePane();
		}
	}

	public void confirmCloseCollection() {
		Optional<ButtonType> result = new AlertDialog(AlertKind.CONFIRMATION)
				.withHeader(bundle.getString("close_collection"))
				.withContent(bundle.getString("close_collection_message"))
				.withOkText(bundle.getString("close"))
				.showAndWaitResult();
		// Saves, closes and returns to the intro screen on OK, then forgets the last opened file.
		if (result.get() == ButtonType.OK) {
			saveCollection();
			showIntroScreen();
			Main.preferences.put(Constants.LAST_OPENED_FILE_PATH_KEY, "");
		}
	}

	public void showCollectionInfo() {
		// The two entries of getDates() are shown as Persian calendar dates; the size is the
		// length of the collection file on disk, shown through ByteSizeFormatter.
		String[] properties = {collection.getCreatorName(),
				PersianCalendar.formatPersianDate(collection.getDates()[0]),
				PersianCalendar.formatPersianDate(collection.getDates()[1]),
				collection.getCardCount() + " " + bundle.getString("card"),
				ByteSizeFormatter.format(new File(collectionPath).length())};
		new AlertDialog(AlertKind.INFORMATION)
				.withHeader(collection.getCollectionName())
				.withCreatorInfo(properties)
				.showAndWait();
	}

	/**
	 * Opens the modal publish window with this controller passed in, then reopens the database if
	 * the window closed it.
	 */
	public void publishCollection() {
		ResourceBundle bundle = AppUtils.getBundle();
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/publish.fxml"),
															bundle);
		Parent root = null;
		try {
			root = loader.load();
			AppUtils.applyStylesheet(root, "publish-theme.css");
		} catch (IOException e) {
			e.printStackTrace();
		}
		PublishController publishController = loader.getController();
		// The publish window gets this controller, from which it can reach the database and
		// collection path.
		publishController.setCollection(this);
		// The preference defaults to "fa", in which case the window is laid out right to left.
		if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa"))
			root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		
		Stage stage = new Stage();
		stage.setScene(new Scene(root, PublishController.WIDTH, PublishController.HEIGHT));
		stage.setTitle(AppUtils.getBundle().getString("publish_collection"));
		stage.getIcons().add(
				new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setResizable(false);
		stage.sizeToScene();
		// After the modal window closes, createCollection only replaces the database handle on the
		// same path; the cards list is left as it was.
		stage.showAndWait();

		// Reopen the collection if it was closed
		if (collection.isClosed())
			createCollection(collectionPath);
	}

	/**
	 * Lets the user pick an image for the front; the picked file is copied into a fixed temp file,
	 * which becomes the front image path.
	 */
	@FXML
	private void onBtnClicked_imageFront() {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(bundle.getString("select_front_image"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("All Images", "*.*"),
				new ExtensionFilter("JPG", "*.jpg"),
				new ExtensionFilter("PNG", "*.png"));

		// Set the initial directory to the last directory used (if exists), else auto
		File initialDir = new File(Main.preferences.get(Constants.LAST_IMAGE_DIR_KEY, ""));
		if (initialDir.canRead())
			fileChooser.setInitialDirectory(initialDir);

		File file = fileChooser.showOpenDialog(null);
		// A cancelled chooser returns null and nothing changes.
		if (file != null) {
			setFrontImageShown(true);
			
			frontImagePath = Constants.TEMP_DIR + File.separator + Constants.TEMP_IMG_FRONT;
			// The image is loaded and written to the temp path with a rotation of 0; a failed
			// write is only printed, and the temp file is then read back for display.
			Image frontImage = ImageFiles.load(file);
			try {
				ImageFiles.saveRotated(frontImagePath, frontImage, 0);
			} catch (ImageTransformException e) {
				e.printStackTrace();
			}
			frontImage = new Image(new File(frontImagePath).toURI().toString());
			imgFront.setImage(frontImage);
			// Uses the same width rule as the scroll pane width listener, so the new image matches
			// the current window.
			fitImageToWidth(imgFront, (scrollPane.getWidth() - 200) / 2);

			// Insert card image into the front input
			if (AppUtils.isEditorEmpty(inputFront))
				inputFront.insertText(Constants.IMAGE_ARG + file.getName());

			// The picked file's folder becomes the next starting folder for image choosers on both
			// sides.
			Main.preferences.put(Constants.LAST_IMAGE_DIR_KEY,file.getParent());
		}
	}

	/**
	 * Same steps as onBtnClicked_imageFront, applied to the back image, its temp file and the back
	 * editor.
	 */
	@FXML
	private void onBtnClicked_imageBack() {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(bundle.getString("select_back_image"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("All Images", "*.*"),
				new ExtensionFilter("JPG", "*.jpg"),
				new ExtensionFilter("PNG", "*.png"));

		// Set the initial directory to the last directory used (if exists), else auto
		File initialDir = new File(Main.preferences.get(Constants.LAST_IMAGE_DIR_KEY, ""));
		if (initialDir.canRead())
			fileChooser.setInitialDirectory(initialDir);

		File file = fileChooser.showOpenDialog(null);
		if (file != null) {
			setBackImageShown(true);
			
			backImagePath = Constants.TEMP_DIR + File.separator + Constants.TEMP_IMG_BACK;
			Image backImage = ImageFiles.load(file);
			try {
				ImageFiles.saveRotated(backImagePath, backImage, 0);
			} catch (ImageTransformException e) {
				e.printStackTrace();
			}
			backImage = new Image(new File(backImagePath).toURI().toString());
			imgBack.setImage(backImage);
			fitImageToWidth(imgBack, (scrollPane.getWidth() - 200) / 2);

			// Insert card image into the back input
			if (AppUtils.isEditorEmpty(inputBack))
				inputBack.insertText(Constants.IMAGE_ARG + file.getName());

			Main.preferences.put(Constants.LAST_IMAGE_DIR_KEY, file.getParent());
		}
	}

	/**
	 * Lets the user pick an audio file for the front; the file is copied to a fixed temp name and
	 * its absolute path kept as frontAudioPath.
	 */
	@FXML
	private void onBtnClicked_audioFront() {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(bundle.getString("select_front_audio"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("All Audios", "*.*"),
				new ExtensionFilter("MP3", "*.mp3"),
				new ExtensionFilter("AAC", "*.aac"),
				new ExtensionFilter("WAV", "*.wav"));

		// Set the initial directory to the last directory used (if exists), else auto
		File initialDir = new File(Main.preferences.get(Constants.LAST_AUDIO_DIR_KEY, ""));
		if (initialDir.canRead())
			fileChooser.setInitialDirectory(initialDir);

		File file = fileChooser.showOpenDialog(null);
		if (file != null) {
			// Show audio play button
			setFrontAudioShown(true);

			// The copy goes into TEMP_DIR under the front audio name, so a second choice
			// overwrites the first.
			MediaFiles.copyFile(file, Constants.TEMP_DIR, Constants.TEMP_AUDIO_FRONT);
			frontAudioPath = new File(Constants.TEMP_DIR + File.separator + Constants.TEMP_AUDIO_FRONT).getAbsolutePath();

			// Insert card audio into the front input
			if (AppUtils.isEditorEmpty(inputFront))
				inputFront.insertText(Constants.AUDIO_ARG + file.getName());
			
			Main.preferences.put(Constants.LAST_AUDIO_DIR_KEY, file.getParent());
		}
	}

	/**
	 * Same steps as onBtnClicked_audioFront, applied to the back audio and its temp file.
	 */
	@FXML
	private void onBtnClicked_audioBack() {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(bundle.getString("select_back_audio"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter("All Audios", "*.*"),
				new ExtensionFilter("MP3", "*.mp3"),
				new ExtensionFilter("AAC", "*.aac"),
				new ExtensionFilter("WAV", "*.wav"));

		// Set the initial directory to the last directory used (if exists), else auto
		File initialDir = new File(Main.preferences.get(Constants.LAST_AUDIO_DIR_KEY, ""));
		if (initialDir.canRead())
			fileChooser.setInitialDirectory(initialDir);

		File file = fileChooser.showOpenDialog(null);
		if (file != null) {
			// Show audio play button
			setBackAudioShown(true);

			MediaFiles.copyFile(file, Constants.TEMP_DIR, Constants.TEMP_AUDIO_BACK);
			backAudioPath = new File(Constants.TEMP_DIR + File.separator + Constants.TEMP_AUDIO_BACK).getAbsolutePath();

			// Insert card audio into the back input
			if (AppUtils.isEditorEmpty(inputBack))
				inputBack.insertText(Constants.AUDIO_ARG + file.getName());

			Main.preferences.put(Constants.LAST_AUDIO_DIR_KEY, file.getParent());
		}
	}

	@FXML
	private void onBtnClicked_playAudioFront() {
		// Load front audio from the collection if no new audio was chosen
		if (frontAudioPath.isEmpty()) {
			// The stored audio is written to the front temp file; from then on frontAudioPath
			// holds that file, so a later add or edit passes that path on to the card.
			frontAudioPath = Constants.TEMP_DIR + File.separator + Constants.TEMP_AUDIO_FRONT;
			MediaFiles.writeFrontAudio(collection, selectedCardId, frontAudioPath);
		}
		// Plays whichever file the path now names, new or copied from the database.
		playAudio(frontAudioPath);
	}

	/**
	 * Same steps as onBtnClicked_playAudioFront, for the back audio.
	 */
	@FXML
	private void onBtnClicked_playAudioBack() {
		// Load back audio from the collection if no new audio was chosen
		if (backAudioPath.isEmpty()) {
			backAudioPath = Constants.TEMP_DIR + File.separator + Constants.TEMP_AUDIO_BACK;
			MediaFiles.writeBackAudio(collection, selectedCardId, backAudioPath);
		}
		playAudio(backAudioPath);
	}

	@FXML
	private void onBtnClicked_removeImageFront() {
		// The removal marker replaces the path, so the next edit carries the removal to the card;
		// the image view is emptied and hidden.
		frontImagePath = Constants.REMOVED_IMAGE_NAME;
		imgFront.setImage(null);
		setFrontImageShown(false);
	}

	@FXML
	private void onBtnClicked_removeImageBack() {
		// Same as removing the front image, for the back side.
		backImagePath = Constants.REMOVED_IMAGE_NAME;
		imgBack.setImage(null);
		setBackImageShown(false);
	}

	@FXML
	private void onBtnClicked_removeAudioFront() {
		// Only the marker and the buttons change; no file is touched here.
		frontAudioPath = Constants.REMOVED_AUDIO_NAME;
		setFrontAudioShown(false);
	}

	@FXML
	private void onBtnClicked_removeAudioBack() {
		// Same as removing the front audio, for the back side.
		backAudioPath = Constants.REMOVED_AUDIO_NAME;
		setBackAudioShown(false);
	}

	// Clear the editor (inputs) and the attached images and audios
	private void clearEditor() {
		inputFront.clear();
		inputBack.clear();
		// Remove card images and audios
		frontImagePath = "";
		backImagePath = "";
		frontAudioPath = "";
		backAudioPath = "";
		// Hiding both images and both audios in turn also hides their shared panes.
		setFrontImageShown(false);
		setBackImageShown(false);
		setFrontAudioShown(false);
		setBackAudioShown(false);
		labelFront.setDisable(false);
		labelBack.setDisable(false);
	}

	// Renumber the current cards after deletion
	private void renumberCards() {
		// Gives cards ids 1..n in list order; the refresh is needed because changing an id does
		// not change the list.
		for (int i = 0; i < cards.size(); i++)
			cards.get(i).setId(i + 1);
		tableViewCards.refresh();
	}

	/**
	 * In edit mode the add button gives way to edit, cancel and delete; leaving edit mode restores
	 * it and clears the editor.
	 */
	private void setEditMode(boolean edit) {
		if (edit) {
			btnAddCard.setVisible(false);
			btnEditCard.setVisible(true);
			btnCancelEdit.setVisible(true);
			btnDeleteSelectedCard.setVisible(true);
		}
		else {
			btnAddCard.setVisible(true);
			btnEditCard.setVisible(false);
			btnCancelEdit.setVisible(false);
			btnDeleteSelectedCard.setVisible(false);
			clearEditor();
		}
		// Enable the front and back labels
		labelFront.setDisable(false);
		labelBack.setDisable(false);
	}

	/**
	 * Resets the editor and list for the next collection; the calls must run in this order, as the
	 * existing comment explains.
	 */
	private void closeCollection() {
		clearEditor();
		setEditMode(false);
		// saveCollection also closes the database. It runs before the list is cleared, so earlier
		// edits update the modify date; clearing fires the list listener, so modified is reset
		// after it and does not count as an edit.
		saveCollection();
		cards.clear();
		selectedCardId = 0;
		modified = false;
	}

	/**
	 * Linear scan of all cards, so each add or edit costs one pass over the list.
	 */
	private boolean hasRepeatedFront(String front) {
		for (Card c : cards)
			if (front.equals(c.getPureFront()))
				return true;
		return false;
	}

	private void setFrontImageShown(boolean visible) {
		// The shared image pane is shown when the first image appears and hidden only when the
		// back image is hidden too; for example hiding the front while the back shows leaves the
		// pane visible.
		if ((visible && !paneImage.isVisible()) || (!visible && !imgBack.isVisible())) {
			paneImage.setVisible(visible);
			paneImage.setManaged(visible);
		}
		imgFront.setVisible(visible);
		btnRemoveImageFront.setVisible(visible);
	}

	/**
	 * Mirror of setFrontImageShown; the pane is hidden only if the front image is hidden as well.
	 */
	private void setBackImageShown(boolean visible) {
		if ((visible && !paneImage.isVisible()) || (!visible && !imgFront.isVisible())) {
			paneImage.setVisible(visible);
			paneImage.setManaged(visible);
		}
		imgBack.setVisible(visible);
		btnRemoveImageBack.setVisible(visible);
	}

	private void setFrontAudioShown(boolean visible) {
		// The shared audio pane follows the same rule as the image pane, checking the back play
		// button's visibility.
		if ((visible && !paneAudio.isVisible()) || (!visible && !btnPlayAudioBack.isVisible())) {
			paneAudio.setVisible(visible);
			paneAudio.setManaged(visible);
		}
		btnPlayAudioFront.setVisible(visible);
		btnRemoveAudioFront.setVisible(visible);
	}

	/**
	 * Mirror of setFrontAudioShown, checking the front play button.
	 */
	private void setBackAudioShown(boolean visible) {
		if ((visible && !paneAudio.isVisible()) || (!visible && !btnPlayAudioFront.isVisible())) {
			paneAudio.setVisible(visible);
			paneAudio.setManaged(visible);
		}
		btnPlayAudioBack.setVisible(visible);
		btnRemoveAudioBack.setVisible(visible);
	}

	// Resize the image for the specific width while preserving the aspect ratio;
	// the shown height is limited to 400
	private void fitImageToWidth(ImageView image, double width) {
		// The fit height is left unset, so the view keeps the image's aspect ratio through its
		// width alone.
		double aspectRatio = image.getImage().getWidth() / image.getImage().getHeight();
		// The width is capped so the height stays at most 400. An 800x400 image at width 300 has a
		// ratio of 2, giving a height of 150, so the fit width is 300; a 400x800 image has a ratio
		// of 0.5, giving a height of 600, so the fit width becomes 200 and the height 400.
		if (width / aspectRatio > 400)
			image.setFitWidth(400 * aspectRatio);
		else
			image.setFitWidth(width);
	}

	// Play the audio file and display its related controls
	private void playAudio(String file) {
		// Load audio play window
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/audio_play.fxml"));
		Parent root = null;
		try {
			root = loader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The player gets the file path before the window is shown.
		AudioPlayerController controller = loader.getController();
		// Load audio file
		controller.setFile(file);

		// Show scene
		Stage newStage = new Stage();
		// Fixed 800x250 window, not resizable, modal until closed.
		newStage.setScene(new Scene(root, 800, 250));
		newStage.setTitle(AppUtils.getBundle().getString("play_audio"));
		newStage.getIcons().add(
				new Image(getClass().getResource("/icon/icon_100.png").toExternalForm()));
		newStage.initModality(Modality.APPLICATION_MODAL);
		// The player controller is disposed whenever the window hides, however it is closed.
		newStage.setOnHidden(event -> controller.dispose());
		newStage.setResizable(false);
		newStage.sizeToScene();
		newStage.showAndWait();
	}

	// Show a message in the message bar and then fade it out
	private void showMessage(String message) {
		// The bar is made visible first, and the animator's listener hides it again when the fade
		// ends.
		messageLabel.setText(message);
		messageBar.setVisible(true);
		new NodeFadeAnimator(messageBar).
				setListener(() -> messageBar.setVisible(false));
	}

	/**
	 * Must be called with the window that shows this screen, as showIntroScreen later swaps that
	 * window's scene.
	 */
	public void initStage(Stage stage) {
		setStage(stage);
		// Save the collection on close request
		stage.setOnCloseRequest(e -> {
			// Closing the window saves and closes the database, updating its modify date if cards
			// changed.
			saveCollection();
		});
	}

	/**
	 * Opens the database at the path without loading cards or checking validity, and remembers its
	 * folder as the last-saved directory.
	 */
	public void createCollection(String filePath) {
		collection = new FlashcardDatabase(filePath);
		collectionPath = filePath;
		// The parent folder becomes the starting folder for the next open dialog.
		Main.preferences.put(Constants.LAST_SAVED_DIR_KEY, new File(filePath).getParent());
	}

	/**
	 * Opens the database, loads its cards into the list when the file is a valid collection, and
	 * otherwise returns to the intro screen.
	 */
	public void openCollectionFile(String filePath) {
		collection = new FlashcardDatabase(filePath);
		collectionPath = filePath;

		// The folder is remembered even when the file turns out not to be a collection.
		Main.preferences.put(Constants.LAST_SAVED_DIR_KEY, new File(filePath).getParent());

		// Only a valid file is loaded and remembered as the last opened file.
		if (collection.isValidCollection()) {
			// Load cards
			collection.loadCards(cards);

			Main.preferences.put(Constants.LAST_OPENED_FILE_PATH_KEY, filePath);
			// Loading adds every card through the list, firing the listener; resetting here means
			// a freshly opened collection counts as unchanged.
			modified = false;
		} else {
			// Warn that the selected file isn't the collection
			new AlertDialog(AlertKind.ERROR)
					.withHeader(bundle.getString("invalid_file"))
					.withContent(bundle.getString("selected_file_isnt_collection"))
					.showAndWait();
			// Close collection file
			if (collection != null)
				collection.close();
			// On an invalid file the database is closed and the intro screen replaces this one.
			showIntroScreen();
		}
	}

	// Save and close the collection
	public void saveCollection() {
		// Does nothing before a collection has been created or opened.
		if (collection != null) {
			// Update the modify date if the cards were changed
			if (modified) {
				// The modify date is updated only if cards changed since the last load or save,
				// and the flag is cleared so a second save does not update it again.
				collection.updateModifyDate();
				modified = false;
			}
			// The database is compacted and closed on every save, so it must be reopened before
			// further use.
			collection.compact();

			collection.close();
		}
	}

	public FlashcardDatabase getCollection() {
		return collection;
	}

	/**
	 * Returns the text after the last separator; for dir/deck.litf this is deck.litf, and a path
	 * with no separator is returned whole because lastIndexOf gives -1 and the substring starts at
	 * 0.
	 */
	public String getCollectionFileName() {
		try {
			return collectionPath.substring(
					collectionPath.lastIndexOf(File.separator) + 1);
		} catch (Exception e) {
			e.printStackTrace();
			return collectionPath;
		}
	}

	public String getCollectionPath() {
		return collectionPath;
	}

	@Override
	protected URL getFxmlUrl() {
		return getClass().getResource("/fxml/main.fxml");
	}

	@Override
	protected ResourceBundle createBundle(Locale locale) {
		BundleControl bundleControl = new BundleControl();
		// Loads the "strings" bundle for the given locale through BundleControl.
		return ResourceBundle.getBundle("strings", locale, bundleControl);
	}

	@Override
	protected void onLoaded(BaseController c, LanguageOption l, ResourceBundle b, ParamBag p) {}

	@Override
	protected void onSceneLoaded(Parent root) {}

	@Override
	protected void configureHost(ParamBag params) {}
	
	/**
	 * Replaces the current scene with the intro screen at 600x470, centred, and returns its
	 * controller.
	 */
	private StartController showIntroScreen() {
		ResourceBundle bundle = AppUtils.getBundle();
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/intro.fxml"),
		                                   bundle);
		Parent root = null;
		try {
			root = loader.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stage is resized as well as given the new scene, so the intro screen opens at
		// 600x470 whatever the editor window's size.
		getStage().setScene(new Scene(root, 600, 470));
		getStage().setWidth(600);
		getStage().setHeight(470);
		getStage().centerOnScreen();
		// As in publishCollection, a missing language preference counts as "fa" and gives a
		// right-to-left layout.
		if (Main.preferences.get(Constants.LANGUAGE_KEY, "fa").equals("fa"))
			root.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		StartController startController = loader.getController();
		// The intro controller gets the same stage, so it can replace the scene again.
		startController.setStage(getStage());

		return startController;
	}
}
