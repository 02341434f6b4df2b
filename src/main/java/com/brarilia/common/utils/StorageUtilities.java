package com.brarilia.common.utils;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Disk-space queries and recursive deletion inside the app's data folder.
 */
public class StorageUtilities {

    private static final String TAG = "StorageUtilities";

    /**
     * This function returns the available space on the internal storage of the device.
     *
     * @param context The calling Context
     * @return The available space on the device
     */
    public static String getAvailableSpace(Context context) {
        String externalStorageState;

        long bytesAvailable = 0;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (storageManager != null) {
            try {
                // Allocatable bytes can include cache space the system would clear. On IOException
                // the value stays 0, which sends the code to the external-storage check.
                bytesAvailable = storageManager.getAllocatableBytes(StorageManager.UUID_DEFAULT);
            } catch (IOException e) {
                bytesAvailable = 0;
            }
        }

        //if available space is 0, check SD card
        if (bytesAvailable <= 0) {
            externalStorageState = Environment.getExternalStorageState();
            // A read-only mount is still measured, because StatFs only reads.
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {

                File extPath = Environment.getExternalStorageDirectory();
                bytesAvailable = bytesAvailable(extPath);
            }
        }

        // Formatted for the user's locale; when both sources fail this shows zero.
        String size = Formatter.formatFileSize(context, bytesAvailable);
        Log.d(TAG, "getAvailableSpace: " + size);

        return size;
    }

    private static long bytesAvailable(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Multiplied in long: 4096-byte blocks × 1,000,000 is 4,096,000,000, beyond int range.
        return availableBlocks * blockSize;
    }

    @Deprecated
    static String sizeToString(long size) {
        float floatSize = size;
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        while (unit < units.length - 1 && floatSize > 1024) {
            floatSize /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", floatSize, units[unit]);
    }

    /**
     * Removes all files from the application's data folder, except the lib folder
     *
     * @param context The calling context
     */
    public static void deleteSanboxFolderContent(Context context) {
        Log.d(TAG, "deleteingSandboxFolderContent");
        File cacheDirectory = context.getCacheDir();
        // The parent of the cache directory is treated as the app's data folder.
        File sandboxDirectory = new File(cacheDirectory.getParent());

        if (sandboxDirectory.exists()) {
            String[] files = sandboxDirectory.list();
            for (String file : files) {
                // "lib" is kept only at the top level; names inside subfolders are not checked.
                if (!file.equals("lib")) {
                    deleteDir(new File(sandboxDirectory, file));
                }
            }
        }
    }

    /**
     * Removes the file at the given path. If the target is a directory the contents will be recursively deleted
     *
     * @param file File to be removed
     * @return true if the file was removed, false otherwise.
     */
    public static boolean deleteDir(File file) {
        if (file == null) {
            Log.d(TAG, "No file to delete");
            return false;
        }
        Log.d(TAG, "Deleting file " + file.getPath() + "/" + file.getName());
        // Children go first because File.delete fails on a non-empty directory. The first failure
        // returns false and leaves the remaining entries in place.
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return file.delete();
    }

    public static StorageStats getStorageData(String path) {
        StorageStats storageStats = new StorageStats();

        // A null path, or one that StatFs rejects, yields a fresh StorageStats with nothing set.
        if (path == null) {
            return storageStats;
        }

        StatFs statFs;
        try {
            statFs = new StatFs(path);
        } catch (IllegalArgumentException e) {
            return storageStats;
        }

        long blockSize = statFs.getBlockSizeLong();
        storageStats.setAvailableSpace(statFs.getAvailableBlocksLong() * blockSize);
        storageStats.setTotalSpace(statFs.getBlockCountLong() * blockSize);
        storageStats.setFreeSpace(statFs.getFreeBlocksLong() * blockSize);
        // Taken is total minus available, so reserved blocks that are free but not available count
        // as taken.
        storageStats.setTakenSpace(storageStats.getTotalSpace() - storageStats.getAvailableSpace());

        return storageStats;
    }

    public static StorageStats getStorageData(Context context) {
        StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageStats storageStats = null;

        if (storageStatsManager != null && storageManager != null) {
            try {
                storageStats = new StorageStats();
                storageStats.setFreeSpace(storageStatsManager.getFreeBytes(StorageManager.UUID_DEFAULT));
                storageStats.setTotalSpace(storageStatsManager.getTotalBytes(StorageManager.UUID_DEFAULT));
                storageStats.setAvailableSpace(storageManager.getAllocatableBytes(StorageManager.UUID_DEFAULT));
                // Here taken is total minus free, unlike the path-based variant.
                storageStats.setTakenSpace(storageStats.getTotalSpace() - storageStats.getFreeSpace());
            } catch (IOException e) {
                Log.e(TAG, "getStorageData failed", e);
                // Null tells getTotalStorageData to fall back to per-volume figures.
                storageStats = null;
            }
        }
        return storageStats;
    }

    /**
     * Gets the disk storage of both the external storage partition as well as the internal storage partition.
     *
     * @param context The calling Context
     * @return A StorageStats object that holds the available space, total
     * space and free space of the disk.
     */
    public static StorageStats getTotalStorageData(Context context) {
        StorageStats storageStats = StorageUtilities.getStorageData(context);

        if (storageStats == null) {
            storageStats = new StorageStats();
            File[] externalFileDirs = context.getExternalFilesDirs(null);
            if (externalFileDirs != null) {
                for (File file : externalFileDirs) {
                    // Entries can be null for volumes that are not currently available.
                    if (file != null) {
                        // Figures from every available external files volume are added together.
                        storageStats.addStats(StorageUtilities.getStorageData(file.getAbsolutePath()));
                    }
                }
            }
        }

        Log.d(TAG, "getTotalStorageData " + storageStats.toString(context));
        return storageStats;
    }
}
