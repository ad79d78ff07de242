package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.PDFView;
import fr.raldario.thuit.activities.utils.ThuitActivity;

/**
 * Shows a file full screen: the first page of a PDF (by the given extension, else the path's),
 * otherwise the image. A file that can't be shown closes the screen.
 */
public class ImageFullScreenActivity extends ThuitActivity {

    public static final String EXTRA_PATH = "fr.raldario.thuit.activities.ImageFullScreenActivity.path";
    public static final String EXTRA_EXTENSION = "fr.raldario.thuit.activities.ImageFullScreenActivity.extension";

    public static Intent newInstance(Context context, String path) {
        return newInstance(context, path, null);
    }

    public static Intent newInstance(Context context, String path, String extension) {
        final Intent intent = new Intent(context, ImageFullScreenActivity.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_EXTENSION, extension);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = getIntent().getStringExtra(EXTRA_PATH);
        final String extension = getIntent().getStringExtra(EXTRA_EXTENSION);
        final ImageView view;
        if ("pdf".equalsIgnoreCase(extension != null ? extension : path.substring(path.lastIndexOf('.') + 1))) {
            final PDFView pdf = new PDFView(this);
            pdf.setFile(new File(path));
            view = pdf;
        } else {
            final Bitmap bitmap = BitmapFactory.decodeFile(path);
            view = new ImageView(this);
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            }
        }
        if (view.getDrawable() == null) {
            Toast.makeText(this, R.string.image_error_file, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view.setBackgroundColor(Color.BLACK);
        setContentView(view);
    }
}
