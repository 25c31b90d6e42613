package welletix.com.myselftapeapp.Utility;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * State and roots of the shared external storage. FileUtility.getFileOldPath uses the roots to find
 * the folders older versions of the app wrote to, so their content can be migrated.
 */
public class ExternalStorageUtility {

    private final static String SD_CARD = "sdCard";
    private final static String EXTERNAL_SD_CARD = "externalSdCard";

    private ExternalStorageUtility() {
    }

    /**
     * True when external storage is mounted, read-only or not.
     */
    public static boolean isAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both keys always map to a File, never null. "sdCard" is the primary external storage.
     * "externalSdCard" is the first removable volume named in SECONDARY_STORAGE when it exists; a
     * device without one gets the primary root again, which the caller then treats the same way.
     */
    public static Map<String, File> getAllStorageLocations() {
        Map<String, File> locations = new HashMap<>();
        File sdCard = Environment.getExternalStorageDirectory();
        File externalSdCard = sdCard;

        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        if (secondaryStorage != null && !secondaryStorage.isEmpty()) {
            File secondary = new File(secondaryStorage.split(File.pathSeparator)[0]);
            if (secondary.exists()) {
                externalSdCard = secondary;
            }
        }

        locations.put(SD_CARD, sdCard);
        locations.put(EXTERNAL_SD_CARD, externalSdCard);
        return locations;
    }
}
