/*
 * Decodes an image file scaled down by a power of two while keeping it at least the requested size
 * in both dimensions. It reads the file twice, once for bounds only and once for pixels, and any
 * IO failure is logged and gives null.
 */
package welletix.com.myselftapeapp.Utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtility {
    public static Bitmap decodeImageFile(String filePath, int requiredWidth, int requiredHeight) {
        try {
            File f = new File(filePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(f);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            int scale = 1;
            // Doubles scale while halving again still meets both minimums. For example, 4000x3000
            // with 1000x750 required: 2000x1500 passes, 1000x750 passes, 500x375 fails, so scale
            // is 4.
            while (options.outWidth / scale / 2 >= requiredWidth
                    && options.outHeight / scale / 2 >= requiredHeight) {
                scale *= 2;
            }
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;
            FileInputStream imageStream = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options2);
            imageStream.close();
            return bitmap;
        }
        catch (IOException e){
            Crashlytics.logException(e);
        }

        return null;
    }

}
