package com.obvalin.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes an image with the camera or picks one from the gallery into a working file, and compresses
 * that file into a new JPEG for upload.
 * <p>
 * Permission requests use the codes {@link #REQUEST_CAMERA_PERMISSION} (then startCamera again),
 * {@link #REQUEST_GALLERY_PERMISSION} (then openGallery again) and {@link #REQUEST_READ_PERMISSION}
 * / {@link #REQUEST_READ_GALLERY_PERMISSION} (then compressImage again); the activity forwards its
 * onRequestPermissionsResult accordingly.
 */
public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    public static final int REQUEST_CAMERA_PERMISSION = 2;
    public static final int REQUEST_READ_PERMISSION = 3;
    public static final int REQUEST_GALLERY_PERMISSION = 4;
    public static final int REQUEST_READ_GALLERY_PERMISSION = 5;

    /**
     * Attribute values for {@link #pickImage(int, int, int)}.
     */
    public static final int SOURCE_ANY = 0, SOURCE_CAMERA_ONLY = 1, SOURCE_GALLERY_ONLY = 2;

    private static final int MAX_IMAGE_SIZE = 1280;
    private static final int JPEG_QUALITY = 80;
    private static final String WORKING_FILE_NAME = "image_capture.jpg";

    private final Activity activity;
    private int cameraRequestCode;
    private int galleryRequestCode;

    public ImageUtils(Activity activity) {
        this.activity = activity;
    }

    public void setCameraRequestCode(int cameraRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
    }

    public void setGalleryRequestCode(int galleryRequestCode) {
        this.galleryRequestCode = galleryRequestCode;
    }

    /**
     * Lets the user take or choose an image; the result comes to the activity's onActivityResult
     * with the given codes.
     *
     * @param attribute 1 camera only, 2 gallery only, anything else asks which
     */
    public void pickImage(int cameraRequestCode, int galleryRequestCode, int attribute) {
        this.cameraRequestCode = cameraRequestCode;
        this.galleryRequestCode = galleryRequestCode;
        if (attribute == SOURCE_CAMERA_ONLY) {
            startCamera();
        } else if (attribute == SOURCE_GALLERY_ONLY) {
            openGallery();
        } else {
            String[] options = {
                    Restring.getString(activity, R.string.image_source_camera_text),
                    Restring.getString(activity, R.string.image_source_gallery_text)};
            new AlertDialog.Builder(activity)
                    .setTitle(Restring.getString(activity, R.string.image_source_title_text))
                    .setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) startCamera();
                            else openGallery();
                        }
                    })
                    .setNegativeButton(Restring.getString(activity, R.string.cancel), null)
                    .show();
        }
    }

    /**
     * Opens the camera, writing the photo to the working file (asks for the camera permission
     * first when needed).
     */
    public void startCamera() {
        if (!hasPermission(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        File file = getWorkingFile();
        if (file.exists() && !file.delete()) Log.e(TAG, "Could not clear " + file);
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, cameraRequestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No camera app: " + e.getMessage());
        }
    }

    /**
     * Opens the gallery to choose an image; the caller copies the chosen Uri with
     * {@link #copyFileFromUri(Uri)}.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, galleryRequestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No gallery app: " + e.getMessage());
        }
    }

    /**
     * Copies the chosen image into the working file.
     */
    public void copyFileFromUri(Uri uri) throws IOException {
        if (uri == null) throw new IOException("No image chosen");
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Cannot open " + uri);
        try (InputStream input = in; OutputStream out = new FileOutputStream(getWorkingFile())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Scales the working image down to at most 1280 px on its longer side, turns it upright and
     * saves it as a new JPEG.
     *
     * @return the path of the new file, or null when the working image cannot be read
     */
    public String compressImage() {
        File source = getWorkingFile();
        if (!source.exists() || source.length() == 0) return null;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) return null;

        float scale = Math.min(1f, (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        if (scale < 1f) matrix.postScale(scale, scale);
        int rotation = getRotation(source);
        if (rotation != 0) matrix.postRotate(rotation);
        if (!matrix.isIdentity()) {
            Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (transformed != bitmap) bitmap.recycle();
            bitmap = transformed;
        }

        File target = new File(getImageDirectory(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) return null;
        } catch (IOException e) {
            Log.e(TAG, "compressImage: " + e.getMessage());
            return null;
        } finally {
            bitmap.recycle();
        }
        return target.getAbsolutePath();
    }

    private int getRotation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private File getImageDirectory() {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) directory = new File(activity.getFilesDir(), "pictures");
        if (!directory.exists() && !directory.mkdirs()) Log.e(TAG, "Could not create " + directory);
        return directory;
    }

    /**
     * The camera output / gallery copy; one fixed file, so it is found again after the activity is
     * recreated.
     */
    private File getWorkingFile() {
        return new File(getImageDirectory(), WORKING_FILE_NAME);
    }
}
