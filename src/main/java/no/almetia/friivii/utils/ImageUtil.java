/*
 * Puts a profile image into an ImageView from either a local file or a remote source. A path that
 * starts with "file:" is decoded on the calling thread into a centered square bitmap at a quarter
 * of the source resolution. Any other path is handed to Picasso, which shows a placeholder while
 * it loads. A null path or a null view makes the call do nothing.
 */
package no.almetia.friivii.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import no.almetia.friivii.app.R;

public class ImageUtil {

    public static void loadProfileImage(Context context, final String imagePath, ImageView imageView) {

        if (imagePath == null || imageView == null) {
            return;
        }

        if (imagePath.startsWith("file:")) {

            // Drops "file:" and treats the rest as a file system path.
            final String filename = imagePath.substring(5);

            // Square bitmap, cropped in the middle
            Bitmap bmp = prepareBitmapForRoundedImage(filename);
            // A null bitmap, returned when the file cannot be opened for region decoding, clears
            // whatever the view was showing.
            imageView.setImageBitmap(bmp);
        } else {
            Picasso.with(context)
                    .load(imagePath)
                    .placeholder(R.drawable.home_event_image_placeholder)
                    .into(imageView);
        }
    }

    public static Bitmap prepareBitmapForRoundedImage(final String filename) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // This bounds-only pass returns no pixels but fills outWidth and outHeight, which size the
        // crop below.
        BitmapFactory.decodeFile(filename, opts);
        opts.inJustDecodeBounds = false;
        // The same options are reused for the region decode, so they must be switched back to full
        // decoding. A sample size of 4 makes each side a quarter of the cropped region.
        opts.inSampleSize = 4;

        // Decoder for reading a region of the source image
        BitmapRegionDecoder brd = null;
        try {
            brd = BitmapRegionDecoder.newInstance(filename, false);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (brd == null) {
            return null;
        }

        // Centered square region of the source image
        Rect bitmapRegion;
        // Example: a 400x600 portrait gives delta 200 and the rect (0,100,400,500), which decodes
        // to about 100x100. Equal sides take the else branch with delta 0, so the whole image is
        // used.
        if (opts.outHeight > opts.outWidth) {
            int delta = opts.outHeight - opts.outWidth;
            bitmapRegion = new Rect(0, delta / 2, opts.outWidth, delta / 2 + opts.outWidth);
        } else {
            int delta = opts.outWidth - opts.outHeight;
            bitmapRegion = new Rect(delta / 2, 0, delta / 2 + opts.outHeight, opts.outHeight);
        }

        Bitmap bmp = brd.decodeRegion(bitmapRegion, opts);
        brd.recycle();
        return bmp;
    }
}
