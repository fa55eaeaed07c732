package talnonix.flashcard.view;

import com.jfoenix.transitions.CachedTransition;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.util.Duration;

/**
 * Animates an AlertDialog's pane into view: at 0 ms it is hidden at scale zero, at 10 ms it
 * becomes visible but fully transparent, and by 1000 ms its scale and opacity reach 1. The owner's
 * dialogPane must be non-null when this is built.
 */
class DialogShowTransition extends CachedTransition
{
	final AlertDialog owner;
	
	DialogShowTransition(AlertDialog owner)
	{
		super(owner.dialogPane, new Timeline(
			new KeyFrame(Duration.ZERO,
				new KeyValue(owner.dialogPane.scaleXProperty(), 0, Interpolator.EASE_BOTH),
				new KeyValue(owner.dialogPane.scaleYProperty(), 0, Interpolator.EASE_BOTH),
				new KeyValue(owner.dialogPane.visibleProperty(), false, Interpolator.EASE_BOTH)),
			new KeyFrame(Duration.millis(10),
				new KeyValue(owner.dialogPane.visibleProperty(), true, Interpolator.EASE_BOTH),
				new KeyValue(owner.dialogPane.opacityProperty(), 0, Interpolator.EASE_BOTH)),
			new KeyFrame(Duration
				.millis(1000), new KeyValue(owner.dialogPane.scaleXProperty(),
				1, Interpolator.EASE_BOTH), new KeyValue(owner.dialogPane
				.scaleYProperty(), 1, Interpolator.EASE_BOTH), new KeyValue(
				owner.dialogPane.opacityProperty(), 1, Interpolator.EASE_BOTH))
			));
		this.owner = owner;
		setCycleDuration(Duration.millis(300));
		setDelay(Duration.seconds(0));
	}
}
