/*
 * Draws a circular progress indicator that shows a clockwise arc for a progress fraction between 0
 * and 1, or a spinning dashed circle for any negative progress. Setting progress runs the
 * property's invalidation step, which starts or stops the spin animations and clamps and redraws
 * the arc. Width and height changes fit both shapes into a square whose side is the smaller inner
 * side. The indicator starts indeterminate, and the scene listener resumes the spin when it is
 * added to a scene while still spinning.
 */
package talnonix.flashcard.view;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.RotateTransition;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.BooleanPropertyBase;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.DoublePropertyBase;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

public class CircularProgressIndicator extends Region {
        private static final double DEFAULT_PREF_WIDTH = 24;
        private static final double DEFAULT_PREF_HEIGHT = 24;
        private static final double DEFAULT_MIN_WIDTH = 12;
        private static final double DEFAULT_MIN_HEIGHT = 12;
        private static final double DEFAULT_MAX_WIDTH = 1024;
        private static final double DEFAULT_MAX_HEIGHT = 1024;

        /**
         * Animated by the timeline; dashListener copies both values onto the circle's stroke dash
         * array, so the visible dash grows and slides along the ring.
         */
        private DoubleProperty dashOffset = new SimpleDoubleProperty(0);
        private DoubleProperty dashLength = new SimpleDoubleProperty(1);

        /**
         * Smaller of the inner width and height, recomputed on every resize; both holders are
         * sized to a square of this side.
         */
        private double size;

        /**
         * Holds the dashed circle shown while indeterminate; the RotateTransition turns this
         * holder, while the timeline turns the circle inside it.
         */
        private StackPane circleHolder;
        /**
         * Holds the determinate arc, shown when progress is above zero.
         */
        private Pane arcHolder;

        Circle circle;
        Arc arc;

        private Timeline timeline;
        private RotateTransition rotation;
        private InvalidationListener dashListener;
        private DoubleProperty progress;

        private BooleanProperty spinning;
        private BooleanProperty roundLineCap;

        /**
         * True between startAnimation and stopAnimation; it stops both from acting twice and tells
         * the scene listener whether to resume.
         */
        private boolean running;

        /**
         * Placed in the circle's inline style, which takes precedence over stylesheet rules for
         * the same properties.
         */
        private String strokeColor = "#00d1ed";

        public CircularProgressIndicator() {
            super();
            getStyleClass().add("circular-progress");
            progress = new DoublePropertyBase(0) {
                public void invalidated() {
                    // Negative values mean indeterminate and are stored as given; anything else
                    // stops the spin and is clamped. Example: setting 1.5 stops the spin, then the
                    // nested set(1.0) re-enters this method with 1.0, which passes through
                    // unchanged and draws a full ring.
                    if(get() < 0.0D)
                        startAnimation();
                    else {
                        stopAnimation();
                        set(clamp(0.0D, 1.0D, get()));
                        updateArc();
                    }
                }

                public Object getBean() {
                    return CircularProgressIndicator.this;
                }

                public String getName() {
                    return "progress";
                }
            };
            spinning = new BooleanPropertyBase(false) {
                public Object getBean() {
                    return CircularProgressIndicator.this;
                }

                public String getName() {
                    return "indeterminate";
                }
            };
            roundLineCap = new BooleanPropertyBase(true) {
                public void invalidated() {
                    if(get()) {
                        circle.setStrokeLineCap(StrokeLineCap.ROUND);
                        arc.setStrokeLineCap(StrokeLineCap.ROUND);
                    } else {
                        circle.setStrokeLineCap(StrokeLineCap.SQUARE);
                        arc.setStrokeLineCap(StrokeLineCap.SQUARE);
                    }
                }

                public Object getBean() {
                    return CircularProgressIndicator.this;
                }

                public String getName() {
                    return "roundLineCap";
                }
            };
            running = false;
            timeline = new Timeline();
            // Reads both dash values whenever dashOffset changes; it is attached only to
            // dashOffset, which the timeline moves through the whole cycle, so dashLength changes
            // are picked up on the same frames.
            dashListener = observable -> {
                circle.setStrokeDashOffset(dashOffset.get());
                circle.getStrokeDashArray().setAll(dashLength.getValue(), 200D);
            };
            // Order matters: the shapes must exist before listeners that touch them are attached,
            // and the progress property's invalidation needs circleHolder and arcHolder from
            // buildIndicator.
            applySizeDefaults();
            buildIndicator();
            bindListeners();
            // Progress changes from 0 to -1 here, so the indicator starts in the spinning state.
            setProgress(-1);
        }

        private void applySizeDefaults()
        {
            // At construction width and height are still 0, so this branch runs; an unset pref
            // size (Region's USE_COMPUTED_SIZE, -1) falls back to 24 by 24.
            if(Double.compare(getPrefWidth(), 0.0D) <= 0 || Double.compare(getPrefHeight(), 0.0D) <= 0 || Double.compare(getWidth(), 0.0D) <= 0 || Double.compare(getHeight(), 0.0D) <= 0)
            {
                if(getPrefWidth() > 0.0D && getPrefHeight() > 0.0D)
                    setPrefSize(getPrefWidth(), getPrefHeight());
                else
                    setPrefSize(DEFAULT_PREF_WIDTH, DEFAULT_PREF_HEIGHT);
            }
            // Unset min and max sizes become 12 and 1024 in both directions.
            if(Double.compare(getMinWidth(), 0.0D) <= 0 || Double.compare(getMinHeight(), 0.0D) <= 0)
                setMinSize(DEFAULT_MIN_WIDTH, DEFAULT_MIN_HEIGHT);
            if(Double.compare(getMaxWidth(), 0.0D) <= 0 || Double.compare(getMaxHeight(), 0.0D) <= 0)
                setMaxSize(DEFAULT_MAX_WIDTH, DEFAULT_MAX_HEIGHT);
        }

        private void buildIndicator()
        {
            // The circle is built for a 24-unit box: centre 12 and radius 10.8, which is 0.45 of
            // 24, the same ratio layoutIndicator uses for the arc radius, so the scaled circle and
            // the arc line up.
            double centerXY = 12D;
            double radius = 10.8D;
            circle = new Circle();
            circle.setCenterX(centerXY);
            circle.setCenterY(centerXY);
            circle.setRadius(radius);
            circle.getStyleClass().add("indicator");
            circle.setStrokeLineCap(isRoundLineCap() ? StrokeLineCap.ROUND : StrokeLineCap.SQUARE);
            circle.setStrokeWidth(0.10526316D * DEFAULT_PREF_WIDTH);
            circle.setStrokeDashOffset(dashOffset.get());
            circle.getStrokeDashArray().setAll(dashLength.getValue(), 200D);
            circle.setStyle("-fx-stroke-type: centered; -fx-fill: null; -fx-stroke: " + strokeColor + ";");
            // Start angle 90 is the top of the ring and a negative length runs clockwise, so
            // progress 0.25 draws the quarter from 12 to 3 o'clock.
            arc = new Arc(centerXY, centerXY, radius, radius, 90D, -360D * getProgress());
            arc.setStrokeLineCap(isRoundLineCap() ? StrokeLineCap.ROUND : StrokeLineCap.SQUARE);
            arc.setStrokeWidth(0.1D * DEFAULT_PREF_WIDTH);
            arc.getStyleClass().add("indicator");
            circleHolder = new StackPane(circle);
            circleHolder.setVisible(false);
            arcHolder = new Pane(arc);
            arcHolder.setVisible(Double.compare(getProgress(), 0.0D) != 0);
            // arcHolder comes first, so circleHolder is drawn above it.
            getChildren().setAll(arcHolder, circleHolder);
            // One 1500 ms cycle: the dash offset eases from 0 to -32 to -64, the dash length grows
            // from 5 to 89 by 1000 ms and then holds, and the circle turns from -10 to 370
            // degrees; each cycle restarts from the first frame.
            KeyValue keyValue1 = new KeyValue(dashOffset, 0, Interpolator.EASE_BOTH);
            KeyValue keyValue2 = new KeyValue(dashOffset, -32, Interpolator.EASE_BOTH);
            KeyValue keyValue3 = new KeyValue(dashOffset, -64, Interpolator.EASE_BOTH);
            KeyValue keyValue4 = new KeyValue(dashLength, 5, Interpolator.EASE_BOTH);
            KeyValue keyValue5 = new KeyValue(dashLength, 89, Interpolator.EASE_BOTH);
            KeyValue keyValue6 = new KeyValue(dashLength, 89, Interpolator.EASE_BOTH);
            KeyValue keyValue7 = new KeyValue(circle.rotateProperty(), -10, Interpolator.LINEAR);
            KeyValue keyValue8 = new KeyValue(circle.rotateProperty(), 370, Interpolator.LINEAR);
            KeyFrame keyFrame1 = new KeyFrame(Duration.ZERO, keyValue1, keyValue4, keyValue7);
            KeyFrame keyFrame2 = new KeyFrame(Duration.millis(1000D), keyValue2, keyValue5);
            KeyFrame keyFrame3 = new KeyFrame(Duration.millis(1500D), keyValue3, keyValue6, keyValue8);
            timeline.setCycleCount(Animation.INDEFINITE);
            timeline.getKeyFrames().setAll(keyFrame1, keyFrame2, keyFrame3);
            // A slower 4500 ms full turn of the holder, with the opposite sign to the circle's own
            // rotation, runs alongside the timeline so the two motions combine.
            rotation = new RotateTransition();
            rotation.setNode(circleHolder);
            rotation.setFromAngle(0.0D);
            rotation.setToAngle(-360D);
            rotation.setInterpolator(Interpolator.LINEAR);
            rotation.setCycleCount(Animation.INDEFINITE);
            rotation.setDuration(new Duration(4500D));
        }

        private void bindListeners()
        {
            // Each resize refits both shapes through layoutIndicator.
            widthProperty().addListener(observable -> layoutIndicator());
            heightProperty().addListener(observable -> layoutIndicator());
            progress.addListener(observable -> updateArc());
            dashOffset.addListener(dashListener);
            // The spin runs only while the indicator is in a scene, and resumes when it comes back.
            sceneProperty().addListener((observable, oldScene, newScene) -> {
                if (newScene == null) {
                    timeline.pause();
                    rotation.pause();
                } else if (running) {
                    timeline.play();
                    rotation.play();
                }
            });
        }

        public double getProgress() {
            return progress.get();
        }

        public void setProgress(double d) {
            progress.set(d);
        }

        public DoubleProperty progressProperty() {
            return progress;
        }

        final void startAnimation()
        {
            // Repeated negative progress values return here, so the animations keep their current
            // position instead of restarting.
            if(running)
                return;
            setNodeVisible(circleHolder, true);
            setNodeVisible(arcHolder, false);
            // Outside a scene the animations wait for the scene listener to play them.
            if (getScene() != null) {
                timeline.play();
                rotation.play();
            }
            running = true;
            spinning.set(true);
        }

        final void stopAnimation()
        {
            if(!running)
                return;
            timeline.stop();
            rotation.stop();
            // stop() leaves the holder at its last angle, so it is reset for the next spin to
            // begin at 0.
            circleHolder.setRotate(0.0D);
            setNodeVisible(arcHolder, true);
            setNodeVisible(circleHolder, false);
            running = false;
            spinning.set(false);
        }

        @SuppressWarnings("unused")
        public boolean isIndeterminate() {
            return getProgress() < 0;
        }

        public ReadOnlyBooleanProperty spinningProperty() {
            return spinning;
        }

        public boolean isRoundLineCap() {
            return roundLineCap.get();
        }

        public void setRoundLineCap(boolean roundLineCap) {
            this.roundLineCap.set(roundLineCap);
        }

        public BooleanProperty roundLineCapProperty() {
            return roundLineCap;
        }

        /**
         * Returns one of the passed objects, compared as doubles; for example clamp(0.0, 1.0,
         * -0.2) returns 0.0 and clamp(0.0, 1.0, 1.5) returns 1.0.
         */
        static final <T extends Number> T clamp(T min, T max, T value) {
            if(value.doubleValue() < min.doubleValue()) return min;
            if(value.doubleValue() > max.doubleValue()) return max;
            else
                return value;
        }

        private void setNodeVisible(Node node, boolean vis)
        {
            // Visible and managed are switched together, so a hidden holder also drops out of
            // layout.
            if(vis) {
                node.setManaged(true);
                node.setVisible(true);
            } else {
                node.setVisible(false);
                node.setManaged(false);
            }
        }

        private void layoutIndicator()
        {
            // Example: a 48 by 40 region without insets gives size 40, both holders relocated to
            // (4, 0), arc centre 20 and radius 18, and the circle scaled by 40/24, about 1.67.
            double remainingWidth = getWidth() - getInsets().getLeft() - getInsets().getRight();
            double remainingHeight = getHeight() - getInsets().getTop() - getInsets().getBottom();
            size = remainingWidth < remainingHeight ? remainingWidth : remainingHeight;
            // When insets leave no room, or before the first real size arrives, the shapes keep
            // their previous layout.
            if(remainingWidth > 0.0D && remainingHeight > 0.0D) {

                circleHolder.setMaxSize(size, size);
                circleHolder.setPrefSize(size, size);
                circleHolder.relocate((getWidth() - size) * 0.5D, (getHeight() - size) * 0.5D);

                arcHolder.setMaxSize(size, size);
                arcHolder.setPrefSize(size, size);
                arcHolder.relocate((getWidth() - size) * 0.5D, (getHeight() - size) * 0.5D);

                double circleArcCenter = size * 0.5D;
                double stepRadius = size * 0.45D;
                arc.setCenterX(circleArcCenter);
                arc.setCenterY(circleArcCenter);
                arc.setRadiusX(stepRadius);
                arc.setRadiusY(stepRadius);
                arc.setStrokeWidth(0.10526316D * size);
                // Scaling keeps the circle in its 24-unit coordinates, so the timeline's dash
                // offsets and lengths need no adjustment for size.
                double s = size / DEFAULT_PREF_WIDTH;
                circle.setScaleX(s);
                circle.setScaleY(s);
            }
        }

        final void updateArc() {
            double progress = getProgress();
            // Progress 0 shows nothing, and a negative value keeps the arc hidden while the
            // spinning circle is shown.
            arcHolder.setVisible(Double.compare(progress, 0.0D) > 0);
            arc.setLength(-360D * progress);
        }
}
