/*
 * Checks FileUtils against files written into a temporary folder. A numbered piece pattern is
 * measured and merged in numeric order, and copyfile keeps an existing target unless its overwrite
 * flag is true.
 */
package qsbk.app.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Writes text as UTF-8 and returns the file, replacing any earlier file with the same name.
     */
    private File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void piecePatternLengthAndMergeFollowThePieceNumbers() throws Exception {
        File dir = mFolder.newFolder("clip");
        write(dir, "seg0.ts", "aa");
        write(dir, "seg1.ts", "bbb");
        // seg10 sorts before seg2 as text, but it lies outside the pieces that are used, so it
        // shows whether pieces are picked by number.
        write(dir, "seg10.ts", "zzzzzzzzzz");
        write(dir, "seg2.ts", "c");
        String pattern = dir.getPath() + "/seg%d.ts&0-3&";

        // 6 is the sum of seg0 (2), seg1 (3) and seg2 (1). seg10's ten bytes are not counted.
        assertEquals(6, FileUtils.getPathLength(pattern));
        File merged = new File(mFolder.getRoot(), "out/merged");
        // Three pieces, seg0 to seg2, are joined in numeric order. The out folder did not exist
        // beforehand, yet the merge succeeds.
        assertTrue(FileUtils.mergeFile(dir, 3, merged, true));
        assertEquals("aabbbc", FileUtils.getContent(merged));
        // a missing piece fails the merge
        assertFalse(FileUtils.mergeFile(dir, 5, merged, true));
    }

    @Test
    public void copyKeepsAnExistingTargetUnlessOverwriting() throws Exception {
        File from = write(mFolder.getRoot(), "from", "new");
        File to = write(mFolder.getRoot(), "to", "old");

        // Without overwrite, an existing target is left as it was and the call returns false.
        assertFalse(FileUtils.copyfile(from, to, false));
        assertEquals("old", FileUtils.getContent(to));
        assertTrue(FileUtils.copyfile(from, to, true));
        assertEquals("new", FileUtils.getContent(to));
    }
}
