package com.theartofdev.edmodo.cropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The crop requests of the login (square, at least 200x200, inside 400x400) and of the place
 * screen (free ratio, at least 320x160, inside 640x320), made by CropImage and answered by
 * CropImageActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    private final Activity mHost = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fixedAspectRatio_cropsCentredSquareAndScalesItInside() throws Exception {
        // blue in the middle 600x600, red strips of 200 on the left and the right
        Bitmap image = Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        Canvas canvas = new Canvas(image);
        canvas.clipRect(200, 0, 800, 600);
        canvas.drawColor(Color.BLUE);

        ShadowActivity crop = shadowOf(crop(image, true, 200, 200, 400, 400));
        crop.clickMenuItem(1);

        assertEquals(Activity.RESULT_OK, crop.getResultCode());
        Uri uri = CropImage.getActivityResult(crop.getResultIntent()).getUri();
        assertEquals(mHost.getCacheDir(), new File(uri.getPath()).getParentFile());
        Bitmap result = decode(uri);
        assertEquals(400, result.getWidth());
        assertEquals(400, result.getHeight());
        for (int[] point : new int[][]{{2, 2}, {397, 2}, {2, 397}, {397, 397}}) {
            int pixel = result.getPixel(point[0], point[1]);
            assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
        }
    }

    @Test
    public void cropSmallerThanMinimum_answersError() throws Exception {
        // the square crop of 300x150 is 150x150, under the 200x200 minimum
        Activity crop = crop(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888), true, 200, 200, 400, 400);

        assertTrue(crop.isFinishing());
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, shadowOf(crop).getResultCode());
        assertNotNull(CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getError().getMessage());
    }

    @Test
    public void freeAspectRatio_keepsWholeImageScaledInside() throws Exception {
        ShadowActivity crop = shadowOf(crop(Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888), false, 320, 160, 640, 320));
        crop.clickMenuItem(1);

        Bitmap result = decode(CropImage.getActivityResult(crop.getResultIntent()).getUri());
        assertEquals(427, result.getWidth());
        assertEquals(320, result.getHeight());
    }

    /**
     * Read as the app reads the result (BitmapFactory.decodeFile fails here, on the JDK's closed
     * java.io).
     */
    private Bitmap decode(Uri uri) throws Exception {
        InputStream stream = mHost.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        stream.close();
        return bitmap;
    }

    /**
     * Puts the image into the cache folder and asks CropImageActivity for the crop, as the app's
     * screens ask.
     */
    private Activity crop(Bitmap image, boolean fixAspectRatio, int minWidth, int minHeight,
                                int width, int height) throws Exception {
        File file = new File(mHost.getCacheDir(), "picked.png");
        FileOutputStream stream = new FileOutputStream(file);
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();

        CropImage.activity(Uri.fromFile(file))
                .setMinCropResultSize(minWidth, minHeight)
                .setFixAspectRatio(fixAspectRatio)
                .setRequestedSize(width, height, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                .start(mHost);
        Intent intent = shadowOf(mHost).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
    }
}
