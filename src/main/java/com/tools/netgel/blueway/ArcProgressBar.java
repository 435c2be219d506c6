/*
 * Custom View drawing a 270-degree arc with a gap at the bottom: a translucent track, then a
 * filled part proportional to progress, a centred number with a smaller "%" suffix, and a line of
 * text near the bottom edge. Each setter stores its value and calls invalidate so that onDraw
 * repaints with it. Sizes are in pixels, and callers can convert sp values with spToPx.
 */
package com.tools.netgel.blueway;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Arc progress bar with the progress in the middle and a text at the bottom
 */
public class ArcProgressBar extends View
{
    /** Angle of the arc */
    private static final float ARC_ANGLE = 270f;

    /** Arc and text paint */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Arc stroke width */
    private float strokeWidth = 10f;
    /** Progress 0-100 */
    private int progress = 0;
    /** Progress text size */
    private float textSize = 40f;
    /** Suffix text size */
    private float suffixTextSize = 15f;
    /** Texts color */
    private int textColor = 0xFFFFFFFF;
    /** Bottom text */
    private String bottomText = "";
    /** Bottom text size */
    private float bottomTextSize = 20f;

    /**
     * This is the constructor used for XML inflation; the attributes are not read, so the field
     * defaults apply until the setters are called.
     */
    public ArcProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Method to convert sp to pixels
     * @param resources Resources
     * @param sp Value in sp
     * @return Value in pixels
     */
    public static float spToPx(Resources resources, float sp) {
        // For example, 15 sp at a scaled density of 2 gives 30 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.getDisplayMetrics());
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setProgress(int progress) {
        // The value is not clamped; the sweep is drawn as 270 * progress / 100 whatever the value.
        this.progress = progress;
        invalidate();
    }

    public void setSuffixTextSize(float suffixTextSize) {
        this.suffixTextSize = suffixTextSize;
        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public void setBottomTextSize(float bottomTextSize) {
        this.bottomTextSize = bottomTextSize;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke keeps the stroke inside the view bounds.
        float half = strokeWidth / 2f;
        RectF rect = new RectF(half, half, getWidth() - half, getHeight() - half);
        // 270 - 135 = 135 degrees; angles run clockwise from three o'clock, so the arc goes from
        // lower left over the top to lower right.
        float startAngle = 270f - ARC_ANGLE / 2f;
        // Track and progress
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(getResources().getColor(R.color.dark_blue_transparent));
        canvas.drawArc(rect, startAngle, ARC_ANGLE, false, paint);
        paint.setColor(getResources().getColor(R.color.dark_blue));
        // Progress 50 gives a 135-degree sweep, which ends at the top centre.
        canvas.drawArc(rect, startAngle, ARC_ANGLE * progress / 100f, false, paint);
        // Progress with suffix in the middle
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        String text = String.valueOf(progress);
        // The number and the suffix are measured at their own sizes, and their combined width
        // centres the pair horizontally.
        float textWidth = paint.measureText(text);
        paint.setTextSize(suffixTextSize);
        float suffixWidth = paint.measureText("%");
        // For example, a width of 200, a text width of 40 and a suffix width of 10 give x = 75.
        float x = (getWidth() - textWidth - suffixWidth) / 2f;
        // Moving the baseline down by a third of the text size roughly centres the digits
        // vertically.
        float y = getHeight() / 2f + textSize / 3f;
        // The size is set back because measuring the suffix changed it.
        paint.setTextSize(textSize);
        canvas.drawText(text, x, y, paint);
        paint.setTextSize(suffixTextSize);
        canvas.drawText("%", x + textWidth, y, paint);
        // Bottom text
        paint.setTextSize(bottomTextSize);
        // The baseline sits the stroke width plus half the text size above the bottom edge,
        // centred horizontally.
        canvas.drawText(bottomText, (getWidth() - paint.measureText(bottomText)) / 2f,
                getHeight() - strokeWidth - bottomTextSize / 2f, paint);
    }
}
