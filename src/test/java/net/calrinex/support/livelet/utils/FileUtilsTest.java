/*
 * Exercises FileUtils on a temporary folder, on the formatting of entry sizes and on storage
 * roots, and exercises StorageUtils on the size of external storage. The first test builds a small
 * tree with a file and a renamed subfolder, lists it and deletes it recursively. Robolectric's
 * ShadowStatFs supplies block counts for the storage path, so the byte totals can be checked
 * exactly.
 */
package net.calrinex.support.livelet.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listMakeRenameAndDeleteRecursively() throws Exception {
        File dir = tmp.newFolder("docs");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            // 1536 bytes is 1.5 × 1024, which is why the listing shows "(1.5K)".
            out.write(new byte[1536]);
        }
        assertTrue(FileUtils.makeDirectory(new File(dir, "sub")));
        // A second call on an existing directory returns false.
        assertFalse(FileUtils.makeDirectory(new File(dir, "sub")));
        assertTrue(FileUtils.renameFile(new File(dir, "sub"), new File(dir, "inner")));
        new File(dir, "inner/b.txt").createNewFile();

        List<String> entries = new ArrayList<>();
        for (FileUtils.FileEntry e : FileUtils.listFiles(dir.getPath()))
            entries.add(e.type + " " + e);
        // Natural sort puts "dir …" before "file …", so the folder is at index 0 and the file at
        // index 1 whatever order listFiles returns.
        entries.sort(null);
        // An entry's text is its name, a colon, its absolute path and its formatted size in
        // brackets.
        assertEquals("file a.txt: " + new File(dir, "a.txt").getAbsolutePath() + " (1.5K)", entries.get(1));
        assertTrue(entries.get(0).startsWith("dir inner: "));
        // A path that does not exist gives an empty list rather than an error.
        assertEquals(0, FileUtils.listFiles(new File(dir, "missing").getPath()).size());

        // The folder still holds a.txt and inner/b.txt, so this succeeds only if contents are
        // removed before their directories.
        assertTrue(FileUtils.deleteRecursive(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void sizesUseTheNextUnitAbove1024Only() {
        FileUtils.FileEntry entry = new FileUtils.FileEntry(new File("x"));
        // Exactly 1024 stays in the smaller unit, printed with a grouping comma, one decimal and
        // no suffix.
        assertEquals("1,024.0", entry.formatSize(1024));
        // 2 MiB plus one byte is just above 2 × 1024 × 1024, so it moves to M and prints as 2.0.
        assertEquals("2.0M", entry.formatSize(2 * 1024 * 1024 + 1));
    }

    @Test
    public void storageRootsAndSizes() {
        Deque<FileUtils.FileEntry> roots = FileUtils.getStorageRoots(RuntimeEnvironment.getApplication());
        FileUtils.FileEntry first = roots.getFirst();
        assertEquals("Root", first.name);
        assertEquals("drive", first.type);
        FileUtils.FileEntry last = roots.getLast();
        assertEquals(Environment.DIRECTORY_DOWNLOADS, last.name);
        assertEquals("link", last.type);

        String path = StorageUtils.getExternalStoragePath();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), path);
        // Registers 100 blocks in total, 20 free and 10 available. The expected values below show
        // that total bytes use the block count and available bytes use the available count, not
        // the free one.
        ShadowStatFs.registerStats(path, 100, 20, 10);
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, StorageUtils.getTotalBytes());
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, StorageUtils.getAvailableBytes());
    }
}
