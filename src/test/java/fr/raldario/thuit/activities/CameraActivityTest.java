/*
 * Tests the camera, filter and full-screen image activities under Robolectric. setUp grants the
 * camera and registers camera 0 with default info. jpeg encodes a solid-colour bitmap in memory,
 * and writeJpeg stores a 40x32 red one; AttachmentsActivityTest uses that helper too. One test
 * passes a shot through FilterActivity and measures the saved file. The others check that a
 * refused shot is deleted and that the full-screen viewer closes on a file it cannot read.
 */
package fr.raldario.thuit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import fr.raldario.thuit.R;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraActivityTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(mContext).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /**
     * Encodes at quality 100 so that decoded pixels stay close to the fill colour.
     */
    static byte[] jpeg(int pWidth, int pHeight, int pColor) {
        Bitmap bitmap = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(pColor);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        return output.toByteArray();
    }

    static File writeJpeg(File pFile) throws IOException {
        try (FileOutputStream output = new FileOutputStream(pFile)) {
            output.write(jpeg(40, 32, Color.RED));
        }
        return pFile;
    }

    private CameraActivity start(FilterActivity.Filter pFilter) {
        // Every test here uses SCALE4. The first test shows that it turns a 40x32 shot into a 10x8
        // file.
        return Robolectric.buildActivity(CameraActivity.class,
                CameraActivity.newInstance(mContext, true, pFilter, FilterActivity.Scale.SCALE4)).setup().get();
    }

    @Test
    public void pictureIsFilteredScaledAndReturnedByItsFileName() {
        CameraActivity camera = start(FilterActivity.Filter.GREYSCALE);
        // the hosted camera hands back an empty picture
        camera.findViewById(R.id.camera_preview).performClick();
        // An empty picture produces the picture error toast and keeps the camera open.
        assertEquals(mContext.getString(R.string.camera_error_picture), ShadowToast.getTextOfLatestToast());
        assertFalse(camera.isFinishing());

        // Hands a real JPEG straight to the picture callback. The activity stores it and starts
        // FilterActivity with its file name.
        camera.onPictureTaken(jpeg(40, 32, Color.RED), null);
        Intent filterIntent = shadowOf(camera).getNextStartedActivity();
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, filterIntent).setup().get();
        // Validating in the filter sets RESULT_OK. That result intent is then fed back to the
        // camera, which finishes with the file name.
        shadowOf(filter).clickMenuItem(R.id.action_validate);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(camera).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String fileName = shadowOf(camera).getResultIntent().getStringExtra("fr.raldario.thuit.activities.CameraActivity.filename");
        Bitmap saved = BitmapFactory.decodeFile(new File(mContext.getFilesDir(), fileName).getPath());
        // 40 / 4 = 10 and 32 / 4 = 8.
        assertEquals(10, saved.getWidth());
        assertEquals(8, saved.getHeight());
        int pixel = saved.getPixel(5, 4);
        // Greyscale of pure red gives 76 on each channel, which is 0.299 × 255 rounded; a margin
        // of 4 allows for JPEG loss.
        assertEquals(76, Color.red(pixel), 4);
        assertEquals(76, Color.green(pixel), 4);
        assertEquals(76, Color.blue(pixel), 4);
    }

    @Test
    public void refusedPictureIsDeletedAndBackReturnsNothing() {
        CameraActivity camera = start(FilterActivity.Filter.BLACK_WHITE);
        camera.onPictureTaken(jpeg(8, 8, Color.RED), null);
        Intent filterIntent = shadowOf(camera).getNextStartedActivity();
        // The shot is stored in the files dir under the name passed to FilterActivity.
        File picture = new File(mContext.getFilesDir(), filterIntent.getStringExtra(FilterActivity.EXTRA_FILENAME));
        assertTrue(picture.exists());

        // Cancelling the filter deletes the stored shot but leaves the camera open for another
        // one.
        shadowOf(camera).receiveResult(filterIntent, Activity.RESULT_CANCELED, null);
        assertFalse(picture.exists());
        assertFalse(camera.isFinishing());
        // Back then finishes the camera with RESULT_CANCELED and no file name.
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void fullScreenShowsAPictureAndClosesOnAFileItCannotRead() throws IOException {
        File picture = writeJpeg(new File(mContext.getFilesDir(), "shown.jpg"));
        ImageFullScreenActivity shown = Robolectric.buildActivity(ImageFullScreenActivity.class,
                ImageFullScreenActivity.newInstance(mContext, picture.getAbsolutePath())).setup().get();
        assertFalse(shown.isFinishing());

        ImageFullScreenActivity missing = Robolectric.buildActivity(ImageFullScreenActivity.class,
                ImageFullScreenActivity.newInstance(mContext, new File(mContext.getFilesDir(), "missing").getAbsolutePath(), "pdf")).setup().get();
        assertTrue(missing.isFinishing());
        assertEquals(mContext.getString(R.string.image_error_file), ShadowToast.getTextOfLatestToast());
    }
}
