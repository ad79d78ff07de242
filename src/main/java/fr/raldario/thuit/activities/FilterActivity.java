package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;

/**
 * Shows a photo taken by CameraActivity upright, scaled down and filtered; Validate writes it over
 * the file and returns RESULT_OK, back returns RESULT_CANCELED and leaves the file as it was.
 */
public class FilterActivity extends ThuitActivity {

    public static final String EXTRA_FILENAME = "fr.raldario.thuit.activities.FilterActivity.filename";
    public static final String EXTRA_FILTER = "fr.raldario.thuit.activities.FilterActivity.filter";
    public static final String EXTRA_SCALE = "fr.raldario.thuit.activities.FilterActivity.scale";

    public enum Filter { ORIGINAL, BLACK_WHITE, GREYSCALE }

    /**
     * Each side of the photo is divided by the factor.
     */
    public enum Scale {
        SCALE4(4);

        private final int mFactor;

        Scale(int pFactor) {
            mFactor = pFactor;
        }
    }

    private Bitmap mBitmap;

    public static Intent newInstance(Context context, String fileName, Filter filter, Scale scale) {
        return new Intent(context, FilterActivity.class).putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_FILTER, filter).putExtra(EXTRA_SCALE, scale);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = new File(getFilesDir(), getIntent().getStringExtra(EXTRA_FILENAME)).getPath();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        final Scale scale = (Scale) getIntent().getSerializableExtra(EXTRA_SCALE);
        options.inSampleSize = scale == null ? 1 : scale.mFactor;
        Bitmap picture = BitmapFactory.decodeFile(path, options);
        if (picture == null) {
            Toast.makeText(this, R.string.camera_error_picture, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The camera may only tag the JPEG as turned; the filtered copy is written turned.
        try {
            final int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            final int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                final Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            // Without its tags the photo is kept as taken.
        }
        mBitmap = filter(picture, (Filter) getIntent().getSerializableExtra(EXTRA_FILTER));
        final ImageView view = new ImageView(this);
        view.setImageBitmap(mBitmap);
        setContentView(view);
    }

    /**
     * Greyscale keeps each pixel's luminance; black and white cuts it at half.
     */
    private static Bitmap filter(Bitmap pPicture, Filter pFilter) {
        if (pFilter == null || pFilter == Filter.ORIGINAL) {
            return pPicture;
        }
        final int width = pPicture.getWidth();
        final int height = pPicture.getHeight();
        final int[] pixels = new int[width * height];
        pPicture.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int grey = (299 * Color.red(pixels[i]) + 587 * Color.green(pixels[i]) + 114 * Color.blue(pixels[i])) / 1000;
            if (pFilter == Filter.BLACK_WHITE) {
                grey = grey < 128 ? 0 : 255;
            }
            pixels[i] = Color.rgb(grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_validate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_validate) {
            final String fileName = getIntent().getStringExtra(EXTRA_FILENAME);
            try (OutputStream output = openFileOutput(fileName, MODE_PRIVATE)) {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            } catch (IOException e) {
                Toast.makeText(this, R.string.camera_error_picture, Toast.LENGTH_LONG).show();
                return true;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILENAME, fileName));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
