/*
 * Renders every page of the bundled manual into bitmaps stacked in a vertical scroll view, all
 * during onCreate. The asset is first streamed into the cache directory and then opened read-only
 * for PdfRenderer. A failure in either step shows the load-failed toast; a failed copy skips
 * rendering entirely.
 */
package com.valdalix.rclss;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the operating manual from assets, its pages one under the other. PdfRenderer needs a
 * seekable file, so the asset is copied to the cache first.
 */
public class PDFViewActivity extends Activity {

    private static final String MANUAL = "manual.pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(pages);
        setContentView(scrollView);

        // Rewritten on every open, so the cached copy follows the asset.
        File file = new File(getCacheDir(), MANUAL);
        try (InputStream in = getAssets().open(MANUAL); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.load_failed, Toast.LENGTH_SHORT).show();
            // Returning here keeps the renderer away from a missing or partly written file.
            return;
        }

        int width = getResources().getDisplayMetrics().widthPixels;
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Scales the page to the screen width while keeping its aspect ratio; multiplying
                // before dividing keeps integer precision, e.g. a 612 by 792 page on a 1080-pixel
                // screen gets 1080 * 792 / 612 = 1397 rows.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // Rendering paints only the page content, so the background is filled first.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows one open page at a time, so the page is closed before the
                // next openPage.
                page.close();
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.load_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
