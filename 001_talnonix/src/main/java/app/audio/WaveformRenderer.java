package app.audio;

import java.util.ArrayList;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

/**
 * <p>Draws the content of an audio waveform using a JavaFX 2D canvas graphics object.</p>
 *
 */
public class WaveformRenderer {
	
	private AudioData data;
	private int width;
	private int height;
	private Color background = Color.color(0.1, 0.1, 0.1);
	private Color foreground = Color.color(0.5, 0.5, 0.5);
	private double zoom = 1.0d;

	public WaveformRenderer(AudioData data, int width, int height) {
		this.width = width;
		this.height = height;
		this.data = data;
		// initZoom reads data.getFrameCount(), so data must be non-null here even though draw
		// tolerates null.
		initZoom(100.0d);
	}
	
	/**<p>Draw the audio data waveform on to the specified JavaFX 2D canvas with dimensions
	 * as per constructor values of width and height.</p>
	 * 
	 * @param gc The graphics context to draw on.
	 */
	public void draw(GraphicsContext gc) {
		gc.setFill(background);
		gc.fillRect(0, 0, width, height);
		int half = height / 2;
		System.out.println("half: " + half);
		gc.setStroke(foreground);
		
		if (data != null) {
			int xPos = 0;
			int first = 0;
			double scale = AudioData.computeScale(data, height);
			int frameWindow = 1;  // one pixel per frame

			// zoom is frames per point: above 1, each point summarises ceil(zoom) frames, e.g. 2.3
			// gives 3.
			if (zoom > 1.0d)  // When scaled to less than 100%
				frameWindow = (int) Math.ceil(zoom);
			
			// Create one display point per pixel
			
			ArrayList<FrameStats> windows = FrameStats.createWindows(data, frameWindow, 0, width * frameWindow);			
			// Windows cover width x frameWindow frames from the start, so there are at most width
			// points.
			for (int i = 0; i < windows.size(); i++) {
				FrameStats frames = windows.get(i);
				// Only channel 1 is drawn.
				int avgY = (int) frames.getAverage(1);
				int minY = (int) frames.getMinimum(1);
				int maxY = (int) frames.getMaximum(1);
				
				// Multiply value by -1 to ensure the wave is drawn from the top
				
				avgY *= -1;
				minY *= -1;
				maxY *= -1;
				// Scaling happens after the flip, and storing back into int truncates toward zero.
				avgY *= scale;
				minY *= scale;
				maxY *= scale;
				
				// Move by 1 or more pixels depending on zoom factor
				
				int sampleN = 1;
				// Below zoom 1, each point moves x by at least 10 pixels, e.g. zoom 0.5 gives 50
				// and 0.1 gives 90.
				if (zoom < 1.0f) {
					sampleN = (int) Math.floor(10 - (zoom * 10)) * 10;
					if (sampleN < 10)
						sampleN = 10;
				}
				
				if (maxY > minY)
					System.out.println("##### -------- max is greater than min !!!! ------- in x: " + xPos);
			
				// Draw the waveform point
				
				if (avgY > minY)
					minY = avgY;
				else if (avgY < maxY)
					maxY = avgY;
				
				gc.strokeLine(xPos, half + minY, xPos, half + maxY);
				
				xPos += sampleN;
			}
			
			
		}
	}

	public int[][] computeWaveform() {
		double scale = AudioData.computeScale(data, height);
		int frameWindow = 1;  // one pixel per frame

		if (zoom > 1.0d)  // When scaled to less than 100%
			frameWindow = (int) Math.ceil(zoom);

		// Create one display point per pixel

		ArrayList<FrameStats> windows = FrameStats.createWindows(data, frameWindow, 0, width * frameWindow);
		// Row 0 holds the lower screen offset and row 1 the upper, one column per window, as
		// offsets from the centre line before height / 2 is added.
		int[][] res = new int[2][windows.size()];
		for (int i = 0; i < windows.size(); i++) {
			FrameStats frames = windows.get(i);
			int avgY = (int) frames.getAverage(1);
			int minY = (int) frames.getMinimum(1);
			int maxY = (int) frames.getMaximum(1);

			// Multiply value by -1 to ensure the wave is drawn from the top

			avgY *= -1;
			minY *= -1;
			maxY *= -1;
			avgY *= scale;
			minY *= scale;
			maxY *= scale;

			if (maxY > minY)
				System.out.println("##### -------- max is greater than min !!!! ------- ");

			if (avgY > minY)
				minY = avgY;
			else if (avgY < maxY)
				maxY = avgY;

			res[0][i] = minY;
			res[1][i] = maxY;
		}

		return res;
	}

	private void initZoom(double percent) {
		// Frames per pixel. width - 0.1 keeps the divisor non-zero for integer widths, e.g. 1000
		// frames over 100 pixels gives about 10.01.
		double frameDensity = data.getFrameCount() / (width - 0.1);  // frames per pixel
		double initZoom = 0;  // the number of frames a point represents			
		
		if (frameDensity <= 1)  
			initZoom = Math.round(frameDensity - 0.2);  // Show one point every (n) pixels for low density audio
		else if (frameDensity <= 10)
			initZoom = frameDensity - 2;
		else
			initZoom = frameDensity / (percent / 100);  // Show percent of data points
			
		setZoom(initZoom);
	}
	
	public void setZoom(double percent) {
		zoom = percent;
		
		// Min zoom level is 10%
		
		if (zoom < 0.1)
			zoom = 0.1;
		
		// Upper limit depends on the buffer length
			
		if (zoom > (data.getByteBuffer().getLength() / 30))
			zoom = data.getByteBuffer().getLength() / 30;
	}

}
