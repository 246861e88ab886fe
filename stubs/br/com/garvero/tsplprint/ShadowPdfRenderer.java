/*
 * Stand-in for android.graphics.pdf.PdfRenderer on this host, where Robolectric's own fails on
 * its native file descriptor: a Robolectric shadow, registered in robolectric.properties, that
 * hands on to Apache PDFBox. It loads the PDF from the descriptor, reports the page count and
 * each page's size in points, and renders a page through the given matrix onto the bitmap's
 * existing pixels. The clip is ignored: the print service passes none.
 */
package br.com.garvero.tsplprint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public final class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static final class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() {
            return owner.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        /**
         * PDFBox draws the page into a transparent layer through the matrix, and the layer is
         * laid over the bitmap's pixels, so what the page leaves blank keeps the bitmap's colour.
         */
        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode)
                throws IOException {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float[] values = new float[9];
            transform.getValues(values);
            BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D page = layer.createGraphics();
            page.setBackground(new Color(0, 0, 0, 0));
            page.transform(new AffineTransform(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y],
                    values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_X],
                    values[Matrix.MTRANS_Y]));
            new PDFRenderer(owner.document).renderPageToGraphics(index, page, 1, 1,
                    mode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT ? RenderDestination.PRINT
                            : RenderDestination.VIEW);
            page.dispose();

            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage base = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            base.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D over = base.createGraphics();
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            base.getRGB(0, 0, width, height, pixels, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
