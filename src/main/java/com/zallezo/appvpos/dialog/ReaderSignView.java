/*
 * Draws a signature on a white background from points a reader reports in a 128 by 64 space,
 * scaled to this view's size. SetSignPoint extends one Path and starts a new stroke after a pause.
 * Reset wipes the path on the next draw, and GetIsDraw tells whether the last draw was not a wipe.
 */
package com.zallezo.appvpos.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.View;

import com.zallezo.appvpos.common.SignPoint;

import java.util.ArrayList;

public class ReaderSignView extends View {
    private Path path;
    private Canvas mCanvas;
    private Paint paint;

    private boolean isFirst = true;
    private float xRatio, yRatio;
    private boolean isClear = false;
    private boolean isDraw = false;

    private ArrayList<SignPoint> list;
    private long lastReceiveTimeStamp = 0;

    public ReaderSignView(Context context) {
        super(context);
        Init();
    }

    public void Init() {
        list = new ArrayList<>();
        paint = new Paint();
        path = new Path();
        mCanvas = new Canvas();
    }

    public boolean GetIsDraw() {
        return isDraw;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.WHITE);

        // The wipe flag is consumed by a single draw; any other draw sets isDraw, even when the
        // path is empty.
        if (isClear) {
            isClear = false;
            path.reset();
            canvas.drawPath(path, paint);
            isDraw = false;
        } else {
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(10f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);
            canvas.drawPath(path, paint);
            isDraw = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Both ratios are 0 until the window focus changes. For example, a 640 by 320 view gives 5
        // and 5, so point (10, 20) lands at (50, 100).
        xRatio = getWidth() / 128f;
        yRatio = getHeight() / 64f;
    }

    public void Reset() {
        isClear = true;
        invalidate();
    }

    public void SetSignPoint(int x, int y) {
        if (x == 0 && y == 0) return;

        Log.e("", "SetSignPoint");
        // Time in tenths of a second; a gap of more than 5 units, over about half a second, starts
        // a new stroke below.
        long receiveTimeStamp = System.currentTimeMillis() / 100;

        // The first point moves the pen there; the gap test below then draws a zero-length line to
        // the same spot.
        if (isFirst) {
            isFirst = false;
            path.moveTo((float) x * xRatio, (float) y * yRatio);
            lastReceiveTimeStamp = receiveTimeStamp;
        }

        if ((receiveTimeStamp - lastReceiveTimeStamp) > 5) {
            path.moveTo((float) x * xRatio, (float) y * yRatio);
            path.lineTo((float) x * xRatio, (float) y * yRatio);
            draw(mCanvas);
            invalidate();
        } else {
            path.lineTo((float) x * xRatio, (float) y * yRatio);
            draw(mCanvas);
            invalidate();
        }

        lastReceiveTimeStamp = receiveTimeStamp;
    }
}
