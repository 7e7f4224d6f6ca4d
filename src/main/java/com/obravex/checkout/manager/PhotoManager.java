/*
 * Runs a camera capture into a fixed cache file, uses the photo's EXIF orientation to rotate it
 * upright, and passes the file path and bitmap to a callback. getPhotoFromCamera must run first,
 * because it sets photoFile and photoUri, which the result path reads. The host Activity has to
 * forward its onActivityResult here. Every capture reuses the same file, so each one overwrites
 * the last.
 */
package com.obravex.checkout.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.obravex.checkout.R;
import com.obravex.checkout.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoManager {
    Context context;
    File photoFile;
    Uri photoUri;
    Bitmap photoBitmap;
    /**
     * Request code for the capture; onActivityResult acts only on results carrying it.
     */
    final int REQUEST_CAMERA = 1000;
    OnResultCallback callback;

    public PhotoManager(Context context){
        this.context = context;
    }

    public void setCallback(OnResultCallback callback){
        this.callback = callback;
    }

    public void getPhotoFromCamera(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A fixed name means only the latest capture survives on disk.
        photoFile = new File(context.getCacheDir(), "tmp.jpg");
        // From API 24 a file URI passed to another app throws FileUriExposedException, so a
        // FileProvider content URI is built using the authority from the string resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            photoUri = FileProvider.getUriForFile(context,context.getString(R.string.file_provider_auth) , photoFile);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        ((Activity)context).startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes are ignored, and the callback is not called
        // for them.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                try {
                    amendRotatedPhoto();
                    if(callback != null){
                        callback.onResult(photoFile.getAbsolutePath(), photoBitmap);
                    }
                } catch (Exception e){
                    // Decode, rotate or save failures arrive here wrapped as RuntimeException;
                    // they are logged and the callback is skipped.
                    LogUtil.e("failed to get photo from camera.");
                }

            }
        }
    }

    /**
     * Reads the angle from the file's EXIF data, decodes the full image through photoUri, rotates
     * it, and overwrites the file with the rotated pixels, so the file and the returned bitmap
     * match.
     */
    private void amendRotatedPhoto() {
        String photoPath = photoFile.getAbsolutePath();
        int angle = readPhotoDegree(photoPath);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoUri);
            Bitmap rotatingBitmap = rotatingBitmap(bitmap, angle);
            if(rotatingBitmap != null){
                savePhoto(rotatingBitmap, photoFile.getAbsolutePath());
                photoBitmap = rotatingBitmap;
            }else{
                photoBitmap = bitmap;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private int readPhotoDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Orientations other than the three rotations, such as normal, flipped or undefined,
            // leave the angle at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return degree;
    }

    private Bitmap rotatingBitmap(Bitmap bitmap, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // A 90-degree turn of a 4000x3000 bitmap gives 3000x4000; the filter flag smooths the
        // resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private void savePhoto(Bitmap bitmap, String path) {
        try {
            File file = new File(path);
            FileOutputStream out = new FileOutputStream(file);
            // Bitmap.compress writes only pixel data at quality 100, so the saved JPEG carries the
            // rotation in its pixels.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public interface OnResultCallback{
        public void onResult(String path, Bitmap bitmap);
    }
}
