/*
 * Keeps each document in memory as a list of page sizes, keyed by a counting handle; what is drawn
 * on a page's canvas is dropped, so writeTo writes every page empty, whereas Android's PdfDocument
 * puts the drawn content into the file.
 */
package com.peldatix.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device's native PDF backend behind android.graphics.pdf.PdfDocument, which
 * this host lacks. It is not a renderer: each started page gets a canvas of the page's size, each
 * finished page becomes a blank page of that size, and writeTo writes them as a plain PDF file.
 * What was drawn on a page is not put into the file.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Document> documents = new ConcurrentHashMap<>();

    private static final class Document {
        final List<int[]> pages = new ArrayList<>();
        int[] current;
        Canvas canvas;
    }

    @Implementation
    protected long nativeCreateDocument() {
        long handle = handles.incrementAndGet();
        documents.put(handle, new Document());
        return handle;
    }

    /**
     * The content bounds are ignored here; each page's canvas covers the whole page size.
     */
    @Implementation
    protected static long nativeStartPage(long nativeDocument, int pageWidth, int pageHeight,
                                          int contentLeft, int contentTop, int contentRight, int contentBottom) {
        Document document = documents.get(nativeDocument);
        document.current = new int[]{pageWidth, pageHeight};
        document.canvas = new Canvas(Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.<Long>callInstanceMethod(document.canvas, "getNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long nativeDocument) {
        Document document = documents.get(nativeDocument);
        document.pages.add(document.current);
        document.current = null;
    }

    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
        List<int[]> pages = documents.get(nativeDocument).pages;
        // Objects: 1 catalog, 2 page tree, then a page and its empty content stream per page.
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + pages.get(i)[0] + " " + pages.get(i)[1]
                    + "] /Contents " + (4 + 2 * i) + " 0 R >>");
            objects.add("<< /Length 0 >>\nstream\n\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long nativeDocument) {
        documents.remove(nativeDocument);
    }
}
