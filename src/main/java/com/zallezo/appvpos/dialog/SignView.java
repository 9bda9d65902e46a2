/*
 * Captures a finger-drawn signature as a list of points and redraws it as line segments on a white
 * background. A touch-down adds a point marked as a stroke start, and each move adds a
 * continuation point. onDraw joins each continuation point to the point before it, so separate
 * strokes stay unconnected. Every touch event reschedules an idle check 1500 ms later. When that
 * check fires with at least one point recorded and the listener not reporting expiry, the
 * listener's onIdleComplete is called. The constructor calls Init, which must run before drawing
 * or touch handling because both use the list and paint unchecked.
 */
package com.zallezo.appvpos.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zallezo.appvpos.common.SignPoint;

import java.util.ArrayList;

public class SignView extends View {
    private ArrayList<SignPoint> list;
    private Paint paint;

    public void Init() {
        list = new ArrayList<>();
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(10);
        paint.setAntiAlias(true);
    }

    public ArrayList<SignPoint> GetSignPointList() {
		// Returns the live list rather than a copy, so the caller sees strokes added later; an
		// empty list is made only when Init has not run.
		return list == null ? new ArrayList<SignPoint>() : list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < list.size(); i++) {
            // A start point draws nothing, which is what keeps strokes apart; a continuation point
            // is joined to index i - 1, so a start point must precede any continuation point in
            // the list.
            if (!list.get(i).isStart()) {
                canvas.drawLine(list.get(i - 1).getX(), list.get(i - 1).getY(), list.get(i).getX(), list.get(i).getY(), paint);
            }
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int X = (int) event.getX();
		int Y = (int) event.getY();
		SignPoint point;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps the parent from taking over the gesture while a stroke is drawn; UP and
				// CANCEL hand interception back.
				getParent().requestDisallowInterceptTouchEvent(true);
				point = new SignPoint(X, Y, true);
				list.add(point);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				point = new SignPoint(X, Y, false);
				list.add(point);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				performClick();
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}

		// Removing before reposting means the check fires only 1500 ms after the last touch event
		// of any kind, so continuous drawing keeps postponing completion.
		removeCallbacks(idleCheck);
		postDelayed(idleCheck, 1500);

        return true;
    }

    public interface IdleCheckListener {
        void onIdleComplete();
        boolean isSignExpired();
    }
    private final IdleCheckListener idleCheckListener;

    public SignView(Context context, IdleCheckListener listener) {
        super(context);
        idleCheckListener = listener;
        Init();
    }

    // Runs once touch input has been idle; completes the sign unless it has expired
    private final Runnable idleCheck = new Runnable() {
        @Override
        public void run() {
			// Expiry is checked first, so an expired sign never completes, even with points
			// recorded.
			if (idleCheckListener != null && idleCheckListener.isSignExpired()) {
				Log.d("SignDialog", "[SignPActivity] idleCheck: sign expired, auto-complete blocked");
				return;
			}
			if (list != null && !list.isEmpty()) {
                // Clears any other pending post of this check before notifying, so completion is
                // reported once per idle period.
                removeCallbacks(this);
                if(idleCheckListener!=null) idleCheckListener.onIdleComplete();
            }
        }
    };

    private static final long IDLE_DELAY_MS = 1500L;

    public void cancelIdleCheck() {
        removeCallbacks(idleCheck);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }



}
