package fr.raldario.thuit.activities.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the first page of a PDF file, as a thumbnail in list rows.
 */
public class PDFView extends AppCompatImageView {

    public PDFView(Context pContext) {
        super(pContext);
    }

    public PDFView(Context pContext, AttributeSet pAttributeSet) {
        super(pContext, pAttributeSet);
    }

    /**
     * Renders the first page of the file, on white. A file that can't be read as a PDF leaves the
     * view empty.
     */
    public void setFile(File pFile) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(pFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor);
             PdfRenderer.Page page = renderer.openPage(0)) {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            setImageBitmap(bitmap);
        } catch (IOException e) {
            setImageDrawable(null);
        }
    }
}
