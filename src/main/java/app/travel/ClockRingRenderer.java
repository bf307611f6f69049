/*
 * Draws two ring-shaped indicators on an Android Canvas using a fixed 102 by 102 design space.
 * Each draw method first maps that space onto the caller's bounds through applyScaleMode, then
 * translates and scales the canvas so the hard-coded coordinates land inside the target.
 * drawProgress strokes a grey ring plus an accent arc. drawRingWithHand strokes a faint ring, an
 * arc colored by two flags, and a filled rectangle clipped to an inner circle. Paints, paths and
 * rectangles live in two static holders that are reset on each call, so successive draws share and
 * overwrite them.
 */
package app.travel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Stack;

public class ClockRingRenderer {

	/**
	 * Each color is a packed ARGB int; the first argument is alpha, and 255 is fully opaque.
	 */
	public static int colorGrey = Color.argb(
			255,
			140,
			141,
			142);

	public static int colorAccent = Color.argb(
			255,
			237,
			0,
			73);

	/**
	 * Alpha 170 makes this ring color partly see-through.
	 */
	public static int colorFaint = Color.argb(
			170,
			239,
			232,
			232);

	public static int colorTeal = Color.argb(
			255,
			211,
			227,
			226);

	public static int colorLightGrey = Color.argb(
			255,
			232,
			233,
			234);

	/**
	 * Alpha 40 leaves this color and the silver one below nearly transparent.
	 */
	public static int colorTranslucentGrey = Color.argb(
			40,
			188,
			189,
			192);

	public static int colorTranslucentSilver = Color.argb(
			40,
			210,
			210,
			210);

	public static int colorDenseFaint = Color.argb(
			220,
			239,
			232,
			232);

	/**
	 * Selects how applyScaleMode fits the design space into the caller's bounds.
	 */
	public enum ScaleMode {
		AspectFit,
		AspectFill,
		Stretch,
		Center;
	}

	/**
	 * Draws a full ring and an accent arc swept by the given angle
	 */
	public static void drawProgress(Canvas canvas,
									RectF bounds,
									ScaleMode scaleMode,
									float progressDegrees) {
		Paint paint = RingDrawCache.paint;

		canvas.save(); {
			RectF baseBounds = RingDrawCache.baseBounds;
			RectF targetBounds = RingDrawCache.targetBounds;
			applyScaleMode(scaleMode, baseBounds, bounds, targetBounds);
			canvas.translate(targetBounds.left, targetBounds.top);
			// After this call, one design unit equals targetBounds.width()/102 pixels
			// horizontally, so a 204-pixel-wide target doubles every coordinate.
			canvas.scale(targetBounds.width() / baseBounds.width(), targetBounds.height() / baseBounds.height());
			RectF ovalBounds = RingDrawCache.ovalBounds;
			// The inset is 2 and the stroke width is 4, so half the stroke lies outside the oval
			// and the ring spans exactly 0 to 102 design units.
			ovalBounds.set(2, 2, 100, 100);
			Path ovalPath = RingDrawCache.ovalPath;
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
				paint.setColor(colorGrey);
				canvas.drawPath(ovalPath, paint);
			} canvas.restore();

			RectF arcBounds = RingDrawCache.arcBounds;
			arcBounds.set(2, 2, 100, 100);
			Path arcPath = RingDrawCache.arcPath;
			{
				arcPath.reset();
				{
					float startAngle = -90;
					float angle = progressDegrees;
					// wrap the sweep by full turns when the angle goes past 90 degrees
					float fullArcRotations = 0;
					// This is true only when progressDegrees is above 90. For example, 0 gives a
					// sweep of 90 and 90 gives 0. An angle of 180 gives ceil(90/360)=1 turn, so
					// the sweep is 90-180+360=270. An angle of 451 gives 2 turns, so the sweep is
					// 359. An angle of -90 gives 180 with no wrapping.
					if (-angle < startAngle) {
						fullArcRotations = (float)Math.ceil((angle - 90.0f) / 360.0f);
						fullArcRotations *= 360;
					}
					float sweep = 90 - angle + fullArcRotations;
					// The arc starts at the top of the oval (-90 degrees) and a positive sweep
					// runs clockwise, so a larger angle draws a shorter arc.
					arcPath.addArc(arcBounds, startAngle, sweep);
				}
			} {
				paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setStrokeWidth(4);
				paint.setStrokeMiter(10);
			} canvas.save(); {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(colorAccent);
				canvas.drawPath(arcPath, paint);
			} canvas.restore();
		} canvas.restore();
	}

	public static void drawRingWithHand(Canvas canvas,
										RectF bounds,
										ScaleMode scaleMode,
										float handRotationDegrees,
										float handScaleY,
										boolean isCurrentTime,
										boolean isNearCurrentTime) {
		// The matrix pushed onto this stack receives the same translate and rotate as the canvas
		// below.
		Stack<Matrix> stack = new Stack<>();
		Matrix matrix = new Matrix();
		stack.push(matrix);
		Paint paint = HandDrawCache.paint;
		int tintColor = Color.argb(
				255,
				255,
				255,
				255);

		canvas.save(); {
			RectF baseBounds = HandDrawCache.baseBounds;
			RectF targetBounds = HandDrawCache.targetBounds;
			applyScaleMode(scaleMode, baseBounds, bounds, targetBounds);
			canvas.translate(targetBounds.left, targetBounds.top);
			canvas.scale(targetBounds.width() / baseBounds.width(), targetBounds.height() / baseBounds.height());
			RectF ovalBounds = HandDrawCache.ovalBounds;
			// With an inset of 4 and a stroke of 4, this ring stays between 2 and 100, slightly
			// inside the base box.
			ovalBounds.set(4, 4, 98, 98);
			Path ovalPath = HandDrawCache.ovalPath;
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
				paint.setColor(colorFaint);
				canvas.drawPath(ovalPath, paint);
			} canvas.restore();

			RectF arcBounds = HandDrawCache.arcBounds;
			arcBounds.set(4, 4, 98, 98);
			Path arcPath = HandDrawCache.arcPath;
			{
				arcPath.reset();
				{
					float startAngle = -90;
					// handRotationDegrees sets the arc sweep here, using the same wrapping as
					// drawProgress.
					float angle = handRotationDegrees;
					// wrap the sweep by full turns when the angle goes past 90 degrees
					float fullArcRotations = 0;
					if (-angle < startAngle) {
						fullArcRotations = (float)Math.ceil((angle - 90.0f) / 360.0f);
						fullArcRotations *= 360;
					}
					float sweep = 90 - angle + fullArcRotations;
					arcPath.addArc(arcBounds, startAngle, sweep);
				}
			} {
				paint.reset();
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setStrokeWidth(4);
				paint.setStrokeMiter(10);
			} canvas.save(); {
				paint.setStyle(Paint.Style.STROKE);
				// isCurrentTime takes precedence when both flags are set.
				if (isCurrentTime) {
					paint.setColor(colorGrey);
				} else if(isNearCurrentTime) {
					paint.setColor(colorAccent);
				} else {
					paint.setColor(colorTranslucentSilver);
				}
				canvas.drawPath(arcPath, paint);
			} canvas.restore();

			RectF clipBounds = HandDrawCache.clipBounds;
			clipBounds.set(12, 12, 90, 90);
			canvas.save(); {
				Path clipPath = HandDrawCache.clipPath;
				{
					clipPath.reset();
					clipPath.addOval(clipBounds, Path.Direction.CW);
					// Everything drawn until the matching restore is limited to the circle from 12
					// to 90.
					canvas.clipPath(clipPath);
				} canvas.save(); {
					{
						float pivotX = 51.0f;
						float pivotY = 50.8f;
						canvas.translate(pivotX, pivotY);
						matrix.postTranslate(pivotX, pivotY);
						// Rotating 180 degrees about the pivot flips both axes, so local y grows
						// upward on screen.
						canvas.rotate(-180);
						matrix.postRotate(-180);
					} {
						RectF bodyBounds = HandDrawCache.bodyBounds;
						// The local top, -42.05, maps to screen y 50.8+42.05=92.85, which is below
						// the clip edge at 90. The local bottom maps to 92.85-handScaleY, so
						// handScaleY sets how high the teal fill rises from the circle's bottom; a
						// value of 40 fills from 52.85 to 92.85. The width of 79.9 around x=51
						// spans 11.05 to 90.95, which is wider than the clip.
						bodyBounds.set(-39.95f, -42.05f, 39.95f, handScaleY - 42.05f);
						Path bodyPath = HandDrawCache.bodyPath;
						{
							bodyPath.reset();
							bodyPath.moveTo(bodyBounds.left, bodyBounds.top);
							bodyPath.lineTo(bodyBounds.right, bodyBounds.top);
							bodyPath.lineTo(bodyBounds.right, bodyBounds.bottom);
							bodyPath.lineTo(bodyBounds.left, bodyBounds.bottom);
							bodyPath.close();
						} {
							paint.reset();
							paint.setFlags(Paint.ANTI_ALIAS_FLAG);
							paint.setStyle(Paint.Style.FILL);
							paint.setColor(colorTeal);
						} canvas.drawPath(bodyPath, paint);
					}
				} canvas.restore();
			} canvas.restore();
		} canvas.restore();
	}

	/**
	 * Reusable drawing objects for drawProgress, kept static so the paint and shapes are not
	 * reallocated on each draw.
	 */
	private static class RingDrawCache {
		private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private static RectF baseBounds = new RectF(0, 0, 102, 102);
		private static RectF targetBounds = new RectF();
		private static RectF ovalBounds = new RectF();
		private static Path ovalPath = new Path();
		private static android.graphics.RectF arcBounds = new android.graphics.RectF();
		private static android.graphics.Path arcPath = new android.graphics.Path();
	}

	/**
	 * The same role for drawRingWithHand, including the clip and body shapes.
	 */
	private static class HandDrawCache {
		private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private static RectF baseBounds = new RectF(0, 0, 102, 102);
		private static RectF targetBounds = new RectF();
		private static RectF ovalBounds = new RectF();
		private static Path ovalPath = new Path();
		private static RectF arcBounds = new android.graphics.RectF();
		private static Path arcPath = new android.graphics.Path();
		private static RectF clipBounds = new RectF();
		private static Path clipPath = new android.graphics.Path();
		private static RectF handBounds = new RectF();
		private static Path handPath = new android.graphics.Path();
		private static RectF bodyBounds = new RectF();
		private static Path bodyPath = new android.graphics.Path();
	}

	/**
	 * Writes into result the rectangle where source should be drawn inside destination. A null
	 * destination, or one equal to source, yields source; Stretch yields destination.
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
		float scale = 0.0f;
		// Example: a 102x102 source into a 204x100 destination gives xScale 2 and yScale about
		// 0.98. AspectFit picks 0.98 for a 100x100 box, AspectFill picks 2 for a 204x204 box that
		// overflows vertically, and Center keeps 102x102.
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
		// With a null scaleMode, no branch runs, so scale stays 0 and result collapses to the
		// destination's center point.
		float width = Math.abs(source.width() * scale);
		float height = Math.abs(source.height() * scale);
		// The scaled box is centered on destination, so any spare or overflowing space is split
		// evenly on both sides.
		result.set(
				destination.centerX() - width / 2.0f,
				destination.centerY() - height / 2.0f,
				destination.centerX() + width / 2.0f,
				destination.centerY() + height / 2.0f);
	}

}
