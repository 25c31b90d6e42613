/*
 * Resolves and manages the app's media storage. Folder helpers use external storage when it is
 * available and writable and otherwise the data directory, creating the folder on demand. getFile,
 * renameFile, the delete helpers and existence checks all build on that folder through
 * getFilePath. Assets are copied out or decoded into Bitmaps, files are copied into place and
 * announced to the media scanner, and free space is read from StatFs. The class keeps no state
 * beyond name constants shared with callers.
 */
package welletix.com.myselftapeapp.Utility;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FileUtility {
    private static final String TAG = FileUtility.class.getSimpleName();

    /**
     * Folder names passed as fileName to getFile and its siblings; VIDEO_FOLDER_NAME is the one
     * used here for asset copies and derived file names.
     */
    public final static String VIDEO_FOLDER_NAME = "video";
    public final static String IMAGE_FOLDER_NAME = "image";
    public final static String DIRECTORY_SEPARATOR = "/";

    /**
     * Fixed file names for recorded and slate videos; the slate names come in plain and with-audio
     * forms.
     */
    public final static String PRE_SLATE_VIDEO_NAME = "pre_slate_video.mp4";
    public final static String POST_SLATE_VIDEO_NAME = "post_slate_video.mp4";
    public final static String DEFAULT_VIDEO_NAME = "video.mp4";
    public final static String DEFAULT_HIGH_RES_VIDEO_NAME = "high_res_video.mp4";

    /**
     * DEFAULT_IMAGE_NAME and DEFAULT_HIGHT_RES_IMAGE_NAME hold the same value, so within one
     * folder both name the same file.
     */
    public final static String DEFAULT_IMAGE_NAME = "image.png";
    public final static String DEFAULT_HIGHT_RES_IMAGE_NAME = "image.png";
    public final static String POST_SLATE_IMAGE_NAME = "post_slate_image.jpg";
    public final static String PRE_SLATE_IMAGE_NAME = "pre_slate_image.jpg";
    public final static String PRE_SLATE_VIDEO_WITH_AUDIO_NAME = "pre_slate_with_audio_video.mp4";
    public final static String POST_SLATE_VIDEO_WITH_AUDIO_NAME = "post_slate_with_audio_video.mp4";
    public final static int PRE_SLATE_DURATION = 5;
    public final static int POST_SLATE_DURATION = 10;

    /**
     * Builds <storage>/Android/data/<package>/<fileName>. The storage root is the map's sdCard
     * entry if it exists, else externalSdCard, else the primary external directory. Without
     * writable external storage it uses <data dir>/<package>/<fileName> instead. A failed mkdirs
     * is only logged, so the returned File may not exist.
     */
    public static File getFileOldPath(Context context, String fileName) {
        if (null == context) {
            return null;
        }

        File path;

        if (ExternalStorageUtility.isAvailable() && ExternalStorageUtility.isWritable()) {
            // check if an SD card is present
            // Put the files into the SD card
            Map<String, File> externalLocations = ExternalStorageUtility.getAllStorageLocations();
            File sdCard = externalLocations.get("sdCard");
            File externalSdCard = externalLocations.get("externalSdCard");

            String storagePath = Environment.getExternalStorageDirectory().toString();
            // Both map entries are dereferenced here, so the map must hold both keys whenever
            // external storage is writable.
            if (sdCard.exists()) {
                storagePath = sdCard.toString();
            } else if (externalSdCard.exists()){
                storagePath = externalSdCard.toString();
            }

            path = new File(storagePath, "/Android/data/" + context.getPackageName() + "/" + fileName + "/");
        } else {
            String internalStoragePath = Environment.getDataDirectory().toString();
            path = new File(internalStoragePath + "/" + context.getPackageName() + "/" + fileName + "/");
        }

        try {
            if (!path.exists()) {
                if(path.mkdirs()) Log.d(TAG, "Successfully created a directory");
                else Log.d(TAG, "Failed to create a a directory");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.d(TAG, e.toString());
        }

        return path;
    }

    public static boolean isExternalStorageWritable() {
        boolean premiumSdCardPresent = ExternalStorageUtility.isAvailable() && ExternalStorageUtility.isWritable();
        return premiumSdCardPresent;
    }

    /**
     * Starts from <data dir>/<package>/<fileName> and switches to the app's external files
     * directory when external storage is writable. In that case fileName plays no part, so every
     * folder name resolves to the same directory. mkdirs failures are logged, not thrown.
     */
    public static File getFileScopedStoragePath(Context context, String fileName) {
        String internalStoragePath = Environment.getDataDirectory().toString();
        File path = new File(internalStoragePath + "/" + context.getPackageName() + "/" + fileName + "/");

        if(isExternalStorageWritable())
        {
            String storagePath = context.getExternalFilesDir(null).toString();
            path = new File(storagePath + "/");
        }

        try {
            if (!path.exists()) {
                if(path.mkdirs()) Log.d(TAG, "Successfully created a directory");
                else Log.d(TAG, "Failed to create a a directory");
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.d(TAG, e.toString());
        }

        return path;
    }

    /**
     * Single point of folder resolution for all the helpers below, so changing the storage
     * location here moves every one of them.
     */
    public static File getFilePath(Context context, String fileName){
        return getFileScopedStoragePath(context, fileName);
    }

    /**
     * Returns the folder itself when childFileName is null, otherwise a File for the child; the
     * child is neither created nor checked.
     */
    public static File getFile(Context context, String fileName, String childFileName) {
        if (null == context) {
            return null;
        }

        File path = getFilePath(context, fileName);
        if (childFileName == null) {
            return path;
        }

        File file = new File(path, childFileName);
        return file;
    }

    /**
     * The result of renameTo is ignored, so newFile is returned and the rename is logged whether
     * or not the move happened; newFile.exists() tells which.
     */
    public static File renameFile(Context context, String fileName, String oldFileName, String newFileName) {
        if (null == context) {
            return null;
        }

        File path = getFilePath(context, fileName);
        File oldFile = new File(path, oldFileName);
        File newFile = new File(path, newFileName);
        oldFile.renameTo(newFile);
        Log.d(TAG, "rename from: " + oldFileName + " to: " + newFileName);
        return newFile;
    }

    /**
     * Does nothing when the child is absent, and the result of delete is ignored.
     */
    public static void deleteFileIfItExists(Context context, String fileName, String childFileName) {
        if (null == context) {
            return;
        }

        File path = getFilePath(context, fileName);
        File file = new File(path, childFileName);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Takes a full path; the context is only checked for null and plays no other part.
     */
    public static void deleteFileIfItExists(Context context, String filePath) {
        if (null == context) {
            return;
        }

        File file = new File(filePath);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Works depth-first, emptying each subdirectory before deleting it, because File.delete fails
     * on a non-empty directory. dir itself is kept. listFiles gives null for a non-directory or an
     * unreadable one, which ends the call without deleting anything.
     */
    public static void deleteAllFilesInDirectory(File dir) {
        if (dir.listFiles() != null) {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    deleteAllFilesInDirectory(child);
                }
                child.delete();
            }
        }
    }

    /**
     * Returns quietly for a null context, a null path or a missing file.
     */
    public static void deleteFileAtPath(Context context, File filePath){
        if (context == null || filePath == null || !filePath.exists())
            return;

        if (filePath.exists()){
            filePath.delete();
        }
    }

    public static boolean checkPathExists(Context context, String fileName, String childFileName) {
        if (null == context) {
            return false;
        }

        File path = getFilePath(context, fileName);
        File file = new File(path, childFileName);
        if (file.exists()){
            return true;
        }

        return false;
    }

    /**
     * Copies in to file in 1 KB chunks and closes both streams, including the caller's in. An
     * IOException is logged and swallowed and whatever was written stays on disk, so the caller
     * can't tell a partial copy from a full one.
     */
    public static void storeFile(InputStream in, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies a bundled asset once into the folder resolved for VIDEO_FOLDER_NAME and reuses that
     * copy afterwards. An existing file is returned as is, so a changed asset only shows up after
     * the copy is deleted.
     */
    public static File getAssetsFile(Context context, String fileName) {
        if (null == context) {
            return null;
        }

        File file = getFile(context, VIDEO_FOLDER_NAME, fileName);
        if (!file.exists()) {
            try {
                InputStream is = context.getAssets().open(fileName);
                FileOutputStream fos = new FileOutputStream(file);
                // A read may give less than the whole asset, so it is copied until its end.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
                is.close();
                fos.close();
            } catch (Exception e) {
                // Any failure while copying the asset is rethrown unchecked, and the partial copy
                // is not kept for the next call.
                file.delete();
                throw new RuntimeException(e);
            }
        }
        return file;
    }

    /**
     * Builds a path from fileName up to its first dot, an underscore and newFileName, in the
     * folder resolved for VIDEO_FOLDER_NAME. For example, "take.mp4" and "audio.mp4" give
     * ".../take_audio.mp4". A fileName without a dot makes indexOf return -1 and substring throw.
     */
    public static String getNewFilePath(Context context, String fileName, String newFileName) {
        if (context == null) {
            return null;
        }

        File newFile = FileUtility.getFile(
                context, VIDEO_FOLDER_NAME, String.format("%s_%s",
                        fileName.substring(0, fileName.indexOf(".")),
                        newFileName
                )
        );
        return newFile.toString();
    }

    public static Bitmap getImageFromAssets(Context context, String fileName) {
        if (context == null) {
            return null;
        }

        // Integer.MAX_VALUE marks that there is no fallback resource, so this overload returns
        // null when the asset can't be opened.
        return getImageFromAssets(context, fileName, Integer.MAX_VALUE);
    }

    /**
     * Decodes the asset. If it can't be opened, the resource defaultImageId is decoded instead,
     * unless defaultImageId is the Integer.MAX_VALUE marker.
     */
    public static Bitmap getImageFromAssets(Context context, String fileName, int defaultImageId) {
        if (context == null) {
            return null;
        }

        AssetManager assetManager = context.getAssets();
        if (assetManager != null) {
            try {
                InputStream inputStream = assetManager.open(fileName);
                try {
                    // The stream is closed in finally whether decoding returns or throws. A decode
                    // that yields null is returned as is, without falling back to the resource.
                    return BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }

        if(defaultImageId == Integer.MAX_VALUE) {
            return null;
        }

        return BitmapFactory.decodeResource(context.getResources(), defaultImageId);
    }

    /**
     * Tries fileName, then defaultFileName if the first fails to open. Returns null when neither
     * opens or decoding throws. Only a failure to open triggers the fallback; an undecodable image
     * does not.
     */
    public static Bitmap getImageFromAssets(Context context, String fileName, String defaultFileName) {
        if (context == null) {
            return null;
        }
        InputStream inputStream = null;
        AssetManager assetManager = context.getAssets();
        if (assetManager != null) {
            try {
                try {
                    inputStream = assetManager.open(fileName);
                } catch(IOException e) {
                    Crashlytics.logException(e);

                    inputStream = assetManager.open(defaultFileName);
                }
                if (inputStream != null) {
                    try {
                        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                        return bmp;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }

            } catch (IOException e) {
                // neither the requested nor the default asset could be opened
            }
        }

        return null;
    }

    /**
     * Makes destination readable by all users, copies source into it through channels, then
     * triggers media scans so the file appears in galleries. Throws FileNotFoundException if
     * either file cannot be opened, and the copy's IOException once both files are closed. Other
     * IO errors are only logged.
     */
    public static File copyAndRenameFile(Context context, File source, File destination) throws IOException {
        if (context == null) {
            return null;
        }

        // The destination is created or reused and made readable by everyone before the copy.
        // Failures in this step are only logged and the copy still goes ahead, because
        // FileOutputStream creates the file if it is missing.
        if (!destination.exists()) {
            try {
                destination.createNewFile();
                if (!destination.setReadable(true, false)) {
                    Log.e(TAG, "destinaton file not world readable.");
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        } else {
            if (!destination.setReadable(true, false)) {
                Log.e(TAG, "destinaton file not world readable.");
            }
        }
        FileInputStream inputStream = new FileInputStream(source);
        FileOutputStream outputStream = new FileOutputStream(destination);

        FileChannel inChannel = null, outChannel = null;
        IOException copyError = null;
        try {
            inChannel = inputStream.getChannel();
            outChannel = outputStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
            copyError = e;
        }
        if(inChannel!=null) {
            try {
                inChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(outChannel!=null)
        {
            try {
                outChannel.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (copyError != null) {
            throw copyError;
        }

        // For MediaStore UI
        FileUtility.rescanFolder(destination.getParentFile().getAbsolutePath(), context);

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(destination)));

        return destination;
    }

    /**
     * Local time in the default time zone as yyyyMMdd_HHmmss with a 24-hour clock. The result is
     * 15 characters, well above the three-character prefix minimum of createTempFile.
     */
    public static String getTimeStamp() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return timeStamp;
    }

    /**
     * createTempFile makes a new empty file in the public Movies folder, putting a generated
     * number between prefix and suffix so names don't collide; a null suffix gives ".tmp". The
     * file is then made readable by all users, and a failure there is only logged.
     */
    public static File createFileInMovieFolder(String timeStamp, String suffix) throws IOException {
        File destination =  File.createTempFile(
                timeStamp,    /* prefix */
                suffix,   /* suffix */
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)      /* directory */
        );

        if (!destination.setReadable(true, false)) {
            Log.e(TAG, "destinaton file not world readable.");
        }

        return destination;
    }

    /**
     * Recurses depth-first over subfolders. Each folder's regular files go to the scanner in one
     * batch with null MIME types, so each type is taken from the file extension, and no completion
     * callback is registered.
     */
    private static void rescanFolder(String folderPath, Context context) {
        // First collect the files inside this folder
        File folder = new File(folderPath);
        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });

        String[] files_path = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files_path[i] = files[i].getAbsolutePath();
        }

        // Now scan all the files in the current folder. This will scan all the media files based on
        // the type.
        MediaScannerConnection.scanFile(context, files_path, null, null);

        // Now finally scan all the sub directories under this folder.
        File[] subfolders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        for (int i = 0; i < subfolders.length; i++) {
            rescanFolder(subfolders[i].getAbsolutePath(), context);
        }
    }

    /**
     * Free bytes on primary external storage, computed as available blocks times block size; both
     * are cast to long first so the product can't overflow int.
     */
    public static long getAvailableSpaceInBytes() {
        StatFs stat = new
                StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long)stat.getAvailableBlocks() *
                (long)stat.getBlockSize();
        return bytesAvailable;
    }

    /**
     * Rounds down: 1,536,000 bytes give 1500 KB, and 1,000 bytes give 0.
     */
    public static long getAvailableSpaceInKB(){
        final long SIZE_KB = 1024L;
        long availableSpace = getAvailableSpaceInBytes();
        return availableSpace / SIZE_KB;
    }

    /**
     * Adds the free space of the data partition and of primary external storage, then rounds down
     * to whole MB (1,048,576 bytes). Emulated external storage lives on the data partition, so its
     * free space is counted once.
     */
    public static long getAvailableSpaceInMB(){
        StatFs intStatFs = new StatFs(Environment.getDataDirectory().getPath());
        long intFree = (long)intStatFs.getAvailableBlocks() * (long)intStatFs.getBlockSize();
        StatFs externalStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long extFree = Environment.isExternalStorageEmulated() ? 0 : (long)externalStatFs.getAvailableBlocks() * (long)externalStatFs.getBlockSize();
        // For example, 3,221,225,472 free internal bytes with emulated external storage give 3072
        // MB.
        return (intFree + extFree) / (1024 * 1024);
    }

    public static void deleteAllFilesAtPathWithExtension(String path, String extension){
        deleteAllFilesAtPathWithExtension(new File(path), extension);
    }

    /**
     * Walks the tree and deletes only files whose absolute path ends with extension; directories,
     * even emptied ones, are kept. The match is a plain suffix test, so ".mp4" matches "a.mp4",
     * and "mp4" also matches a file named "amp4".
     */
    public static void deleteAllFilesAtPathWithExtension(File path, String extension){
        if(path == null) return;
        if(path.isDirectory()){
            if (path.listFiles() != null) {
                for (File child : path.listFiles()) {
                    deleteAllFilesAtPathWithExtension(child, extension);
                }
            }
        }
        else if(path.getAbsolutePath().endsWith(extension) && path.exists()){
            path.delete();
        }
    }

    /**
     * Whole GB of free external space, rounded down: 1,610,612,736 bytes give 1.
     */
    public static long getAvailableSpaceInGB(){
        final long SIZE_GB = 1024L * 1024L * 1024L;
        long availableSpace = getAvailableSpaceInBytes();
        return availableSpace / SIZE_GB;
    }
}
