/*
 * Collects touch points into a single Path and redraws it as a red, anti-aliased stroke 8 pixels
 * wide. Each press starts a new subpath, so strokes pile up until clearCanvas() resets the path.
 */
package com.dalvitro.easylauncher.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view on which a finger paints its path; clearCanvas() erases all that is painted.
 */
public class PaintView extends View {
	private Paint paint = new Paint();
	private Path path = new Path();

	public PaintView(Context c) {
		super(c);
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			path.lineTo(event.getX(), event.getY());
			break;
		// Other actions, such as cancel, go unhandled, leave the path as it is and skip the
		// redraw.
		default:
			return false;
		}
		invalidate();
		return true;
	}

	public void clearCanvas() {
		path.reset();
		invalidate();
	}
}
