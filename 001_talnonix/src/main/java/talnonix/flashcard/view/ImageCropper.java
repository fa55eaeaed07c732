/*
 * Overlays a movable, resizable crop frame on an ImageView inside a Group and reports the frame's
 * rectangle through getBounds. The frame is drawn on one canvas, with a thirds grid on a slightly
 * smaller canvas above it. Four translucent rectangles, bound to the frame's position and size,
 * shade the rest of the image. Dragging the grid moves both canvases by translation and keeps them
 * inside the fit size. Hovering the frame edge, or a shade near it, sets a resize cursor on the
 * group; frameDragHandler reads that cursor to pick which edges to move, so the group's cursor is
 * the state shared by hover and drag.
 */
package talnonix.flashcard.view;

import javafx.beans.binding.DoubleBinding;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;

public class ImageCropper {
    
    /**
     * Line width of the outer frame and the size difference between the frame and grid canvases.
     * INSET / 2 is integer division, so the grid sits 1 pixel inside the frame, not 1.5.
     */
    private static final int INSET = 3;
    private static final int GRID_STROKE_WIDTH = 1;
    /**
     * Smallest width or height a resize drag may leave; a drag that would reach 50 or less is
     * ignored rather than clamped.
     */
    private static final int MIN_CROP_SIZE = 50;
    /**
     * Length left white at each end of every frame edge, where the gray line does not reach; with
     * a width of 300, the top gray line runs from x 30 to x 270.
     */
    private static final int EDGE_GAP = 30;
    private static final Paint GRID_PAINT = Color.color(1, 1, 1, 0.6);
    private static final Paint BORDER_PAINT = Color.color(0.75, 0.75, 0.75, 0.8);
    private static final Paint SHADE_PAINT = Color.color(0, 0, 0, 0.5);
    /**
     * Distance in pixels from a frame edge within which a shade rectangle offers a resize cursor.
     */
    private static final int RESIZE_MARGIN = 8;
    /**
     * Ids that tell cursorForZone which shade rectangle reported the mouse move.
     */
    private static final int ZONE_TOP = 1;
    private static final int ZONE_LEFT = 2;
    private static final int ZONE_RIGHT = 3;
    private static final int ZONE_BOTTOM = 4;
    
    private Canvas frameCanvas;
    private Canvas gridCanvas;
    private GraphicsContext frameContext;
    private GraphicsContext gridContext;
    private ImageView imageView;
    private Group group;
    /**
     * Fit size at construction or at the last onImageResized call; it is the denominator when the
     * frame is rescaled.
     */
    private double lastImageWidth;
    private double lastImageHeight;
    /**
     * Scene position of the press on the grid and the translation at that moment. gridDragHandler
     * measures each drag from these values and rewrites the start point when it clamps.
     */
    private double dragStartX;
    private double dragStartY;
    private double dragOffsetX;
    private double dragOffsetY;
    private EventHandler<MouseEvent> releaseHandler;
    
    public ImageCropper(ImageView imageView, Group group) {
        // The default frame covers the middle 60 percent of the fit size: a 500x400 fit gives a
        // 300x240 frame at (100, 80).
        this(imageView.getFitWidth() * 0.2, imageView.getFitHeight() * 0.2,
                imageView.getFitWidth() * 0.6, imageView.getFitHeight() * 0.6, imageView, group);
    }
    
    public ImageCropper(double layoutX, double layoutY, double initWidth, double initHeight, ImageView imageView, Group group) {
              
        this.imageView = imageView;
        this.group = group;
        lastImageWidth = imageView.getFitWidth();
        lastImageHeight = imageView.getFitHeight();
        
        frameCanvas = new Canvas(initWidth, initHeight);
        // The grid canvas is added after the frame canvas, so it lies on top and takes pointer
        // events over the interior. Only a thin strip of the frame canvas stays exposed around its
        // edges.
        gridCanvas = new Canvas(initWidth - INSET, initHeight - INSET);
        
        frameCanvas.setLayoutX(layoutX);
        frameCanvas.setLayoutY(layoutY);
        gridCanvas.setLayoutX(layoutX + INSET / 2);
        gridCanvas.setLayoutY(layoutY + INSET / 2);
        
        // The two canvases become the group's next two children, and addHandles appends four
        // rectangles after them. onImageResized and detach remove those rectangles by indices 2 to
        // 5, which match only when the group was empty before this constructor ran.
        group.getChildren().add(frameCanvas);
        group.getChildren().add(gridCanvas);
        
        frameContext = frameCanvas.getGraphicsContext2D();
        gridContext = gridCanvas.getGraphicsContext2D();
        
        drawFrame(initWidth, initHeight);
        drawGrid(initWidth, initHeight);
        
        addHandles(imageView, group);
        
        //Disable resize bars when cursor is released
        releaseHandler = releaseEvent -> {
            if (frameCanvas.getParent().getCursor() != Cursor.MOVE) {
                frameCanvas.getParent().setCursor(Cursor.DEFAULT);
            }
        };
        // Registered on the group, so a release anywhere in it counts, not only a release over the
        // frame; a MOVE cursor set by the grid survives the release.
        frameCanvas.getParent().addEventHandler(MouseEvent.MOUSE_RELEASED, releaseHandler);
        
        frameCanvas.setOnMouseEntered(event -> {
            // Replaces only DEFAULT or MOVE, so a resize cursor already chosen by a shade
            // rectangle is not overwritten when the pointer crosses onto the frame.
            if (frameCanvas.getParent().getCursor() == Cursor.DEFAULT || 
                    frameCanvas.getParent().getCursor() == Cursor.MOVE) {
                frameCanvas.getParent().setCursor(cursorAt(event.getX(), event.getY()));
            }
        });
        
        frameCanvas.setOnMouseExited(event -> {
            // While the primary button is held the cursor is kept, so a resize drag that slides
            // off the thin frame strip keeps working on the same edge.
            if (!event.isPrimaryButtonDown()) {
                frameCanvas.getParent().setCursor(Cursor.DEFAULT);
            }
        });
        
        // The frame canvas and all four shade rectangles share frameDragHandler, which picks the
        // edges to move from the group's current cursor.
        frameCanvas.setOnMouseDragged(frameDragHandler);
        
        // Entering the grid always shows MOVE; the grid has no exit handler of its own.
        gridCanvas.setOnMouseEntered(event -> {
            gridCanvas.getParent().setCursor(Cursor.MOVE);
        });
        
        // Scene coordinates are recorded because the canvas moves under the pointer during the
        // drag, which would shift its local coordinates.
        gridCanvas.setOnMousePressed(event -> {
            dragStartX = event.getSceneX();
            dragStartY = event.getSceneY();
            dragOffsetX = gridCanvas.getTranslateX();
            dragOffsetY = gridCanvas.getTranslateY();
        });
        
        gridCanvas.setOnMouseDragged(gridDragHandler);
    }
    
    /**
     * Size changes go through here so the frame and grid stay in step; the position is left to the
     * translation that callers set.
     */
    private void redraw(double width, double height) {
        drawFrame(width, height);
        drawGrid(width, height);
    }
    
    private void drawFrame(double width, double height) {
        frameCanvas.setWidth(width);
        frameCanvas.setHeight(height);
        
        frameContext.clearRect(0, 0, width, height);
        
        // The white outer rectangle is drawn first, then gray segments over the middle of each
        // side, leaving white corner pieces EDGE_GAP long.
        frameContext.setLineWidth(INSET);
        frameContext.setStroke(Color.WHITE);
        frameContext.strokeRect(0, 0, width, height); //Outer rectangle
        frameContext.setStroke(BORDER_PAINT);
        frameContext.strokeLine(EDGE_GAP, 0, width - EDGE_GAP, 0); //Top
        frameContext.strokeLine(EDGE_GAP, height, width - EDGE_GAP, height); //Bottom
        frameContext.strokeLine(0, EDGE_GAP, 0, height - EDGE_GAP); //Left
        frameContext.strokeLine(width, EDGE_GAP, width, height - EDGE_GAP); //Right
    }
    
    /**
     * Lines sit at thirds of the reduced size: a 300x240 frame gives a 297x237 grid with lines at
     * x 99 and 198 and at y 79 and 158.
     */
    private void drawGrid(double width, double height) {
        width -= INSET;
        height -= INSET;
        
        gridCanvas.setWidth(width);
        gridCanvas.setHeight(height);
        
        gridContext.clearRect(0, 0, width, height);
        
        gridContext.setLineWidth(GRID_STROKE_WIDTH);
        gridContext.setStroke(GRID_PAINT);
        gridContext.strokeLine(width / 3, 0, width / 3, height); //Vertical left
        gridContext.strokeLine(width * 2 / 3, 0, width * 2 / 3, height); //Vertical right
        gridContext.strokeLine(0, height / 3, width, height / 3); //Horizontal top
        gridContext.strokeLine(0, height * 2 / 3, width, height * 2 / 3); //Horizontal bottom
    }
    
    private void addHandles(ImageView imageView, Group group) {
        //Handles are 4 rectangles that shade the image area around the frame.
        //When the cursor hovers near the frame edge on one of them it changes so the user can undertand
        //it's a resizer.
        Rectangle topResizeRect = new Rectangle(imageView.getFitWidth(), 0, SHADE_PAINT);
        Rectangle leftResizeRect = new Rectangle(0, 0, SHADE_PAINT);
        Rectangle rightResizeRect = new Rectangle(0, 0, SHADE_PAINT);
        // The top and bottom widths are read once from the fit width here rather than bound, so
        // they keep the old width until the handles are rebuilt, as onImageResized does.
        Rectangle bottomResizeRect = new Rectangle(imageView.getFitWidth(), 0, SHADE_PAINT);
        
        //position of the drawn frame
        DoubleBinding frameX = frameCanvas.layoutXProperty().add(frameCanvas.translateXProperty());
        // Layout plus translation is needed because moves and left or top resizes change only the
        // translation; binding to layout alone would leave the shading behind.
        DoubleBinding frameY = frameCanvas.layoutYProperty().add(frameCanvas.translateYProperty());
        
        topResizeRect.heightProperty().bind(frameY);
        
        leftResizeRect.yProperty().bind(frameY);
        leftResizeRect.widthProperty().bind(frameX);
        leftResizeRect.heightProperty().bind(frameCanvas.heightProperty());
        
        rightResizeRect.xProperty().bind(frameX.add(frameCanvas.widthProperty()));
        rightResizeRect.yProperty().bind(frameY);
        // The right rectangle fills from the frame's right edge to the fit width: a fit width of
        // 500 with a frame at x 100 and width 300 gives width 100, starting at x 400.
        rightResizeRect.widthProperty().bind(imageView.fitWidthProperty().
                subtract(frameX.add(frameCanvas.widthProperty())));
        rightResizeRect.heightProperty().bind(frameCanvas.heightProperty());
        
        bottomResizeRect.yProperty().bind(frameY.add(frameCanvas.heightProperty()));
        bottomResizeRect.heightProperty().bind(imageView.fitHeightProperty().
                subtract(frameY.add(frameCanvas.heightProperty())));

        // Moving over a shade sets the group cursor from the pointer's distance to the nearby
        // frame edge; moving beyond the margin gives DEFAULT again.
        topResizeRect.setOnMouseMoved(event -> {
            frameCanvas.getParent().setCursor(cursorForZone(ZONE_TOP, event.getX(), event.getY()));
        });
        
        leftResizeRect.setOnMouseMoved(event -> {
            frameCanvas.getParent().setCursor(cursorForZone(ZONE_LEFT, event.getX(), event.getY()));
        });
        
        rightResizeRect.setOnMouseMoved(event -> {
            frameCanvas.getParent().setCursor(cursorForZone(ZONE_RIGHT, event.getX(), event.getY()));
        });
        
        bottomResizeRect.setOnMouseMoved(event -> {
            frameCanvas.getParent().setCursor(cursorForZone(ZONE_BOTTOM, event.getX(), event.getY()));
        });
        
        // Dragging on a shade also resizes the frame, so an edge can be grabbed up to
        // RESIZE_MARGIN outside it.
        topResizeRect.setOnMouseDragged(frameDragHandler);
        leftResizeRect.setOnMouseDragged(frameDragHandler);
        rightResizeRect.setOnMouseDragged(frameDragHandler);
        bottomResizeRect.setOnMouseDragged(frameDragHandler);
        
        // Added after the canvases in the order top, left, bottom, right, which is the order that
        // indices 2 to 5 hold.
        group.getChildren().add(topResizeRect);
        group.getChildren().add(leftResizeRect);
        group.getChildren().add(bottomResizeRect);
        group.getChildren().add(rightResizeRect);
    }
    
    /**
     * Sets the translation to the press-time translation plus the scene distance moved, clamped so
     * the frame stays between 0 and the fit size on each axis. On a clamp, the start point is
     * rewritten so a reversal moves the frame at once. Example: layout x 100, start scene x 200
     * and pointer at 50 give -150, clamped to -100, and the start becomes 150; the pointer at 60
     * then puts the frame at x 10.
     */
    private EventHandler<MouseEvent> gridDragHandler = event -> {
        double dx, dy, translateX, translateY;
        dx = event.getSceneX() - dragStartX;
        dy = event.getSceneY() - dragStartY;
        translateX = dragOffsetX + dx;
        translateY = dragOffsetY + dy;
        if (frameCanvas.getLayoutX() + translateX < 0) {
            translateX = -frameCanvas.getLayoutX();
            dragStartX = event.getSceneX() + dragOffsetX - translateX;
        } else if (frameCanvas.getLayoutX() + frameCanvas.getWidth() + translateX > imageView.getFitWidth()) {
            translateX = imageView.getFitWidth() - frameCanvas.getLayoutX() - frameCanvas.getWidth();
            dragStartX = event.getSceneX() + dragOffsetX - translateX;
        }
        if (frameCanvas.getLayoutY() + translateY < 0) {
            translateY = -frameCanvas.getLayoutY();
            dragStartY = event.getSceneY() + dragOffsetY - translateY;
        } else if (frameCanvas.getLayoutY() + frameCanvas.getHeight() + translateY > imageView.getFitHeight()) {
            translateY = imageView.getFitHeight() - frameCanvas.getLayoutY() - frameCanvas.getHeight();
            dragStartY = event.getSceneY() + dragOffsetY - translateY;
        }
        // Both canvases get the same translation, which keeps the grid at its one-pixel offset
        // inside the frame.
        frameCanvas.setTranslateX(translateX);
        frameCanvas.setTranslateY(translateY);
        gridCanvas.setTranslateX(translateX);
        gridCanvas.setTranslateY(translateY);
    };
    
    /**
     * Converts the pointer to a position relative to the frame's top-left and applies it according
     * to the group cursor. The right and bottom edges take x or y directly as the new width or
     * height. The left and top edges shrink by x or y and shift the translation by the same
     * amount, so the opposite edge stays put.
     */
    private EventHandler<MouseEvent> frameDragHandler = event -> {
        Cursor cursor = frameCanvas.getParent().getCursor();
        double x, y;
        // A shade's event coordinates are in the group's space, because shades are placed by their
        // x and y properties, so the frame's bounds are subtracted to get frame-relative values.
        if (event.getSource() == frameCanvas) {
            x = event.getX();
            y = event.getY();
        } else {
            x = event.getX() - frameCanvas.getBoundsInParent().getMinX();
            y = event.getY() - frameCanvas.getBoundsInParent().getMinY();
        }
        if (cursor == Cursor.E_RESIZE) {
            // The new width is x itself: dragging to group x 350 on a frame at 100 makes it 250
            // wide, but never wider than reaches the fit width.
            if (x > MIN_CROP_SIZE) {
                if (frameCanvas.getLayoutX() + frameCanvas.getTranslateX() + x > imageView.getFitWidth()) {
                    x = imageView.getFitWidth() - frameCanvas.getLayoutX() - frameCanvas.getTranslateX();
                }
                redraw(x, frameCanvas.getHeight());
            }
        } else if (cursor == Cursor.S_RESIZE) {
            if (y > MIN_CROP_SIZE) {
                if (frameCanvas.getLayoutY() + frameCanvas.getTranslateY() + y > imageView.getFitHeight()) {
                    y = imageView.getFitHeight() - frameCanvas.getLayoutY() - frameCanvas.getTranslateY();
                }
                redraw(frameCanvas.getWidth(), y);
            }
        } else if (cursor == Cursor.W_RESIZE) {
            // Here x is the pointer's offset from the current left edge, negative when outside the
            // frame. A frame at 100 with width 300, dragged to group x 80, gets x -20, width 320
            // and a left edge at 80; a left edge below 0 is clamped to 0.
            if (x < frameCanvas.getWidth() - MIN_CROP_SIZE) {
                if (frameCanvas.getBoundsInParent().getMinX() + x < 0) {
                    x = -frameCanvas.getBoundsInParent().getMinX();
                }
                redraw(frameCanvas.getWidth() - x, frameCanvas.getHeight());
                frameCanvas.setTranslateX(frameCanvas.getTranslateX() + x);
                gridCanvas.setTranslateX(gridCanvas.getTranslateX() + x);
            }
        } else if (cursor == Cursor.N_RESIZE) {
            if (y < frameCanvas.getHeight() - MIN_CROP_SIZE) {
                if (frameCanvas.getBoundsInParent().getMinY() + y < 0) {
                    y = -frameCanvas.getBoundsInParent().getMinY();
                }
                redraw(frameCanvas.getWidth(), frameCanvas.getHeight() - y);
                frameCanvas.setTranslateY(frameCanvas.getTranslateY() + y);
                gridCanvas.setTranslateY(gridCanvas.getTranslateY() + y);
            }
        } else if (cursor == Cursor.SE_RESIZE) {
            // Corners combine the two edge rules; both axes must pass their size test, or neither
            // changes.
            if (x > MIN_CROP_SIZE && y > MIN_CROP_SIZE) {
                if (frameCanvas.getLayoutX() + frameCanvas.getTranslateX() + x > imageView.getFitWidth()) {
                    x = imageView.getFitWidth() - frameCanvas.getLayoutX() - frameCanvas.getTranslateX();
                }
                if (frameCanvas.getLayoutY() + frameCanvas.getTranslateY() + y > imageView.getFitHeight()) {
                    y = imageView.getFitHeight() - frameCanvas.getLayoutY() - frameCanvas.getTranslateY();
                }
                redraw(x, y);
            }
        } else if (cursor == Cursor.NE_RESIZE) {
            if (y < frameCanvas.getHeight() - MIN_CROP_SIZE && x > MIN_CROP_SIZE) {
                if (frameCanvas.getLayoutX() + frameCanvas.getTranslateX() + x > imageView.getFitWidth()) {
                    x = imageView.getFitWidth() - frameCanvas.getLayoutX() - frameCanvas.getTranslateX();
                }
                if (frameCanvas.getBoundsInParent().getMinY() + y < 0) {
                    y = -frameCanvas.getBoundsInParent().getMinY();
                }
                redraw(x, frameCanvas.getHeight() - y);
                frameCanvas.setTranslateY(frameCanvas.getTranslateY() + y);
                gridCanvas.setTranslateY(gridCanvas.getTranslateY() + y);
            }
        } else if (cursor == Cursor.SW_RESIZE) {
            if (y > MIN_CROP_SIZE && x < frameCanvas.getWidth() - MIN_CROP_SIZE) {
                if (frameCanvas.getLayoutY() + frameCanvas.getTranslateY() + y > imageView.getFitHeight()) {
                    y = imageView.getFitHeight() - frameCanvas.getLayoutY() - frameCanvas.getTranslateY();
                }
                if (frameCanvas.getBoundsInParent().getMinX() + x < 0) {
                    x = -frameCanvas.getBoundsInParent().getMinX();
                }
                redraw(frameCanvas.getWidth() - x, y);
                frameCanvas.setTranslateX(frameCanvas.getTranslateX() + x);
                gridCanvas.setTranslateX(gridCanvas.getTranslateX() + x);
            }
        } else if (cursor == Cursor.NW_RESIZE) {
            if (y < frameCanvas.getHeight() - MIN_CROP_SIZE && x < frameCanvas.getWidth() - MIN_CROP_SIZE) {
                if (frameCanvas.getBoundsInParent().getMinX() + x < 0) {
                    x = -frameCanvas.getBoundsInParent().getMinX();
                }
                if (frameCanvas.getBoundsInParent().getMinY() + y < 0) {
                    y = -frameCanvas.getBoundsInParent().getMinY();
                }
                redraw(frameCanvas.getWidth() - x, frameCanvas.getHeight() - y);
                frameCanvas.setTranslateX(frameCanvas.getTranslateX() + x);
                frameCanvas.setTranslateY(frameCanvas.getTranslateY() + y);
                gridCanvas.setTranslateX(gridCanvas.getTranslateX() + x);
                gridCanvas.setTranslateY(gridCanvas.getTranslateY() + y);
            }
        }
    };
    
    /**
     * Encodes the edge hit as two digits: x in the ones (1 left, 2 right) and y in the tens (10
     * top, 20 bottom), so corners sum. For example, x 0 with y at the full height gives 21,
     * SW_RESIZE. Only points within GRID_STROKE_WIDTH of the canvas edge count; anything else
     * gives DEFAULT.
     */
    private Cursor cursorAt(double x, double y) {
        int zone = 0;
        if (x <= GRID_STROKE_WIDTH) zone++;
        else if (x >= frameCanvas.getWidth() - GRID_STROKE_WIDTH) zone += 2;
        if (y <= GRID_STROKE_WIDTH) zone += 10;
        else if (y >= frameCanvas.getHeight() - GRID_STROKE_WIDTH) zone += 20;
        switch (zone) {
            case 1:
                return Cursor.W_RESIZE;
            case 2:
                return Cursor.E_RESIZE;
            case 10:
                return Cursor.N_RESIZE;
            case 11:
                return Cursor.NW_RESIZE;
            case 12:
                return Cursor.NE_RESIZE;
            case 20:
                return Cursor.S_RESIZE;
            case 21:
                return Cursor.SW_RESIZE;
            case 22:
                return Cursor.SE_RESIZE;
        }
        return Cursor.DEFAULT;
    }
    
    /**
     * Checks whether the pointer on a shade lies within RESIZE_MARGIN of the frame edge facing
     * that shade, then whether it is also near a crossing edge, which gives a corner cursor. The
     * top and bottom shades span the full width, so their corner tests use the absolute x
     * distance; the side shades span only the frame's height, so a signed y distance is enough.
     * Example: a frame from x 100 to 400 with its top at y 80, and the pointer at (396, 75), gives
     * NE_RESIZE.
     */
    private Cursor cursorForZone(int zone, double x, double y) {
        if (zone == ZONE_TOP) {
            if (frameCanvas.getBoundsInParent().getMinY() - y < RESIZE_MARGIN) {
                if (Math.abs(x - frameCanvas.getBoundsInParent().getMaxX()) < RESIZE_MARGIN) {
                    return Cursor.NE_RESIZE;
                }
                if (Math.abs(x - frameCanvas.getBoundsInParent().getMinX()) < RESIZE_MARGIN) {
                    return Cursor.NW_RESIZE;
                }
                return Cursor.N_RESIZE;
            }
        } else if (zone == ZONE_LEFT) {
            if (frameCanvas.getBoundsInParent().getMinX() - x < RESIZE_MARGIN) {
                if (y - frameCanvas.getBoundsInParent().getMinY() < RESIZE_MARGIN) {
                    return Cursor.NW_RESIZE;
                }
                if (frameCanvas.getBoundsInParent().getMaxY() - y < RESIZE_MARGIN) {
                    return Cursor.SW_RESIZE;
                }
                return Cursor.W_RESIZE;
            }
        } else if (zone == ZONE_RIGHT) {
            if (x - frameCanvas.getBoundsInParent().getMaxX() < RESIZE_MARGIN) {
                if (y - frameCanvas.getBoundsInParent().getMinY() < RESIZE_MARGIN) {
                    return Cursor.NE_RESIZE;
                }
                if (frameCanvas.getBoundsInParent().getMaxY() - y < RESIZE_MARGIN) {
                    return Cursor.SE_RESIZE;
                }
                return Cursor.E_RESIZE;
            }
        } else if (zone == ZONE_BOTTOM) {
            if (y - frameCanvas.getBoundsInParent().getMaxY() < RESIZE_MARGIN) {
                if (Math.abs(x - frameCanvas.getBoundsInParent().getMaxX()) < RESIZE_MARGIN) {
                    return Cursor.SE_RESIZE;
                }
                if (Math.abs(x - frameCanvas.getBoundsInParent().getMinX()) < RESIZE_MARGIN) {
                    return Cursor.SW_RESIZE;
                }
                return Cursor.S_RESIZE;
            }
        }
        return Cursor.DEFAULT;
    }
    
    /**
     * Scales the frame's position and size by the ratio of new to old fit size: going from 500x400
     * to 1000x800 turns a 300x240 frame at (100, 80) into 600x480 at (200, 160). The layout stays
     * as it is and only the translation changes. A previous fit size of zero makes the ratios
     * infinite or NaN.
     */
    public void onImageResized() {
        double oldWidth = lastImageWidth;
        double oldHeight = lastImageHeight;
        double newWidth = imageView.getFitWidth();
        double newHeight = imageView.getFitHeight();
        lastImageWidth = newWidth;
        lastImageHeight = newHeight;
        double newLayoutX = frameCanvas.getBoundsInParent().getMinX() * newWidth / oldWidth;
        double newLayoutY = frameCanvas.getBoundsInParent().getMinY() * newHeight / oldHeight;
        redraw(frameCanvas.getWidth() * newWidth / oldWidth, 
                frameCanvas.getHeight() * newHeight / oldHeight);
        // redraw leaves the left and top edges where they were, so the bounds read here still give
        // the old position to offset from.
        double translateX = frameCanvas.getTranslateX() + 
                newLayoutX - frameCanvas.getBoundsInParent().getMinX();
        double translateY = frameCanvas.getTranslateY() + 
                newLayoutY - frameCanvas.getBoundsInParent().getMinY();
        frameCanvas.setTranslateX(translateX);
        frameCanvas.setTranslateY(translateY);
        gridCanvas.setTranslateX(translateX);
        gridCanvas.setTranslateY(translateY);
        // Removing from index 5 downward keeps the lower indices valid while the old shades are
        // taken out.
        group.getChildren().remove(5);
        group.getChildren().remove(4);
        group.getChildren().remove(3);
        group.getChildren().remove(2);
        addHandles(imageView, group);
    }
    
    /**
     * Bounds in the group's coordinates, translation included, so they track moves, resizes and
     * rescaling.
     */
    public Bounds getBounds() {
        return frameCanvas.getBoundsInParent();
    }
    
    /**
     * Shades are removed by index, highest first, and the canvases by reference.
     */
    public void detach() {
        group.getChildren().remove(5);
        group.getChildren().remove(4);
        group.getChildren().remove(3);
        group.getChildren().remove(2);
        group.getChildren().remove(frameCanvas);
        group.getChildren().remove(gridCanvas);
        // Its handler on the group reads the frame's parent, which is gone now.
        group.removeEventHandler(MouseEvent.MOUSE_RELEASED, releaseHandler);
    }
}
