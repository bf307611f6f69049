/*
 * Draws one progress ring on an Android Canvas using a fixed 150 by 150 design space. drawProgress
 * maps that space onto the caller's bounds with applyScaleMode and scales the canvas to match. It
 * then strokes a full ring whose color follows the given flag, and overlays an arc whose length
 * comes from the angle. Its drawing objects sit in one static holder and are reset on every call.
 */
package app.travel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class ProgressRingRenderer {

	public static int colorGrey = Color.argb(255, 140, 141, 142);
	public static int colorAccent = Color.argb(255, 237, 0, 73);
	/**
	 * Alpha 190 leaves this color partly transparent.
	 */
	public static int colorLightOverlay = Color.argb(190, 239, 232, 232);
	public static int colorTeal = Color.argb(255, 211, 227, 226);
	public static int colorLightGrey = Color.argb(255, 232, 233, 234);
	public static int colorMutedTeal = Color.argb(255, 171, 193, 197);

	/**
	 * This enum is separate from ClockRingRenderer.ScaleMode even though it has the same
	 * constants, and values of one type cannot be passed where the other is expected.
	 */
	public enum ScaleMode {
		AspectFit,
		AspectFill,
		Stretch,
		Center;
	}

	/**
	 * Draws a full ring, tinted by the given flag, and an accent arc swept by the given angle
	 */
	public static void drawProgress(Canvas canvas,
									RectF bounds,
									ScaleMode scaleMode,
									float progressDegrees,
									boolean isInIdealTimeRange) {
		Paint paint = ProgressDrawCache.paint;

		canvas.save(); {
			RectF baseBounds = ProgressDrawCache.baseBounds;
			RectF targetBounds = ProgressDrawCache.targetBounds;
			applyScaleMode(scaleMode, baseBounds, bounds, targetBounds);
			canvas.translate(targetBounds.left, targetBounds.top);
			// One design unit becomes targetBounds.width()/150 pixels across, so a 300-pixel
			// target doubles every coordinate.
			canvas.scale(targetBounds.width() / baseBounds.width(), targetBounds.height() / baseBounds.height());
			RectF ovalBounds = ProgressDrawCache.ovalBounds;
			// An inset of 2 plus a stroke of 4 keeps the ring between 0 and 150 design units.
			ovalBounds.set(2, 2, 148, 148);
			Path ovalPath = ProgressDrawCache.ovalPath;
			{
				ovalPath.reset();
				ovalPath.addOval(ovalBounds, Path.Direction.CW);
			} {
				paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setStrokeWidth(4);
				paint.setStrokeMiter(10);
			} canvas.save(); {
				paint.setStyle(Paint.Style.STROKE);
				if (isInIdealTimeRange) {
					paint.setColor(colorMutedTeal);
				} else {
					paint.setColor(colorGrey);
				}
				canvas.drawPath(ovalPath, paint);
			} canvas.restore();

			RectF arcBounds = ProgressDrawCache.arcBounds;
			arcBounds.set(2, 2, 148, 148);
			Path arcPath = ProgressDrawCache.arcPath;
			{
				arcPath.reset();
				{
					float startAngle = -90;
					float angle = progressDegrees;
					// wrap the sweep by full turns when the angle goes past 90 degrees
					float fullArcRotations = 0;
					// Worked values: 0 sweeps 90 degrees from the top and 90 sweeps nothing. 180
					// wraps by one turn to sweep 270, and 451 wraps by two turns to sweep 359.
					// Only angles above 90 are wrapped, so -90 sweeps 180.
					if (-angle < startAngle) {
						fullArcRotations = (float)Math.ceil((angle - 90.0f) / 360.0f);
						fullArcRotations *= 360;
					}
					float sweep = 90 - angle + fullArcRotations;
					// Starting at -90 places the arc's start at the top, and a positive sweep runs
					// clockwise.
					arcPath.addArc(arcBounds, startAngle, sweep);
				}
			} {
				paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setStrokeWidth(4);
				paint.setStrokeMiter(10);
			} canvas.save(); {
				paint.setStyle(Paint.Style.STROKE);
				// This reads the other class's accent field, so reassigning this class's
				// colorAccent leaves the arc unchanged.
				paint.setColor(ClockRingRenderer.colorAccent);
				canvas.drawPath(arcPath, paint);
			} canvas.restore();
		} canvas.restore();
	}

	/**
	 * Shared static paint, rectangles and paths, overwritten by each drawProgress call.
	 */
	private static class ProgressDrawCache {
		private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private static android.graphics.RectF baseBounds = new android.graphics.RectF(0, 0, 150, 150);
		private static android.graphics.RectF targetBounds = new android.graphics.RectF();
		private static android.graphics.RectF ovalBounds = new android.graphics.RectF();
		private static android.graphics.Path ovalPath = new android.graphics.Path();
		private static android.graphics.RectF arcBounds = new android.graphics.RectF();
		private static android.graphics.Path arcPath = new android.graphics.Path();
	}

	/**
	 * Example: mapping this 150 box into a 300 by 150 destination gives xScale 2 and yScale 1.
	 * AspectFit yields 150x150, AspectFill yields 300x300, and both are centered on the
	 * destination; Stretch returns the destination itself.
	 */
	public static void applyScaleMode(ScaleMode scaleMode, RectF source, RectF destination, RectF result) {
		if (source.equals(destination) || destination == null) {
			result.set(source);
			return;
		}
		if (scaleMode == ScaleMode.Stretch) {
			// when stretching scale mode is applied, set the desired destination if available
			result.set(destination);
			return;
		}

		// not stretching, calculate scale factor for fit and fill
		float xScale = Math.abs(destination.width() / source.width());
		float yScale = Math.abs(destination.height() / source.height());
		// With a null scaleMode, no branch runs, so scale stays 0 and result shrinks to the
		// destination's center.
		float scale = 0.0f;
		if (scaleMode == ScaleMode.AspectFit) {
			scale = Math.min(xScale, yScale);
		}
		else if (scaleMode == ScaleMode.AspectFill) {
			scale = Math.max(xScale, yScale);
		}
		else if (scaleMode == ScaleMode.Center) {
			// user requested no scale (center only)
			scale = 1.0f;
		}
		// Both sides use the same factor, so the square design box stays square in every mode
		// except Stretch.
		float width = Math.abs(source.width() * scale);
		float height = Math.abs(source.height() * scale);
		result.set(
				destination.centerX() - width / 2.0f,
				destination.centerY() - height / 2.0f,
				destination.centerX() + width / 2.0f,
				destination.centerY() + height / 2.0f);
	}

}
