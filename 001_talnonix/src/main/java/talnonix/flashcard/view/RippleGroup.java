package talnonix.flashcard.view;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;

/**
 * Plays a one-off circular ripple: a circle grows from radius zero to half the given radius over
 * one second and then removes itself from the group. For example, RippleGroup(40) grows a circle
 * to radius 20. The group itself stays wherever the caller placed it.
 */
public class RippleGroup extends Group
{
	private static final double RIPPLE_DURATION = 1000;
	
	public RippleGroup(double radius)
	{
		this(radius, Color.WHITE);
	}
	
	public RippleGroup(double radius, Color fillColor)
	{
		super();
		
		RippleCircle rippleCircle = new RippleCircle(radius / 2.0, fillColor);
		getChildren().add(rippleCircle);
		
		rippleCircle.timeline.play();
		// The handler is set after play, which still works because the timeline finishes on a
		// later animation pulse.
		rippleCircle.timeline.setOnFinished(evt -> getChildren().remove(rippleCircle));
	}
	
	private class RippleCircle extends Circle
	{
		Timeline timeline;
		
		RippleCircle(double radius, Color fillColor)
		{
			// The circle starts at radius zero at the group's origin, so the ripple grows from the
			// centre outward.
			super(0, 0, 0, null);
			
			setFill(fillColor);
			
			final KeyValue radiusKV = new KeyValue(radiusProperty(), 0);
			timeline = new Timeline(new KeyFrame(Duration.ZERO, radiusKV),
				new KeyFrame(Duration.millis(RIPPLE_DURATION),
					new KeyValue(radiusProperty(), radius)));
		}
	}
}
