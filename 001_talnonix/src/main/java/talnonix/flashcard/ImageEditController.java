/*
 * JavaFX controller for an image editing window that shows one image file and lets the user turn
 * it by quarter turns, crop it, resize it by percent with a preview, and switch between a fitted
 * view and real size. The source image stays unrotated in memory while rotation and the displayed
 * width and height track the pending turn, and the shown image is always rebuilt from that source.
 * Crop and resize overwrite the file at once and reload it through loadImage, which resets
 * rotation to 0. Done writes any remaining rotation, and the caller reads isModified after the
 * window closes.
 */
package talnonix.flashcard;

import app.ImageFiles;
import app.ImageScaler;
import app.ImageTransformException;
import app.RenderHints;
import app.AppUtils;
import app.ByteSizeFormatter;

import com.jfoenix.controls.JFXButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import talnonix.flashcard.view.ImageCropper;

public class ImageEditController implements Initializable {
	@FXML private AnchorPane anchorPaneMain;
	@FXML private ScrollPane scrollPane;
	@FXML private StackPane stackPane;
	@FXML private ImageView imageView;
	@FXML private JFXButton btnApplyCrop, btnCancelCrop;
	@FXML private JFXButton btnDone, btnCancel;
	@FXML private JFXButton btnApplyResize, btnCancelResize;
	@FXML private HBox buttonBar;
	@FXML private JFXButton btnImageRealSize;
	@FXML private JFXButton btnCrop;
	@FXML private JFXButton btnRotateLeft;
	@FXML private JFXButton btnRotateRight;
	@FXML private JFXButton btnResize;
	@FXML private TextField inputPercent;
	@FXML private HBox resizeBar;
	@FXML private Label labelTitle;
	@FXML private Label labelZoom;
	@FXML private Label labelDimensions;
	@FXML private Label labelSize;
	
	/**
	 * Pixel size of the image as displayed, not the fitted view size; the two values are swapped
	 * on every quarter turn.
	 */
	private double imageWidth;
	private double imageHeight;
	
	/**
	 * True while the view shows the image at 100%; toggled by the real size button and cleared by
	 * setImageFile.
	 */
	private boolean realSize = false;
	/**
	 * Set after a crop, a resize or a successful rotated save; never cleared once set.
	 */
	private boolean modified = false;
	/**
	 * Pending rotation in degrees, kept by rotateBy within 0, 90, 180 and 270; it lives only in
	 * memory until Done or a resize writes it.
	 */
	private int rotation = 0;
	private String filePath;
	/**
	 * Source image as loaded from disk; rotation and preview scaling build new images from it and
	 * never change it.
	 */
	private Image image;
	/**
	 * Non-null only between onAction_crop and applying or cancelling the crop.
	 */
	private ImageCropper cropSelection;
	private ResourceBundle bundle;

	private static final int ROTATE_RIGHT_DEGREES = 90;
	private static final int ROTATE_LEFT_DEGREES = -90;
	/**
	 * Smallest width and height, in pixels, that an applied resize may produce.
	 */
	private static final int MIN_OUTPUT_SIZE = 300;
	
	public static final float MAX_WIDTH_LARGE = 750f;
	public static final float MAX_HEIGHT_LARGE = 500f;

	private static final float PREVIEW_MARGIN = 40f;
	private static final float PREVIEW_HEIGHT_LIMIT = 420f;
	
	/**
	 * Largest fitted view size; fitImageView compares an image's aspect ratio with
	 * FIT_ASPECT_RATIO to pick the side that is limited.
	 */
	private static final float FIT_MAX_WIDTH = 745f;
	private static final float FIT_MAX_HEIGHT = 415f;
	private static final float FIT_ASPECT_RATIO = 1.7857143f;
	
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		this.bundle = bundle;
		// Keeps the scroll pane 80 px shorter than the main pane as the window is resized.
		anchorPaneMain
			.heightProperty()
			.addListener((ObservableValue<? extends Number> value, Number oldValue, Number newValue) ->
			scrollPane.setPrefHeight(newValue.doubleValue() - 80)
		);
		
		// Strips every non-digit from the field, so typing "12a" leaves "12"; clearing the field
		// leaves it empty, which preview and apply both reject.
		inputPercent.textProperty().addListener((value, oldValue, newValue) -> {
			if (!newValue.matches("[0-9]+")) {
				inputPercent.setText(newValue.replaceAll("[^\\d]", ""));
			} else {
				// Values over 100 revert to the previous text, so typing a 0 after "15" keeps
				// "15".
				if (Integer.parseInt(newValue) > 100) {
					inputPercent.setText(oldValue);
				}
			}
		});
	}
	
	/**
	 * Loads image given as file path into editor.
	 * @param imagePath Path to image
	 */
	public void loadImage(String imagePath) {
		File imageFile = new File(imagePath);
		Image image = new Image(imageFile.toURI().toString());
		setImageFile(imagePath, image);
	}
	
	
	/**
	 * Resets rotation and the real size state for the new image, then fits it to the view and
	 * refreshes the labels.
	 */
	public void setImageFile(String filePath, Image image) {
		this.filePath = filePath;
		this.image = image;
		
		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		rotation = 0;
		
		realSize = false;
		
		imageView.setImage(image);
		fitImageView(imageWidth, imageHeight);
		updateDimensionLabels();
	}
	
	@FXML
	private void onAction_setImageRealSize() {
		// A true realSize means the view is currently at 100%, so this click fits it again;
		// fitImageView also swaps the button icon back.
		if (realSize) {
			fitImageView(imageWidth, imageHeight);
		} else {
			imageView.setFitWidth(imageWidth);
			imageView.setFitHeight(imageHeight);
			updateRealSizeButton(false);
			labelZoom.setText("100%");
		}
		
		// The crop overlay is told about the new view size so its selection can follow the image.
		if (cropSelection != null)
			cropSelection.onImageResized();
		
		realSize = !realSize;
	}
	
	@FXML
	private void onAction_rotateImageRight() { 
		// rotateBy runs first so that applyRotation fits the view to the already swapped width and
		// height.
		rotateBy(ROTATE_RIGHT_DEGREES);
		applyRotation();
	}
	
	@FXML
	private void onAction_rotateImageLeft() {
		rotateBy(ROTATE_LEFT_DEGREES);
		applyRotation();
	}
	
	@FXML
	private void onAction_crop() 	{
		// The overlay group is added as the last child of the stack pane, and apply and cancel
		// remove the last child on that basis.
		Group group = new Group();
		cropSelection = new ImageCropper(imageView, group);
		stackPane.getChildren().add(group);
		
		// Prevent the scroll pane from panning while the crop area is dragged
		scrollPane.setPannable(false);
		// Show only crop buttons while user crops
		setCropMode(true);
	}
	
	@FXML
	private void onAction_applyCrop() {
		Bounds bounds = cropSelection.getBounds();
		// Cropping works on the image view as it is currently shown, using the selection bounds.
		ImageFiles.cropAndSave(imageView, bounds, filePath);
		
		// Reload edited image
		loadImage(filePath);
		// Mark image as modified
		modified = true;
		
		cropSelection.detach();
		cropSelection = null;
		// Removes the overlay group added by onAction_crop, which is still the last child.
		stackPane.getChildren().remove(stackPane.getChildren().size() - 1);
		
		scrollPane.setPannable(true);
		setCropMode(false);
	}
	
	@FXML
	private void onAction_cancelCrop() {
		cropSelection.detach();
		cropSelection = null;
		stackPane.getChildren().remove(stackPane.getChildren().size() - 1);
		scrollPane.setPannable(true);
		setCropMode(false);
	}
	
	@FXML
	private void onAction_resize() {
		setResizeMode(true);
		// Shows the image at its real pixel size so that preview thumbnails appear at the size
		// they will be written; realSize is left unchanged.
		imageView.setFitWidth(imageWidth);
		imageView.setFitHeight(imageHeight);
		labelZoom.setText("100%");
	}
	
	@FXML
	private void onAction_preview() {
		// Get percent from TextField; an empty field is marked as apply resize marks it
		if (inputPercent.getText().isEmpty()) {
			inputPercent.setStyle("-fx-border-color: #ff4359");
			return;
		}
		int p = Integer.parseInt(inputPercent.getText());
		// Scales the rotated image so the preview matches what the editor shows.
		BufferedImage image = SwingFXUtils.fromFXImage(rotatedImage(), null);
		
		// Get new dimensions
		int w = (int) imageWidth * p / 100;
		// The cast applies to imageHeight before the integer multiply and divide, so results
		// truncate: 1000 × 750 at 33% gives 330 × 247.
		int h = (int) imageHeight * p / 100;
		
		// Preview image scaled with quality method
		BufferedImage thumbnail = ImageScaler.scale(image, RenderHints.QUALITY, w, h);
		WritableImage thumbnailFX = SwingFXUtils.toFXImage(thumbnail, null);
		
		imageView.setFitWidth(w);
		imageView.setFitHeight(h);
		imageView.setImage(thumbnailFX);
		
		// The size label shows the byte size that ImageFiles reports for the thumbnail, not the
		// size of the file on disk.
		long size = ImageFiles.getByteSize(thumbnail);
		
		labelDimensions.setText(w + " \u00d7 " + h + " px");
		labelSize.setText(ByteSizeFormatter.format(size));
		inputPercent.setStyle("-fx-border-color: #acbdcc");
	}
	
	@FXML
	private void onAction_applyResize() {
		int percent, outputWidth, outputHeight;
		
		if (inputPercent.getText().isEmpty()) {
			inputPercent.setStyle("-fx-border-color: #ff4359");
			return;
		} else {
			try {
				percent = Integer.parseInt(inputPercent.getText());
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
		}
		
		// Both sides must reach MIN_OUTPUT_SIZE: 1000 × 750 at 35% gives 350 × 262 and is refused,
		// while 40% gives 400 × 300 and is accepted.
		outputWidth = (int) imageWidth * percent / 100;
		outputHeight = (int) imageHeight * percent / 100;
		
		// If resulting image's dimensions are smaller than MIN_OUTPUT_SIZE
		if (outputWidth < ImageEditController.MIN_OUTPUT_SIZE || outputHeight < ImageEditController.MIN_OUTPUT_SIZE) {
			// The red title and border stay until setResizeMode(false) restores the theme colours.
			labelTitle.setText(bundle.getString("resize_image") + " - " + bundle.getString("resize_error"));
			labelTitle.setStyle("-fx-text-fill: #ff4359");
			inputPercent.setStyle("-fx-border-color: #ff4359");
			return;
		}
		
		// Scale the image as shown, turned by the pending rotation, which the saved file then holds
		BufferedImage image = SwingFXUtils.fromFXImage(rotatedImage(), null);
		BufferedImage resized = ImageScaler.resize(image, outputWidth, outputHeight);
		
		// Overwrite image file
		try {
			// The file is always written in JPEG format, whatever its name or previous format.
			ImageIO.write(resized, "jpg", new File(filePath));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Reload edited image
		loadImage(filePath);
		// Mark image as modified
		modified = true;
		
		// Leaving resize mode also resets any red error styling set above.
		setResizeMode(false);
	}
	
	@FXML
	private void onAction_cancelResize() {
		// Returns to the zoom state from before resize mode, which onAction_resize does not record
		// in realSize.
		if (realSize) {
			imageView.setFitWidth(imageWidth);
			imageView.setFitHeight(imageHeight);
		} else {
			fitImageView(imageWidth, imageHeight);
		}
		// Restores the unscaled image, turned as before, that the preview replaced.
		imageView.setImage(rotatedImage());
		
		setResizeMode(false);
		updateDimensionLabels();
	}
	
	@FXML
	private void onAction_doEdit(ActionEvent event) {
		try {
			// If saving throws, modified keeps its earlier value, but the window still closes
			// below.
			ImageFiles.saveRotated(filePath, image, rotation);
			modified = true;
		} catch (ImageTransformException e) {
			e.printStackTrace();
		}
		
		// Close window
		Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
		stage.close();
	}
	
	@FXML
	private void onAction_cancel(ActionEvent event) {
		// Close window
		Stage stage = (Stage) ((Node) event.getSource()).getScene().getWindow();
		stage.close();
	}
	
	/**
	 * Example: 1600 × 900 has ratio 1.78, below FIT_ASPECT_RATIO, so it fits to height as about
	 * 738 × 415; 2000 × 1000 fits to width as 745 × 372.5; 600 × 400 is shown unchanged.
	 */
	private void fitImageView(double width, double height) {
		// Aspect ratio of image
		double ratio = width / height;
		
		if (width > FIT_MAX_WIDTH || height > FIT_MAX_HEIGHT) {
			// Wide images are fitted to width, others to height
			if (ratio >= FIT_ASPECT_RATIO) {
				imageView.setFitWidth(FIT_MAX_WIDTH);
				imageView.setFitHeight(FIT_MAX_WIDTH / ratio);
			} else {
				imageView.setFitWidth(FIT_MAX_HEIGHT * ratio);
				imageView.setFitHeight(FIT_MAX_HEIGHT);
			}
		} else {
			imageView.setFitWidth(width);
			imageView.setFitHeight(height);
		}
		
		// Zoom is the fitted width over the real width, truncated: 738 / 1600 gives 46%.
		labelZoom.setText((int) (imageView.getFitWidth() / width * 100) + "%");
		updateRealSizeButton(true);
	}
	
	/**
	 * Rotates the source image by the current rotation and shows it in the {@link ImageView}.
	 */
	private void applyRotation() {
		// Rotates the source image by the whole pending angle each time instead of turning the
		// shown image again.
		WritableImage transformedImage = null;
		
		try {
			transformedImage = ImageFiles.rotate(image, rotation);
		} catch (ImageTransformException e) {
			e.printStackTrace();
		}
		
		imageView.setImage(transformedImage);
		fitImageView(imageWidth, imageHeight);
		updateDimensionLabels();
	}
	
	/**
	 * The source image turned by the pending rotation, as the editor shows it.
	 */
	private Image rotatedImage() {
		// Falls back to the unrotated source if the rotation fails.
		try {
			return ImageFiles.rotate(image, rotation);
		} catch (ImageTransformException e) {
			e.printStackTrace();
			return image;
		}
	}

	/**
	 * Adds given rotation to the current rotation and swaps image width and height.
	 *
	 * @param rotation Angle of rotation
	 */
	private void rotateBy(int rotation) {
		// Wraps the sum into 0 to 270: 270 + 90 becomes 0, and 0 − 90 becomes 270.
		this.rotation += rotation;
		
		if (this.rotation == 360) {
			this.rotation = 0;
		} else if (this.rotation == -90) {
			this.rotation = 270;
		}
		
		// Each call is a quarter turn, so width and height always trade places.
		double swap = imageWidth;
		imageWidth = imageHeight;
		imageHeight = swap;
	}

	/**
	 * Swaps visibility of crop option buttons with edit buttons in the button bar and sets title label text.
	 *
	 * @param crop If true shows only crop and cancel buttons, otherwise changes back to the edit buttons.
	 */
	private void setCropMode(boolean crop) {
		btnApplyCrop.setVisible(crop);
		btnCancelCrop.setVisible(crop);

		btnDone.setVisible(!crop);
		btnCancel.setVisible(!crop);
		btnRotateLeft.setVisible(!crop);
		btnRotateRight.setVisible(!crop);
		btnCrop.setVisible(!crop);
		btnResize.setVisible(!crop);
		
		if (crop)
			labelTitle.setText(bundle.getString("crop"));
		else
			labelTitle.setText(bundle.getString("image_edit"));
	}
	
	/**
	 * While resizing, the main button bar and the Done and Cancel buttons are hidden, leaving only
	 * the percent bar with its apply and cancel buttons.
	 */
	private void setResizeMode(boolean resize) {
		btnApplyResize.setVisible(resize);
		btnCancelResize.setVisible(resize);
		resizeBar.setVisible(resize);

		btnDone.setVisible(!resize);
		btnCancel.setVisible(!resize);
		buttonBar.setVisible(!resize);
		
		if (resize) {
			labelTitle.setText(bundle.getString("resize_image"));
		} else {
			labelTitle.setText(bundle.getString("image_edit"));
			
			if (AppUtils.getTheme().equals("light")) {
				labelTitle.setStyle("-fx-text-fill: #4b5e6e");
				inputPercent.setStyle("-fx-border-color: #acbdcc");
			} else {
				labelTitle.setStyle("-fx-text-fill: white");
				inputPercent.setStyle("-fx-border-color: #4c525a");
			}
		}
	}
	
	/**
	 * Swaps tooltip and button icon.
	 */
	private void updateRealSizeButton(boolean fitToScreen) {
		// fitToScreen true means the view is fitted, so the button offers real size; false means
		// the opposite. In dark theme the hover handlers set here stay in place until a later call
		// replaces them.
		if (fitToScreen) {
			if (AppUtils.getTheme().equals("light")) {
				btnImageRealSize.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_real_size_24.png"))));
			} else {
				btnImageRealSize.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_real_size_24_white.png"))));
				
				// In dark theme show the dark icon while the button is hovered
				btnImageRealSize.setOnMouseEntered(e -> 
					btnImageRealSize.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_real_size_24.png"))))
				);
				
				btnImageRealSize.setOnMouseExited(e -> 
					btnImageRealSize.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_real_size_24_white.png")))));
			}
			btnImageRealSize.setTooltip(new Tooltip(bundle.getString("zoom_to_real_size")));
		} else {
			if (AppUtils.getTheme().equals("light")) {
				btnImageRealSize.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_fit_to_screen.png"))));
			} else {
				btnImageRealSize.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_fit_to_screen_white.png"))));
				
				// In dark theme show the dark icon while the button is hovered
				btnImageRealSize.setOnMouseEntered(e -> 
					btnImageRealSize.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_fit_to_screen.png"))))
				);
				
				btnImageRealSize.setOnMouseExited(e -> 
					btnImageRealSize.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_fit_to_screen_white.png")))));
			}
			btnImageRealSize.setTooltip(new Tooltip(bundle.getString("fit_to_screen")));
		}
	}
	
	/**
	 * The byte size is measured on the unrotated source image, while the width and height shown
	 * are the swapped values that follow the rotation.
	 */
	private void updateDimensionLabels() {
		BufferedImage image = SwingFXUtils.fromFXImage(this.image, null);
		long size = ImageFiles.getByteSize(image);
		
		labelDimensions.setText((int) imageWidth + " \u00d7 " + (int) imageHeight + " px");
		labelSize.setText(ByteSizeFormatter.format(size));
	}
	
	/**
	 * Tells the caller whether the image file was changed while the window was open.
	 */
	public boolean isModified() {
		return modified;
	}
}
