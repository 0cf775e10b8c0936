/* Working replacement of TextDrawable (com.amulyakhare.textdrawable): a rectangle in one colour with a text centred on it. */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a colour and draws a text centred on it, dark on light colours and white
 * on dark ones. It has no intrinsic size, so it takes the size of the view that shows it.
 */
public class TextDrawable extends Drawable {

    /**
     * Share of the shorter side that the text height takes.
     */
    private static final float TEXT_SIZE_RATIO = 0.5f;

    private final String mText;
    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color) {
        mText = text;
        mShapePaint.setColor(color);
        // Dark text on light colours is this stub's own; the library draws white text unless told
        // otherwise.
        mTextPaint.setColor(isLight(color) ? 0xDE000000 : Color.WHITE);
        mTextPaint.setFakeBoldText(true);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Perceived brightness (ITU-R BT.601 weights) of at least half counts as light.
     */
    private static boolean isLight(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.drawRect(bounds, mShapePaint);

        mTextPaint.setTextSize(Math.min(bounds.width(), bounds.height()) * TEXT_SIZE_RATIO);
        // the glyphs' own bounds (relative to the origin of the text) are moved onto the centre
        Rect textBounds = new Rect();
        mTextPaint.getTextBounds(mText, 0, mText.length(), textBounds);
        canvas.drawText(mText, bounds.exactCenterX() - textBounds.exactCenterX(),
                bounds.exactCenterY() - textBounds.exactCenterY(), mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mShapePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mShapePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public interface IBuilder {
        TextDrawable build(String text, int color);
    }

    public static class Builder implements IBuilder {

        /**
         * The rectangle is the only shape, so this only hands the builder on.
         */
        public IBuilder rect() {
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return new TextDrawable(text, color);
        }
    }
}
