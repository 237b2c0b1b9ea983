/*
 * Static helpers that turn image files and drawable resources into bitmaps: decoding a file at a
 * reduced size, rewriting a rotated JPEG upright from its EXIF orientation, drawing a drawable
 * into a bitmap, and cropping a bitmap to a circle. The methods share no state and can be called
 * in any order.
 */
package com.lornebex.android.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Decodes the image file scaled down by a power of two, no smaller than the requested size.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions into outWidth and outHeight, without
        // allocating pixels. The same options object is reused for the real decode, so
        // inJustDecodeBounds must be switched off again before that decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        // Doubles the sample size while one more halving still leaves both sides at or above the
        // request. For example, a 4000x3000 file asked for at 1000x1000: a size of 2 gives
        // 2000x1500, which is kept, while 4 would give a height of 750, so 2 is used and the
        // result is about 2000x1500.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Rewrites a JPEG upright when its EXIF data says it is rotated. Any other file is left as it
     * is.
     */
    public static void fixImageOrientation(File file) {
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled. Mirrored or transposed orientations, and
            // a missing tag (read as normal), give 0 and leave the file untouched.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) {
                return;
            }
            // Decodes at full size because the result replaces the file. A null means the file
            // could not be decoded, and it is then left alone.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            // Rotating by 90 or 270 swaps width and height. The filter flag smooths the resampled
            // pixels.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The stream opened just above truncates the same file before writing.
                // Bitmap.compress writes only pixel data, at quality 95, so the old orientation
                // tag is not carried into the new file.
                rotated.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the drawable at its own size into a bitmap.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // The intrinsic size must be positive, because createBitmap throws for a drawable that
        // reports -1 or 0, such as one with no fixed size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable's bounds default to empty, so without this call it would draw nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A copy of the bitmap cropped to the largest centred circle.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle serves as the mask. SRC_IN then keeps bitmap pixels only where the
        // circle has alpha, with an anti-aliased edge.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Negative offsets centre the longer side. A 300x200 bitmap gives a size of 200 and is
        // drawn at x -50, y 0, which trims 50 pixels from each side.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }
}
