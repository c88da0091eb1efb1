/*
 * Reports the size, free space and absolute path of the primary external storage volume, using
 * StatFs.
 */
package net.calrinex.support.livelet.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Helper class to encapsulate accessing external storage
 */
public abstract class StorageUtils {

    public static long getAvailableBytes(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Block size times the blocks free to apps, multiplied as longs so large volumes cannot
        // overflow an int.
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    public static long getTotalBytes(){
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getBlockSizeLong() * stat.getBlockCountLong();
    }

    public static String getExternalStoragePath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

}
