/*
 * Keeps the takes whose image file decodes into a bitmap, in their original order; a null or empty
 * list gives a new empty list.
 */
package welletix.com.myselftapeapp.Utility;

import android.graphics.Bitmap;

import welletix.com.myselftapeapp.Models.Take;

import java.util.ArrayList;

public class TakesUtil {
    public static ArrayList<Take> filterTakes(ArrayList<Take> takes) {
        ArrayList<Take> validTakes = new ArrayList<>();
        if( takes != null && takes.size() > 0 ) {
            for (Take take : takes) {
                // Decoding at a requested 128x128 serves only as a readability test, and the
                // bitmap itself is discarded.
                Bitmap bitmap = BitmapUtility.decodeImageFile(take.getmImageFilePath().toString(), 128, 128);
                if (bitmap != null) {
                    validTakes.add(take);
                }
            }
        }
        return validTakes;
    }
}
