/*
 * Drives a JavaFX audio player view; initialize wires the controls first, then setFile creates the
 * MediaPlayer that those handlers use. loadMedia restores the saved volume and starts a background
 * task that fills waveform, then starts playback on the FX thread once the task ends either way.
 * Each change of the player's current time runs updateLabel, which rewrites the time label and
 * redraws the canvas, colouring bars left of the playhead as played. Clicking the canvas seeks in
 * proportion to the click position, and the mouse position kept in hoverX is drawn at the next
 * redraw. dispose stops and releases the player.
 */
package talnonix.flashcard;

import app.AppUtils;
import app.Constants;
import app.audio.AudioReader;

import com.jfoenix.controls.JFXSlider;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.paint.Color;
import javafx.util.Duration;

import talnonix.flashcard.view.CircularProgressIndicator;

import static javafx.scene.media.MediaPlayer.Status.PAUSED;
import static javafx.scene.media.MediaPlayer.Status.PLAYING;
import static javafx.scene.media.MediaPlayer.Status.STOPPED;

public class AudioPlayerController
implements Initializable
{
	/**
	 * Canvas width in pixels; both seeking and progress scaling divide or multiply by it.
	 */
	public static final float WAVE_WIDTH = 800;
	public static final float LEVEL_HEIGHT = 250;
	public static final int WAVE_HEIGHT = 200;
	private static final Color IDLE_COLOR = Color.web("#757e7f");
	private static final Color PLAYED_COLOR = Color.web("#00d1ed");

	@FXML
	private Button btnPlay;
	@FXML
	private Button btnStop;
	@FXML
	private JFXSlider sliderVolume;
	@FXML
	private Canvas canvasWave;
	@FXML
	CircularProgressIndicator progressLoad;
	@FXML
	ImageView background;
	@FXML
	Label labelTime;

	String filePath;
	MediaPlayer mediaPlayer;
	/**
	 * Assigned only in the player's onReady handler, so it stays null until the media is ready.
	 */
	Duration totalDuration;
	private GraphicsContext graphics;
	/**
	 * Row 0 holds offsets added to centerY for the lower end of each column's bar, row 1 for the
	 * upper end; written by the loader thread and read on the FX thread.
	 */
	int waveform[][];
	/**
	 * A value of -1 means the pointer is not over the canvas, so no hover line is drawn.
	 */
	private double hoverX = -1;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The slider runs 0 to 100 and MediaPlayer volume runs 0.0 to 1.0, so 70 becomes 0.7; the
		// slider value is also stored as the new preference.
		sliderVolume.valueProperty().addListener((observable, oldValue, newValue) -> {
			mediaPlayer.setVolume(newValue.doubleValue() / 100D);
			Main.preferences.putDouble(Constants.AUDIO_PLAYER_VOLUME_KEY, newValue.doubleValue());
		});
		// Each wheel notch in either direction moves the volume by 5 slider units.
		sliderVolume.setOnScroll(event -> {
			if (event.getDeltaY() > 0)
				sliderVolume.setValue(sliderVolume.getValue() + 5);
			else if (event.getDeltaY() < 0)
				sliderVolume.setValue(sliderVolume.getValue() - 5);
		});
		canvasWave.setOnMouseEntered(event -> {
			canvasWave.getParent().setCursor(Cursor.HAND);
		});
		canvasWave.setOnMouseExited(event -> {
			canvasWave.getParent().setCursor(Cursor.DEFAULT);
			hoverX = -1;
		});
		canvasWave.setOnMouseClicked(event -> {
			// The click's share of the canvas width picks the target time: x=400 on a 120 s track
			// seeks to 60 s.
			mediaPlayer.seek(totalDuration.multiply(event.getX() / WAVE_WIDTH));
			hoverX = -1;
		});
		canvasWave.setOnMouseMoved(event -> {
			hoverX = event.getX();
		});
		graphics = canvasWave.getGraphicsContext2D();
	}

	@FXML
	private void onBtnClicked_btnPlay() {
		Status status = mediaPlayer.getStatus();
		if (status == PAUSED || status == STOPPED) {
			// Removing before adding keeps exactly one registration of the same listener instance
			// after a stop.
			if (status == STOPPED) {
				mediaPlayer.currentTimeProperty().removeListener(timeListener);
				mediaPlayer.currentTimeProperty().addListener(timeListener);
			}
			mediaPlayer.play();
			// Shows the pause icon in its hover variant, since the pointer is on the button that
			// was just clicked.
			updateButtons(false, true);
			btnStop.setDisable(false);
		} else if (status.equals(PLAYING)) {
			mediaPlayer.pause();
			updateButtons(true, true);
		}
	}

	@FXML
	private void onBtnClicked_btnStop() {
		mediaPlayer.stop();
		updateButtons(true, false);
		btnStop.setDisable(true);
	}

	private void updateLabel() {
		// Label and canvas changes are posted to the FX application thread, where scene graph
		// updates must run.
		Platform.runLater(new Runnable() {
			public void run() {
				Duration currentTime = mediaPlayer.getCurrentTime();
				labelTime.setText(formatTime(currentTime, totalDuration));
				if (totalDuration.greaterThan(Duration.ZERO)) {
					// The played fraction is scaled to the WAVE_WIDTH of 800 pixels. For
					// example, 30 s of 120 s gives x=200.
					int position = (int) (currentTime.divide(totalDuration).toMillis() * WAVE_WIDTH);
					drawProgress(position);
				}
			}
		});
	}

	/**
	 * Kept as one field so the same instance can be removed and re-added in onBtnClicked_btnPlay.
	 */
	private InvalidationListener timeListener = (Observable ov) -> updateLabel();

	private void startLoadingWaveform() {
		Task<Void> loader = new Task<Void>() {
			protected Void call() throws Exception {
				// The preference defaults to true; when it is off, no audio decoding happens and
				// the sine placeholder is used.
				if (Main.preferences.getBoolean(Constants.SHOW_AUDIO_WAVEFORM_KEY, true)) {
					AudioReader reader = new AudioReader();
					// Height is requested as WAVE_HEIGHT - 10, i.e. 190 pixels, leaving a margin
					// inside the 200-pixel canvas.
					waveform = reader.getWaveformData(new File(filePath), Math.round(WAVE_WIDTH), WAVE_HEIGHT - 10);
				} else {
					waveform = createFallbackWaveform();
				}
				return null;
			}
		};
		// Runs on the FX application thread; a waveform that cannot be read gets the placeholder,
		// and the audio plays all the same.
		EventHandler<WorkerStateEvent> play = event -> {
			if (loader.getState() == Worker.State.FAILED)
				waveform = createFallbackWaveform();
			progressLoad.setVisible(false);
			progressLoad.setProgress(0);
			background.setOpacity(1);
			mediaPlayer.play();
		};
		loader.setOnSucceeded(play);
		loader.setOnFailed(play);
		new Thread(loader).start();
	}

	private void drawProgress(int progressX) {
		int centerY = WAVE_HEIGHT / 2;
		graphics.clearRect(0, 0, WAVE_WIDTH, WAVE_HEIGHT);
		int length = waveform[0].length;
		// Only every fourth column is drawn, as a 3-pixel-wide bar centred at x + 1.
		int step = 4;
		graphics.setLineDashes();
		graphics.setStroke(PLAYED_COLOR);
		graphics.setLineWidth(step - 1);

		for (int x = 0; x < progressX; x += step) {
			int bottom = waveform[0][x];
			int top = waveform[1][x];

			graphics.strokeLine(x + (step - 1) / 2, centerY + bottom,
			                    x + (step - 1) / 2, centerY + top);
		}

		graphics.setStroke(IDLE_COLOR);
		// Starts at progressX rounded down to a multiple of step, so a bar the playhead is inside
		// is redrawn in the idle colour: progressX=202 starts here at 200, over the played bar
		// drawn there.
		for (int x = progressX - (progressX % step); x < length; x += step) {
			int bottom = waveform[0][x];
			int top = waveform[1][x];

			graphics.strokeLine(x + (step - 1) / 2, centerY + bottom,
			                    x + (step - 1) / 2, centerY + top);
		}

		graphics.setStroke(Color.color(1, 0.93, 0.24));
		graphics.setLineWidth(2);
		graphics.strokeLine(progressX, 0, progressX, WAVE_HEIGHT);

		// A faint dashed line marks the hovered position; it is only refreshed when the time
		// listener triggers a redraw.
		if (hoverX >= 0) {
			graphics.setStroke(Color.color(1, 0.93, 0.24, 0.2));
			graphics.setLineWidth(1);
			graphics.setLineDashes(4);
			graphics.strokeLine(hoverX, 2, hoverX, WAVE_HEIGHT - 2);
		}

	}

	/**
	 * Builds an 800-column placeholder: a sine of amplitude 20 with period 100 (sin repeats every
	 * 200 pixels), shifted 35 away from the centre, so x=50 gives 55 in row 0 and -55 in row 1,
	 * and every bar spans at least 30 pixels.
	 */
	final int[][] createFallbackWaveform() {
		int[][] bars = new int[2][(int) WAVE_WIDTH];
		int period = 100;
		int offset = 35;
		int amplitude = 20;
		for (int x = 0; x < WAVE_WIDTH; x++) {
			int y = (int) (amplitude * Math.sin(x * Math.PI / period));//set sine wave
			bars[0][x] = y + offset;//set upper sine function
			bars[1][x] = -y - offset;//set lower sine function
		}
		return bars;
	}

	public void setFile(String filePath) {
		this.filePath = filePath;
		loadMedia();
	}

	private void loadMedia() {
		URI uri = new File(filePath).toURI();
		Media media = new Media(uri.toString());
		mediaPlayer = new MediaPlayer(media);
		mediaPlayer.setOnReady(() -> totalDuration = mediaPlayer.getMedia().getDuration());
		// At the end the player is sought back to its start time and then stopped, which also
		// resets the buttons.
		mediaPlayer.setOnEndOfMedia(() -> {
			mediaPlayer.seek(mediaPlayer.getStartTime());
			onBtnClicked_btnStop();
		});
		mediaPlayer.currentTimeProperty().addListener(timeListener);

		double volume = Main.preferences.getDouble(Constants.AUDIO_PLAYER_VOLUME_KEY, 70);
		// Setting the slider fires its listener only if the value changes, so the volume is also
		// set directly on the next line.
		sliderVolume.setValue(volume);
		mediaPlayer.setVolume(volume / 100D);

		startLoadingWaveform();
		// Shows the pause icon because playback starts on its own once the waveform task finishes.
		updateButtons(false, false);
	}

	/**
	 * play=true shows the play icon, false the pause icon; the mouse handlers are replaced on
	 * every call so hover swaps between the variants of the current state.
	 */
	private void updateButtons(boolean play, boolean hover) {
		String state = play ? "play" : "pause";
		if (hover)
			btnPlay.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_" + state + "_50_hover.png"))));
		else
			btnPlay.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_" + state + "_50.png"))));

		btnPlay.setOnMouseEntered(
		    event -> btnPlay.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_" + state + "_50_hover.png")))));
		btnPlay.setOnMouseExited(
		    event -> btnPlay.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/icon/ic_" + state + "_50.png")))));
	}

	static String formatTime(Duration current, Duration total) {
		// Cases in order: a negative total shows a placeholder before the total, a negative
		// current time shows only the total, and a current time past the total is clamped, so 150
		// s of 120 s shows the total twice.
		if (total.lessThan(Duration.ZERO))
			return "-- / " + AppUtils.formatDuration(total);
		else if (current.lessThan(Duration.ZERO))
			return AppUtils.formatDuration(total);
		else if (current.greaterThan(total))
			return AppUtils.formatDuration(total) + " / " + AppUtils.formatDuration(total);

		return AppUtils.formatDuration(current) + " / " + AppUtils.formatDuration(total);
	}

	/**
	 * Stops playback before releasing the player's resources; the player is unusable after this.
	 */
	public void dispose() {
		mediaPlayer.stop();
		mediaPlayer.dispose();
	}
}
