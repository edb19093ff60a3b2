/*
 * Draws a filled right triangle over the view's top-right half, in the app's main color unless
 * setTriangleColor changes it.
 */
package com.pelnenia.pelnenia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.raptorsrapture.R;

public class ShareTriangle extends View {

    private int triangleColor;

    public ShareTriangle(Context context) {
        super(context);

        this.triangleColor = AppDelegate.getAppContext().getResources().getColor(R.color.main);
    }

    public ShareTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.triangleColor = AppDelegate.getAppContext().getResources().getColor(R.color.main);
    }

    /**
     * Doesn't call invalidate, so the new color appears on the next redraw.
     */
    public void setTriangleColor(int color) {
        this.triangleColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();
        paint.setColor(this.triangleColor);
        paint.setStyle(Paint.Style.FILL);

        Path path = new Path();
        // The path starts at the origin, so for a 100 by 40 view the corners are (0,0), (100,0)
        // and (100,40), with the long edge running from top-left to bottom-right.
        path.lineTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        path.lineTo(0, 0);

        canvas.drawPath(path, paint);
    }

}
