/*
 * Manages app folders under the app-specific external storage and copies files or streams into the
 * photos folder. Each folder getter creates its folder on demand and returns null when storage is
 * missing or the folder cannot be made. Callers here turn that null into a false or null result.
 * importFile opens the source and feeds it to saveStream, which does the write and tries to delete
 * a partial target on failure.
 */
package app.files;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import app.logging.Logger;

public class FileManager {
    private final Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    public File getAppDir() {
        // Passing null asks for the root of the app-specific external files folder.
        File dir = this.context.getExternalFilesDir(null);
        // External storage may be unavailable
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }

        return dir;
    }

    public File getCacheDir() {
        File appDir = getAppDir();
        if (appDir == null) {
            return null;
        }

        File dir = new File(appDir, "cache");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    public File getLogsDir() {
        File appDir = getAppDir();
        if (appDir == null) {
            return null;
        }

        File dir = new File(appDir, "logs");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    public File getPhotosDir() {
        File appDir = getAppDir();
        if (appDir == null) {
            return null;
        }

        File dir = new File(appDir, "photos");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    /**
     * Builds the name as prefix, then a random UUID, then the extension exactly as given, so the
     * extension must carry its own dot. For example, "img_" and ".jpg" give img_<uuid>.jpg. Only
     * the path is built, and no file is created. Returns null when the cache folder is
     * unavailable.
     */
    public File createTempFile(String prefix, String extension) {
        File dir = getCacheDir();
        if (dir == null) {
            return null;
        }

        String fileName = "";
        if (!TextUtils.isEmpty(prefix)) {
            fileName += prefix;
        }

        fileName += UUID.randomUUID().toString();

        if (!TextUtils.isEmpty(extension)) {
            fileName += extension;
        }

        return new File(dir, fileName);
    }

    /**
     * Copies the file into the photos directory under its own name, replacing any file of that
     * name. The source is deleted only when removeSource is set and the copy succeeded, and a
     * failed delete is only logged.
     */
    public boolean importFile(File file, boolean removeSource) {
        File dstDir = getPhotosDir();
        if (dstDir == null) {
            return false;
        }

        String fileName = file.getName();

        File targetFile = new File(dstDir, fileName);
        BufferedInputStream inputStrem = null;

        try {
            inputStrem = new BufferedInputStream(new FileInputStream(file), 8192);

            // saveStream resolves the photos folder again and writes under the same name, so it
            // writes to the same path as targetFile.
            if (!saveStream(inputStrem, fileName)) {
                return false;
            }

            Logger.info("FileManager", "Attachment added: " + fileName);
        } catch (Exception ex) {
            Logger.error("FileManager", ex.getMessage(), ex);

            if (targetFile.exists() && !targetFile.delete()) {
                Logger.warn("FileManager", String.format("Unable to delete leftovers: '%s'.", targetFile.getAbsoluteFile()));
            }

            return false;
        } finally {
            if (inputStrem != null) {
                try {
                    inputStrem.close();
                } catch (IOException ex) {
                    Logger.error("FileManager", ex.getMessage(), ex);

                    if (targetFile.exists() && !targetFile.delete()) {
                        Logger.warn("FileManager", String.format("Unable to delete leftovers: '%s'.", targetFile.getAbsoluteFile()));
                    }
                }
            }
        }

        if (removeSource && file.exists() && !file.delete()) {
            Logger.warn("FileManager", String.format("Unable to delete tep file'%s'.", file.getAbsolutePath()));
        }

        return true;
    }

    /**
     * Writes the stream into the photos folder under fileName, overwriting any file of that name.
     * The caller keeps ownership of inputStrem, which is not closed here. Returns false when the
     * folder is unavailable, a write throws, or closing the output fails. In the last two cases it
     * tries to delete the partial target.
     */
    public boolean saveStream(InputStream inputStrem, String fileName) {
        File dstDir = getPhotosDir();
        if (dstDir == null) {
            return false;
        }

        File targetFile = new File(dstDir, fileName);
        BufferedOutputStream outputStream = null;

        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile), 8192);

            int nRead;
            byte[] data = new byte[8192];

            // Copies in 8192-byte chunks until read returns zero or less.
            while ((nRead = inputStrem.read(data)) > 0) {
                outputStream.write(data, 0, nRead);
            }

            Logger.info("FileManager", "Attachment added: " + fileName);
            return true;
        } catch (Exception ex) {
            Logger.error("FileManager", ex.getMessage(), ex);

            if (targetFile.exists() && !targetFile.delete()) {
                Logger.warn("FileManager", String.format("Unable to delete leftovers: '%s'.", targetFile.getAbsoluteFile()));
            }

            return false;
        } finally {
            if (outputStream != null) {
                try {
                    // Closing flushes the buffer, so a write error can first surface here. A
                    // return in this finally block replaces the return true already chosen in the
                    // try.
                    outputStream.close();
                } catch (IOException ex) {
                    Logger.error("FileManager", ex.getMessage(), ex);

                    if (targetFile.exists() && !targetFile.delete()) {
                        Logger.warn("FileManager", String.format("Unable to delete leftovers: '%s'.", targetFile.getAbsoluteFile()));
                    }
                    return false;
                }
            }
        }
    }
}
