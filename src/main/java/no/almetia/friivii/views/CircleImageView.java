/*
 * Clips the ImageView's drawing to the largest centred circle, then strokes a ring over it with a
 * paint that the setters change before invalidating.
 */
package no.almetia.friivii.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to a circle, with an optional border around it, as
 * profile pictures are shown.
 */
public class CircleImageView extends ImageView {
    /**
     * In dp: the constructor multiplies this by density, so at density 3 the ring is 6 pixels
     * wide.
     */
    private static final int DEFAULT_BORDER_WIDTH = 2;

    private final Path mClip = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(DEFAULT_BORDER_WIDTH * getResources().getDisplayMetrics().density);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    /**
     * The border width in pixels; 0 draws no border.
     */
    public void setBorderWidth(int width) {
        // Taken as pixels, with no density scaling, unlike the default.
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shorter side sets the radius: a 100 by 60 view gets radius 30 centred at (50, 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mClip.reset();
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
        float border = mBorderPaint.getStrokeWidth();
        if (border > 0) {
            // The stroke is centred on its circle, so radius 30 and width 6 draw at 27, covering
            // 24 to 30 inside the clip edge.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - border / 2f, mBorderPaint);
        }
    }
}
