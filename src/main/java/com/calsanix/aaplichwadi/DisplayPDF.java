/*
 * Renders every page of the PDF at the path in the "filePath" extra into a white bitmap and adds
 * one ImageView per page to the pdf_pages layout. An IOException while opening or rendering shows
 * an error toast and closes the screen.
 */
package com.calsanix.aaplichwadi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Shows every page of the PDF file named by the extra "filePath", one image per page.
 */
public class DisplayPDF extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_pdf);
        LinearLayout pages = findViewById(R.id.pdf_pages);
        File file = new File(getIntent().getExtras().getString("filePath"));
        // The descriptor and the renderer close in reverse order when the loop ends or fails,
        // after every bitmap is drawn.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // A new ARGB_8888 bitmap starts transparent, so filling it white first gives each
                // page opaque white paper.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The renderer allows one open page at a time, so each page is closed before the
                // next openPage.
                page.close();
                ImageView image = new ImageView(this);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.sorry_error_occured, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
