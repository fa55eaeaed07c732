/*
 * Builds and shows styled JavaFX alerts through a chained API. The constructor maps an AlertKind
 * to an alert type, applies the dialog stylesheet, localized OK/Cancel text and a right-to-left
 * layout for the Persian locale. The with* methods then set the header, content, icon or a custom
 * layout, and each returns the same instance. Every show method hides the pane and plays a
 * DialogShowTransition that scales and fades it in; that transition reads the package-visible
 * dialogPane field.
 */
package talnonix.flashcard.view;

import app.AppUtils;
import app.Constants;

import com.jfoenix.controls.JFXCheckBox;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.Transition;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import talnonix.flashcard.Main;

public class AlertDialog
{
	private Alert alert;
	DialogPane dialogPane;
	/**
	 * Assigned only by the INFO_ONCE pane override, so it stays null for every other kind and
	 * withCheckBox then does nothing.
	 */
	JFXCheckBox checkBox;
	
	public AlertDialog(AlertKind kind)
	{
		alert = new Alert(alertTypeOf(kind));
		if (kind == AlertKind.INFO_ONCE ||
			kind == AlertKind.INFORMATION ||
			kind == AlertKind.CONFIRMATION)
		{
			// Clearing the graphic hides the alert type's default icon; ERROR keeps its icon.
			alert.setGraphic(null);
		}
		alert.setHeaderText("");
		alert.initStyle(StageStyle.TRANSPARENT);
		
		if (kind == AlertKind.INFO_ONCE)
		{
			// replace the details button with a "don't show again" check box
			alert.setDialogPane(new DialogPane()
			{
				@Override
				protected Node createDetailsButton()
				{
					checkBox = new JFXCheckBox();
					checkBox.setText("Don't show again");
					checkBox.setEllipsisString("");
					
					return checkBox;
				}
			});
			// A replacement pane starts with no buttons, so the OK the alert type would have
			// supplied must be added by hand.
			alert.getDialogPane().getButtonTypes().add(ButtonType.OK);
		}
		
		// Read after a possible pane replacement, so it refers to the pane actually shown.
		dialogPane = alert.getDialogPane();
		AppUtils.applyStylesheet(dialogPane, "dialog-style.css");
		dialogPane.getStyleClass().add("myDialog");
		// Together with the transparent stage style, this leaves only the styled pane visible,
		// with no window background behind it.
		dialogPane.getScene().setFill(Color.TRANSPARENT);
		
		ResourceBundle bundle = AppUtils.getBundle();
		
		// Every kind has an OK button, from its alert type or, for INFO_ONCE, added above.
		Button ok = (Button) dialogPane.lookupButton(ButtonType.OK);
		ok.setText(bundle.getString("ok"));
		
		if (kind == AlertKind.CONFIRMATION)
		{
			Button cancel = (Button) dialogPane.lookupButton(ButtonType.CANCEL);
			cancel.setText(bundle.getString("cancel"));
		}
		
		if (bundle.getLocale().equals(Constants.PERSIAN_LOCALE))
		{
			dialogPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		}
		
		if (kind == AlertKind.INFO_ONCE)
		{
			// these lines cause to show the "Details" button of the dialog
			// such that it just shows a check box as the there is not any content to expand!
			dialogPane.setExpandableContent(new Group());
			dialogPane.setExpanded(true);
		}
	}
	
	public AlertDialog withHeader(String header)
	{
		alert.setHeaderText(header);
		return this;
	}
	
	public AlertDialog withContent(String content)
	{
		alert.setContentText(content);
		return this;
	}
	
	public AlertDialog withCheckBox(String text, String key)
	{
		if (checkBox != null)
		{
			checkBox.setText(text);
			// The preference is written on every toggle, so the stored value always matches the
			// box's last state, however the dialog is closed.
			checkBox.setOnAction(event -> Main.preferences.putBoolean(key, checkBox.isSelected()));
		}
		return this;
	}
	
	public AlertDialog withOkText(String okText)
	{
		Button ok = (Button) dialogPane.lookupButton(ButtonType.OK);
		ok.setText(okText);
		return this;
	}
	
	public AlertDialog withIcon(String url)
	{
		// The name is resolved under the /icon/ classpath folder, so withIcon("a.png") loads
		// /icon/a.png.
		alert.setGraphic(new ImageView(new Image("/icon/" + url)));
		return this;
	}
	
	public void show()
	{
		alert.show();
		// Hidden right after showing so the window exists but the pane appears only when the
		// transition makes it visible.
		dialogPane.setVisible(false);
		createShowTransition().play();
	}
	
	public void showAndWait()
	{
		// The transition must start before showAndWait, because that call blocks until the dialog
		// closes.
		dialogPane.setVisible(false);
		createShowTransition().play();
		alert.showAndWait();
	}
	
	public Optional<ButtonType> showAndWaitResult()
	{
		dialogPane.setVisible(false);
		createShowTransition().play();
		// The result is empty or the button the user pressed, e.g. CANCEL on a CONFIRMATION
		// dialog.
		return alert.showAndWait();
	}
	
	public AlertDialog withColorsHint()
	{
		GridPane gridPane = new GridPane();
		gridPane.setHgap(20);
		gridPane.setVgap(20);
		gridPane.setPadding(new Insets(20, 15, 20, 15));
		Label label = new Label(AppUtils
			.getBundle().getString("colors_adapt"));
		label.setMaxWidth(600);
		label.setWrapText(true);
		
		ImageView view1 = new ImageView(new Image("/icon/sc_light_text.png"));
		ImageView view2 = new ImageView(new Image("/icon/sc_dark_text.png"));
		
		// The label spans both columns of row 0, and the two sample images sit side by side in row
		// 1.
		gridPane.add(label, 0, 0, 2, 1);
		gridPane.add(view1, 0, 1);
		gridPane.add(view2, 1, 1);
		dialogPane.setContent(gridPane);
		return this;
	}
	
	/**
	 * Expects at least five entries in order: creator, creation date, modification date, card
	 * count and file size; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public AlertDialog withCreatorInfo(String[] infos)
	{
		alert.setGraphic(new ImageView(new Image("/icon/ic_info_32.png")));
		
		GridPane creatorInfo = new GridPane();
		creatorInfo.setHgap(10);
		creatorInfo.setVgap(10);
		creatorInfo.setPadding(new Insets(20, 15, 20, 15));
		creatorInfo.setMinWidth(300);
		
		Label creatorString = new Label(AppUtils
			.getBundle().getString("creator_name") + ": ");
		Label creatorValue = new Label(infos[0]);
		Label creationDateString = new Label(AppUtils
			.getBundle().getString("create_date") + ": ");
		Label creationDateValue = new Label(infos[1]);
		Label modificationDateString = new Label(AppUtils
			.getBundle().getString("modify_date") + ": ");
		Label modificationDateValue = new Label(infos[2]);
		
		Separator separator = new Separator(Orientation.HORIZONTAL);
		separator.prefWidthProperty().bind(creatorInfo.widthProperty());
		separator.setPadding(new Insets(10, 0, 10, 0));
		
		Label noteCountString = new Label(AppUtils
			.getBundle().getString("added_cards") + ": ");
		Label noteCountValue = new Label(infos[3]);
		Label sizeString = new Label(AppUtils
			.getBundle().getString("file_size") + ": ");
		Label sizeValue = new Label(infos[4]);
		
		// Each Label starts with the "label" style class at index 0; removing it leaves only
		// "label-important" to style the values.
		creatorValue
			.getStyleClass().remove(0);
		creationDateValue.getStyleClass().remove(0);
		modificationDateValue.getStyleClass().remove(0);
		noteCountValue.getStyleClass().remove(0);
		sizeValue.getStyleClass().remove(0);
		
		creatorValue.getStyleClass().add("label-important");
		creationDateValue.getStyleClass().add("label-important");
		modificationDateValue.getStyleClass().add("label-important");
		noteCountValue.getStyleClass().add("label-important");
		sizeValue.getStyleClass().add("label-important");
		
		creatorInfo.add(creatorString, 0, 0);
		creatorInfo.add(creatorValue, 1, 0);
		creatorInfo.add(creationDateString, 0, 1);
		creatorInfo.add(creationDateValue, 1, 1);
		creatorInfo.add(modificationDateString, 0, 2);
		creatorInfo.add(modificationDateValue, 1, 2);
		// The separator spans both columns in row 3 and splits the dates from the count and size
		// rows.
		creatorInfo.add(separator, 0, 3, 2, 1);
		creatorInfo.add(noteCountString, 0, 4);
		creatorInfo.add(noteCountValue, 1, 4);
		creatorInfo.add(sizeString, 0, 5);
		creatorInfo.add(sizeValue, 1, 5);
		
		dialogPane.setContent(creatorInfo);
		return this;
	}
	
	public AlertDialog withUpdateContent(VBox content)
	{
		alert.setGraphic(new ImageView(new Image("/icon/ic_new_update.png")));
		content.setSpacing(10);
		content.setPadding(new Insets(15, 0, 15, 0));
		ScrollPane container = new ScrollPane(content);
		container.setMinWidth(500);
		container.setFitToWidth(true);
		// Content taller than 300 pixels scrolls, and fitToWidth makes it follow the scroll pane's
		// width.
		container.setPrefViewportHeight(300);
		dialogPane.setContent(container);
		return this;
	}
	
	public AlertDialog withProgress(
		CircularProgressIndicator circleProgress,
		Label workStatus)
	{
		alert.setGraphic(new ImageView(new Image("/icon/ic_downloading_updates.png")));
		VBox container = new VBox(circleProgress, workStatus);
		container.setSpacing(20);
		container.setPadding(new Insets(50, 20, 20, 20));
		container.setPrefWidth(400);
		container.setAlignment(Pos.CENTER);
		dialogPane.setContent(container);
		// OK stays disabled until enableOk is called, so the user cannot close the dialog while
		// work is in progress.
		dialogPane.lookupButton(ButtonType.OK).setDisable(true);
		return this;
	}
	
	public AlertDialog withMinWidth(double width)
	{
		dialogPane.setMinWidth(width);
		return this;
	}
	
	public void enableOk()
	{
		dialogPane.lookupButton(ButtonType.OK).setDisable(false);
	}
	
	public Alert getAlert()
	{
		return alert;
	}
	
	private AlertType alertTypeOf(AlertKind kind)
	{
		switch (kind)
		{
			case INFORMATION:
			case INFO_ONCE:
				return AlertType.INFORMATION;
			case CONFIRMATION:
				return AlertType.CONFIRMATION;
			case ERROR:
				return AlertType.ERROR;
		}
		// A switch statement over an enum is not exhaustive to the compiler, so a return is needed
		// after it.
		return AlertType.INFORMATION;
	}
	
	private Transition createShowTransition()
	{
		DialogShowTransition transition = null;
		if (dialogPane != null)
		{
			// Starting at scale zero keeps the pane collapsed until the transition's first frame
			// runs.
			dialogPane.setScaleX(0);
			dialogPane.setScaleY(0);
			transition = new DialogShowTransition(this);
		}
		return transition;
	}
}
