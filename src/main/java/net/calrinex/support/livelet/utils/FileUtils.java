/*
 * Static file helpers built around FileEntry, which copies a File's name, absolute path, kind,
 * sizes and modification time at construction. listFiles and getStorageRoots both return deques of
 * such entries. getStorageRoots builds its list in a fixed order: the system root first, then
 * storage volumes found through StorageManager on API 24 and later or through the external-storage
 * calls on older releases, then three public folders marked "link". deleteRecursive, makeDirectory
 * and renameFile wrap java.io.File operations and pass back their boolean results.
 */
package net.calrinex.support.livelet.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.LinkedList;

public abstract class FileUtils {
    public static class FileEntry {
        public String name;
        public String path;
        public String type;
        public long totalSpace;
        public long freeSpace;
        public long lastModified;

        /**
         * Fills every field from the File first, then replaces name and type only where an
         * override is non-null, so passing null keeps the value derived from the file.
         */
        FileEntry(String name, File file, String type) {
            this(file);
            if (name != null)
                this.name = name;
            if (type != null)
                this.type = type;
        }

        FileEntry(String name, String path, String type) {
            this(name, new File(path), type);
        }

        /**
         * For a directory, totalSpace and freeSpace describe the partition that holds it and type
         * is "dir"; for anything else, totalSpace is the file length, freeSpace is 0 and type is
         * "file". lastModified is cut from milliseconds to whole seconds.
         */
        FileEntry(File file) {
            this.name = file.getName();
            this.path = file.getAbsolutePath();

            if (file.isDirectory()) {
                this.totalSpace = file.getTotalSpace();
                this.freeSpace = file.getFreeSpace();
                this.type = "dir";
            } else {
                this.totalSpace = file.length();
                this.freeSpace = 0;
                this.type = "file";
            }
            this.lastModified = file.lastModified() / 1000;
        }

        /**
         * Divides by 1024 while the value exceeds 1024, counting the steps to pick the suffix;
         * e.g. 1536000 becomes 1500, then about 1.46, and prints as "1.5M". Exactly 1024 is not
         * divided and prints as "1,024.0" in a locale that groups with commas.
         */
        String formatSize(double source) {
            double l = source;
            String[] s = {"", "K", "M", "G", "T", "P"};

            int i = 0;
            while (l > 1024) {
                l = l / 1024;
                i++;
            }
            return String.format("%1$,.1f", l)  + s[i];
        }

        @Override
        public String toString() {
            return this.name + ": " + this.path + " (" + formatSize(this.totalSpace) + ")" ;
        }
    }

    /**
     * Children are deleted depth-first before the directory itself, because File.delete fails on a
     * non-empty directory. The children's results are ignored, so the return value reflects only
     * the top-level delete. A null listing skips the children.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * File.listFiles returns null for a missing path, a non-directory or an unreadable directory,
     * so in those cases the result is an empty deque.
     */
    public static Deque<FileEntry> listFiles(String path) {
        Deque<FileEntry> out = new LinkedList<>();
        final File[] fileList = new File(path).listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                out.add(new FileEntry(fileList[i]));
            }
        }
        return out;
    }

    // StorageVolume.getPath is hidden before API 30, so it is called by reflection
    private static File getVolumePath(StorageVolume volume) {
        try {
            // Any failure, such as a missing method or an error during invoke, yields null, which
            // getStorageRoots treats as a volume with no usable path.
            Method getPath = StorageVolume.class.getDeclaredMethod("getPath");
            return new File((String) getPath.invoke(volume));
        } catch (Throwable ex) {
            return null;
        }
    }

    public static boolean makeDirectory(File path) {
        return path.mkdir();

    }
    public static boolean renameFile(File oldPath, File newPath) {
        return oldPath.renameTo(newPath);
    }

    public static Deque<FileEntry> getStorageRoots(Context context) {
        Deque<FileEntry> out = new LinkedList<>();
        out.add(new FileEntry("Root", Environment.getRootDirectory(), "drive"));

        if (context!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                for (StorageVolume volume : sm.getStorageVolumes()) {
                    File dirPath;
                    // getDirectory is public from API 30; older levels take the reflective path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        dirPath = volume.getDirectory();
                    else
                        dirPath = getVolumePath(volume);
                    // Skips volumes whose directory cannot be resolved or does not exist on disk.
                    if ((dirPath != null) && (dirPath.exists())) {
                        String name = volume.getDescription(context);
                        // The primary volume is a "drive". A removable non-primary volume starts
                        // as "sd" and becomes "usb" if its lowercased description contains "usb"
                        // or "otg", or "" if it contains neither "sd" nor "card". A non-removable
                        // non-primary volume stays "". E.g. "USB drive" gives "usb", "Portable
                        // storage" gives "".
                        String type = (volume.isPrimary()) ? "drive" : "";
                        if (!volume.isPrimary()) if (volume.isRemovable()) {
                            type = "sd";
                            String tmp = name.toLowerCase();
                            if (tmp.contains("usb")) type = "usb";
                            else
                            if (tmp.contains("otg")) type = "usb";
                            else
                            if (!tmp.contains("sd")) if (!tmp.contains("card")) type = "";
                        }

                        // A null name keeps the directory's own file name, not the volume
                        // description.
                        out.add(new FileEntry(null, dirPath.getAbsolutePath(), type));
                    }
                }
            }
            else {
                // Before API 24 the primary external storage is always listed as a drive.
                out.add(new FileEntry(null, Environment.getExternalStorageDirectory().getAbsolutePath(), "drive"));
                for (File tmp : ContextCompat.getExternalFilesDirs(context, null)) {
                    if (tmp != null)
                        if (Environment.isExternalStorageRemovable(tmp)) {
                            // App-specific directories sit under the volume, as in
                            // /storage/ABCD-1234/Android/data/pkg/files, so cutting at the first
                            // "/Android" leaves the volume root, /storage/ABCD-1234.
                            String path = tmp.getAbsolutePath().split("/Android")[0];
                            out.add(new FileEntry(null, path, "drive"));
                        }
                }
            }
        }
        // These three folders are added even when context is null.
        out.add(new FileEntry(null, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "link"));
        out.add(new FileEntry(null, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "link"));
        out.add(new FileEntry(null, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "link"));

        return out;
    }
}
