/*
 * Animates a node in three steps that start as soon as it is constructed. It slides down into
 * place from just above the scene's top edge over 250 ms, holds still for 3 s, then fades to zero
 * opacity over 500 ms. When the whole sequence ends, the stored listener's onFinished is called.
 * The listener is read only at that point, about 3.75 s after construction, so setListener may
 * follow the constructor.
 */
package animation;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.util.Duration;

public class NodeFadeAnimator {
    private FinishListener listener;
    private static final int SLIDE_DURATION_MS = 250;
    private static final int PAUSE_DURATION_MS = 3000;
    private static final int FADE_DURATION_MS = 500;

    public void setListener(FinishListener listener) {
        this.listener = listener;
    }

    public NodeFadeAnimator(Node node) {
        // The start offset puts the node's bottom edge at the scene top: a node at scene y 40 with
        // height 30 starts at translateY -70.
        double original_y = -node.localToScene(0, 0).getY() - node.getBoundsInParent().getHeight();
        Timeline timelineSlide = new Timeline(
                new KeyFrame(Duration.millis(0), new KeyValue(node.translateYProperty(), original_y)),
                new KeyFrame(Duration.millis(SLIDE_DURATION_MS), new KeyValue(node.translateYProperty(), 0))
        );
        Timeline timelinePause = new Timeline(
                new KeyFrame(Duration.millis(PAUSE_DURATION_MS))
        );
        Timeline timelineDisappear = new Timeline(
                new KeyFrame(Duration.millis(0), new KeyValue(node.opacityProperty(), 1.0)),
                new KeyFrame(Duration.millis(FADE_DURATION_MS), new KeyValue(node.opacityProperty(), 0))
        );
        SequentialTransition sequentialTransition = new SequentialTransition(timelineSlide, timelinePause, timelineDisappear);
        sequentialTransition.setInterpolator(Interpolator.EASE_OUT);
        sequentialTransition.play();
        sequentialTransition.setOnFinished(actionEvent -> listener.onFinished());
    }
}
