package talnonix.flashcard.view;

import app.AppUtils;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import talnonix.flashcard.CardEditorController;
import talnonix.flashcard.MainController;

/**
 * Window frame for an undecorated stage: the FXML top bar sits above the content, and dragging the
 * frame's edges resizes the stage.
 */
public class ResizableWindowFrame extends VBox
{
	private Stage stage;
	private MainController controller;
	private final static double EDGE_MARGIN = 2.0;
	
	
	public ResizableWindowFrame(Stage stage, Node node)
	{
		this.stage = stage;
		// initStyle may only be called on a stage that has not been shown yet, so a stage that is
		// already showing keeps its style.
		if (!this.stage.isShowing())
			this.stage.initStyle(StageStyle.UNDECORATED);
		
		// These minimums also limit the drag resizing below.
		this.stage.setMinWidth(810.0);
		this.stage.setMinHeight(400.0);
		
		AppUtils.applyStylesheet(this, "main-theme.css");
		
		ResourceBundle bundle = AppUtils.getBundle();
		FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/topbar.fxml"), bundle);
		
		
		HBox topBar = null;
		
		try
		{
			topBar = loader.load();
			AppUtils.applyStylesheet(topBar, "topbar.css");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		controller = loader.getController();
		controller.setStage(stage);
		
		getChildren().add(topBar);
		getChildren().add(node);
		
		VBox.setVgrow(node, Priority.ALWAYS);
		// The content is inset by EDGE_MARGIN on the left, right and bottom, leaving a thin strip
		// where mouse events reach the frame itself.
		VBox.setMargin(node, new Insets(0, EDGE_MARGIN, EDGE_MARGIN, EDGE_MARGIN));
		
		// show a resize cursor when the mouse enters the frame near an edge
		setOnMouseEntered(event -> {
			
			// No resize cursor while the window is maximized or a drag is in progress.
			if (!event.isPrimaryButtonDown() && !controller.isMaximized())
				setCursor(cursorFor(event.getX(), event.getY()));
		});
		
		// update the cursor when the mouse leaves the content into the frame border
		node.setOnMouseExited(event -> {
			// Scene coordinates are used as frame coordinates, which assumes the frame sits at the
			// scene origin.
			if (!event.isPrimaryButtonDown() && !controller.isMaximized())
				setCursor(cursorFor(event.getSceneX(), event.getSceneY()));
		});
		
		// reset the cursor to its default
		// while the mouse is within the content
		node.setOnMouseEntered(event -> {
			if (!event.isPrimaryButtonDown())
				setCursor(Cursor.DEFAULT);
		});
		
		topBar.setOnMouseEntered(event -> {
			if (!event.isPrimaryButtonDown())
				setCursor(Cursor.DEFAULT);
		});
		
		// resize the stage while dragging along an edge
		setOnMouseDragged(event -> {
			// The edge is picked by the cursor set on entry. Cursor handlers skip drags, so it
			// stays fixed for the whole drag.
			// JavaFX 21's GTK window drops a resize that sets only the width or only the height,
			// so each edge also sets the other dimension to its current value.
			if (getCursor() == Cursor.E_RESIZE)
			{
				if (event.getX() > stage.getMinWidth())
				{
					stage.setWidth(event.getX());
					stage.setHeight(stage.getHeight());
				}
			}
			else if (getCursor() == Cursor.W_RESIZE)
			{
				// Event x is the pointer's offset from the left side, so the right edge stays put.
				// For example, with width 900 and x = -20, the width becomes 920 and the window
				// moves 20 px left.
				if (stage.getWidth() - event.getX() > stage.getMinWidth())
				{
					stage.setWidth(stage.getWidth() - event.getX());
					stage.setHeight(stage.getHeight());
					stage.setX(stage.getX() + event.getX());
				}
			}
			else if (getCursor() == Cursor.S_RESIZE)
			{
				if (event.getY() > stage.getMinHeight())
				{
					stage.setHeight(event.getY());
					stage.setWidth(stage.getWidth());
				}
			}
			else if (getCursor() == Cursor.SE_RESIZE)
			{
				if (event.getX() > stage.getMinWidth())
				{
					stage.setWidth(event.getX());
				}
				if (event.getY() > stage.getMinHeight())
				{
					stage.setHeight(event.getY());
				}
			}
			else if (getCursor() == Cursor.SW_RESIZE)
			{
				if (stage.getWidth() - event.getX() > stage.getMinWidth())
				{
					stage.setWidth(stage.getWidth() - event.getX());
					stage.setX(stage.getX() + event.getX());
				}
				if (event.getY() > stage.getMinHeight())
				{
					stage.setHeight(event.getY());
				}
			}
		});
    }
	
	public void setTopBarTarget(CardEditorController target)
	{
		controller.setCollection(target);
	}
	
	private Cursor cursorFor(double x, double y)
	{
		// Bottom is tested first so that corners take precedence over the side edges.
		if (isNearBottom(x, y))
		{
			if (isNearLeft(x, y))
			{
				return Cursor.SW_RESIZE;
			}
			else
			{
				return isNearRight(x, y) ? Cursor.SE_RESIZE : Cursor.S_RESIZE;
			}
		}
		else if (isNearLeft(x, y))
		{
			return Cursor.W_RESIZE;
		}
		else if (isNearRight(x, y))
		{
			return Cursor.E_RESIZE;
		}
		return Cursor.DEFAULT;
	}
	
	private boolean isNearLeft(double x, double y)
	{
		return x < 7;
	}
	
	private boolean isNearRight(double x, double y)
	{
		// With EDGE_MARGIN 2, the right zone is the last 7 px, matching the left zone; for a width
		// of 1000 it is x > 993.
		return x > getWidth() - EDGE_MARGIN - 5.0;
	}
	
	private boolean isNearBottom(double x, double y)
	{
		return y > getHeight() - EDGE_MARGIN;
	}
}
