package com.amulyakhare.textdrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The initial-letter avatar: the colour fills the bounds, the letter sits in the middle, dark on
 * a light colour (the accent) and white on a dark one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDrawableTest {

    @Test
    public void lightColour_darkLetterCentred() {
        assertTrue(drawLetter(0xFFFF9800) < 60);
    }

    @Test
    public void darkColour_whiteLetterCentred() {
        assertTrue(drawLetter(0xFF303F9F) > 230);
    }

    /**
     * Checks that the colour fills the corners and the letter is centred.
     *
     * @return brightness of the letter's pixel that differs most from the colour
     */
    private static int drawLetter(int color) {
        TextDrawable drawable = TextDrawable.builder().rect().build("H", color);
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 120, 80);
        drawable.draw(new Canvas(bitmap));

        assertEquals(color, bitmap.getPixel(0, 0));
        assertEquals(color, bitmap.getPixel(119, 79));
        int left = 120, right = -1, top = 80, bottom = -1, farthest = 0, farthestPixel = color;
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                int pixel = bitmap.getPixel(x, y);
                int distance = Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                        + Math.abs(Color.blue(pixel) - Color.blue(color));
                if (distance > 60) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
                if (distance > farthest) {
                    farthest = distance;
                    farthestPixel = pixel;
                }
            }
        }
        assertTrue("letter drawn", right > left);
        assertEquals(60, (left + right + 1) / 2f, 2);
        assertEquals(40, (top + bottom + 1) / 2f, 2);
        return (Color.red(farthestPixel) + Color.green(farthestPixel) + Color.blue(farthestPixel)) / 3;
    }
}
