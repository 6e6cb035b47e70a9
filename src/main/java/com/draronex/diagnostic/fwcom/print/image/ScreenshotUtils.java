/*
 * Turns views into bitmaps and bitmaps into files. getScreenshot crops a view's drawing cache,
 * compressBitmap and sizeBitmap re-encode or rescale a bitmap, and mergeBitmap stacks equal-height
 * strips into one tall bitmap whose last strip can be cut to its bottom rows. The results are
 * written as a PNG by saveBitmap or as PDF pages by saveBitmapForPdf, which recycles every bitmap
 * it draws.
 */
package com.draronex.diagnostic.fwcom.print.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 截屏工具类
 */

public class ScreenshotUtils {
    private ScreenshotUtils() {
    }

    public final static Bitmap getScreenshot(View v) {
        if(null == v) return null;
        // Enabling the drawing cache makes getDrawingCache build it from the view's current
        // drawing; it is turned off again after the crop.
        v.setDrawingCacheEnabled(true);
        // The crop takes 18 pixels off each side, so a 1080-pixel-wide cache gives 1044; a view 36
        // pixels wide or less makes createBitmap throw.
        Bitmap bitmap = v.getDrawingCache();
        // 左右各裁掉18像素
        bitmap = Bitmap.createBitmap(bitmap,18,0,bitmap.getWidth()-18 * 2,
                bitmap.getHeight());
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    public final static Bitmap compressBitmap(Bitmap bitmap) {
        if(null == bitmap) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the result is a newly decoded bitmap
        // of the same image; the input is not recycled.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        Bitmap inBitmap = BitmapFactory.decodeStream(bais);
        try {
            baos.close();
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inBitmap;
    }

    public final static Bitmap mergeBitmap(List<Bitmap> datas,int totalBitmapHeight) {
        // Delegates with remainScrollHeight 0, so every strip is drawn whole.
        return mergeBitmap(datas, totalBitmapHeight, 0);
    }

    /**
     * Scales each axis separately to exactly w×h; for example, 200×100 to 100×100 uses 0.5 and
     * 1.0. The input is recycled unless it is itself returned, so callers must not use it afterwards.
     */
    public static Bitmap sizeBitmap(Bitmap bitmap,int w,int h) {
        if (bitmap == null) return null;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        float scaleWidth = ((float) w) / width;
        float scaleHeight = ((float) h) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, false);
        if (newbm != bitmap && !bitmap.isRecycled())
            bitmap.recycle();
        return newbm;
    }

    public final static Bitmap mergeBitmap(List<Bitmap> datas,int totalBitmapHeight,int remainScrollHeight) {
        if(null == datas || datas.size() <= 0) return null;

        // Width comes from the first strip and height from totalBitmapHeight; RGB_565 has no alpha
        // channel, so transparent areas come out opaque.
        Bitmap paiting = Bitmap.createBitmap(datas.get(0).getWidth(), totalBitmapHeight, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(paiting);
        Paint paint = new Paint();
        int size = datas.size();
        Rect rect;
        RectF rectf;
        float top;
        for (int i = 0; i < size; i++) {
            Bitmap bitmap = datas.get(i);
            // Each strip is placed at i times its own height, which lines up only when all strips
            // share one height.
            top = i *  bitmap.getHeight();
            //为最后一张图，空白问题
            if(i == size - 1 && remainScrollHeight > 0){
                rect = new Rect(0, bitmap.getHeight() - remainScrollHeight, bitmap.getWidth(), bitmap.getHeight());
                rectf = new RectF(0, top, bitmap.getWidth(), remainScrollHeight + top);
            }else {
                rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                rectf = new RectF(0, top, bitmap.getWidth(), bitmap.getHeight() + top);
            }
            canvas.drawBitmap(bitmap, rect, rectf, paint);
        }
        return paiting;
    }

    public final static void saveBitmap(Bitmap bitmap, String localPath) {
        // Errors opening the file are only printed, and nothing tells the caller whether the PNG
        // was saved.
        if(null == bitmap || TextUtils.isEmpty(localPath)) return ;
        File file = new File(localPath);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if(null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    public static File saveBitmapForPdf(Bitmap bitmap, String path, String pdfName) {
        List<Bitmap> bitmapList = new ArrayList<>();
        bitmapList.add(bitmap);
        return saveBitmapForPdf(bitmapList, path, pdfName);
    }
    /**
     * bitmapList must not be empty, since the first bitmap fixes the page size; every bitmap is
     * recycled after its page is drawn, so callers cannot reuse them.
     */
    public static File saveBitmapForPdf(List<Bitmap> bitmapList, String path, String pdfName) {

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        PdfDocument pdfDocument = new PdfDocument();

        // A4 is 8270 mils wide and PDF points are 1/72 inch, so 8270 * 72 / 1000 gives 595 after
        // integer division; for a 1080×1920 first bitmap the scale is about 0.551 and every page
        // is 595×1057.
        int pageWidth = PrintAttributes.MediaSize.ISO_A4.getWidthMils() * 72 / 1000;
        float scale = pageWidth / (float) bitmapList.get(0).getWidth();
        int bHeight = bitmapList.get(0).getHeight();
        int pageHeight = (int) (scale * bHeight);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Paint contentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int index = 0;
        for (index = 0; index < bitmapList.size(); index++) {
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index).create();
            PdfDocument.Page page = pdfDocument.startPage(pageInfo);
            page.getCanvas().drawBitmap(bitmapList.get(index), matrix, contentPaint);
            pdfDocument.finishPage(page);
            bitmapList.get(index).recycle();
        }

        File pdfFile = new File(path, pdfName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pdfFile);
            // Write failures are only printed and the File is returned either way, so its
            // existence does not show the PDF is complete.
            pdfDocument.writeTo(fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            pdfDocument.close();
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return pdfFile;
    }
}
