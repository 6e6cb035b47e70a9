/*
 * Takes photos through the system camera and picks images from the gallery on behalf of an
 * Activity, turning the results into bitmaps, URIs or filesystem paths. capturePhoto must run
 * first: it creates the target JPEG and stores two URIs for it, which the get...AfterCapture
 * methods read once the camera activity has returned. openAlbum launches a content picker, and
 * getFileUriFromAlbum turns the returned Intent into a path, querying the content resolver through
 * getImagePath when needed. Both launches go through the optional proxy when one is given,
 * otherwise through the Activity itself.
 */
package com.draronex.diagnostic.fwcom.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class CameraManager {

    private final Activity context;
    /**
     * Optional; when non-null it receives every launch instead of the Activity, so results come
     * back wherever the proxy starts them.
     */
    private final IStartActivityForResultProxy startActivityForResultProxy;
    private Uri captureImageOrigUri;
    private Uri captureImageUri;

    public CameraManager(Activity context, IStartActivityForResultProxy startActivityForResultProxy) {
        this.context = context;
        this.startActivityForResultProxy = startActivityForResultProxy;
    }

    /**
     * Returns false without launching anything when no app handles image capture or the target
     * file cannot be created; otherwise the photo is written to the created file rather than
     * returned in the result Intent.
     */
    public boolean capturePhoto(int reqCode) {
        Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intentCapture.resolveActivity(this.context.getPackageManager()) == null) {
            return false;
        }
        // Create the File where the photo should go
        File file = createImageFile();
        if (file == null) {
            return false;
        }
        captureImageOrigUri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            captureImageUri  = FileProvider.getUriForFile(this.context, this.context.getPackageName(), file);
        } else {
            captureImageUri = Uri.fromFile(file);
        }
        intentCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                captureImageUri);

        if (startActivityForResultProxy != null) {
            startActivityForResultProxy.startActivityForResult(intentCapture, reqCode);
        } else {
            context.startActivityForResult(intentCapture, reqCode);
        }
        return true;
    }

    /**
     *
     * @param flashGallery : 是否刷新媒體庫，使得可以在相冊的拍照index下能找到照片
     * @return bitmap
     */
    public Bitmap getImageAfterCapture(boolean flashGallery) {
        Bitmap bitmap = null;
        // Decodes the file at full resolution; bitmap stays null if the stream cannot be opened or
        // decodeStream cannot decode it, and the gallery scan runs only after the stream opened
        // without error.
        try (InputStream in = context.getContentResolver().openInputStream(captureImageUri)) {
            bitmap = BitmapFactory.decodeStream(in);
            if (flashGallery) {
                scanMediaForGallery(captureImageOrigUri);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public Uri getFileUriAfterCapture(boolean flashGallery) {
        if (flashGallery) {
            scanMediaForGallery(captureImageOrigUri);
        }
        // Returns whatever the last capturePhoto stored, or null if none succeeded; the scan uses
        // this file URI because the media scanner works on file paths.
        return captureImageOrigUri;
    }

    public Uri getProviderUriAfterCapture(boolean flashGallery) {
        if (flashGallery) {
            scanMediaForGallery(captureImageOrigUri);
        }
        return captureImageUri;
    }

    /**
     * The picker's result arrives under reqCode; pass its Intent to getFileUriFromAlbum.
     */
    public void openAlbum(int reqCode) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        if (startActivityForResultProxy != null) {
            startActivityForResultProxy.startActivityForResult(intent, reqCode);
        } else {
            context.startActivityForResult(intent, reqCode);
        }
    }

    /**
     *
     * @param intent
     * @return 選相冊圖片後的文件URI
     */
    public String getFileUriFromAlbum(Intent intent) {
        // Returns a filesystem path string, not a URI, or null when the intent, the lookup or the
        // provider type gives none.
        if (intent == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //4.4以上版本使用這個方法處理圖片
            return handleImageOnKitKat(intent);
        } else {
            //4.4一下版本使用這個方法處理圖片
            return handleImageBeforeKitKat(intent);
        }
    }

    private File createImageFile() {
        // Create an image file name
        String timeStamp = DateTimeUtils.getSimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds random characters between this prefix and .jpg, so two captures
        // within the same second still get distinct files.
        String imageFileName = "lxh" + "_" + timeStamp + "_";
        String storage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Diagnosis";
        File storageDir = new File(storage);
        //create directory if not exist
        FileUtils.createDir(storage);
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     *
     * @param imageUri : broadcase file uri, 通過廣播通知媒體庫更新文件信息
     */
    public void scanMediaForGallery(Uri imageUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(imageUri);
        context.sendBroadcast(mediaScanIntent);
    }

    private String handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        return getImagePath(uri, null);
    }

    private String handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            //如果是document類型的url，則通過document id處理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];// 解析出數字格式的id
                // A media document id has the form type:number, for example image:42, which gives
                // the selection _id=42 against the external images table.
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // The document id must parse as a long; a non-numeric id yields null.
                try {
                    // The downloads provider's document id is used as a row id on the
                    // public_downloads URI; document URIs from any other authority leave imagePath
                    // null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads")
                            , Long.valueOf(docId));
                    imagePath = getImagePath(contentUri, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            //若非document類型的url，則使用普通方式處理
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            //若非document類型的url，則使用普通方式處理
            imagePath = uri.getPath();
        }
        // Stays null for other document providers and for schemes other than content and file.
        return imagePath;
    }

    /**
     * 獲取圖片的真實路徑
     * @param uri
     * @param selection
     * @return
     */
    @SuppressLint("Range")
    public String getImagePath(Uri uri, String selection) {
        String path = null;
        // A null projection fetches every column and the selection narrows the rows; only the
        // first row is read.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex gives -1 when the provider has no DATA column, and path then
                // stays null.
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
            // The cursor is closed whether or not it held a row.
            cursor.close();
        }
        return path;
    }
}
