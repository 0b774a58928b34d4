/*
 * Expands a path into its files (the path itself, or one file per index of a piece-wise pattern,
 * with the end index left out), and read then returns null unless every one of them exists and can
 * be read. Files that don't begin with MARK are skipped. Each other file is split at every MARK
 * line into Properties blocks, and a block that fails to load is dropped. write and encode always
 * make a file with a single block. duration adds up the blocks. value and intValue take the first
 * block that has the key. A missing or non-numeric number counts as 0.
 */
package qsbk.app.ye.videotools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in file (not part of the media library): the file format shared by the stand-ins of the
 * media library's native classes (camera, recorder, player, utils). No media is encoded. A
 * stand-in media file holds one or more blocks; each block starts with the line MARK and goes on
 * with java.util.Properties lines (duration in ms, width, height, bitrate, lyrics, beats) saying
 * what the stand-in that wrote it knows. Joined files (the app merges recorded segments into one
 * draft file) simply hold several blocks, whose durations add up. A file that does not start
 * with MARK (real media) is read as media of unknown length.
 */
public final class StandInMedia {
    public static final String MARK = "#videotools stand-in";

    /** "prefix%d.ts&0-3&" names the recorded segments prefix0.ts, prefix1.ts and prefix2.ts. */
    private static final Pattern PIECEWISE = Pattern.compile("^(.*%d[^&]*)&(\\d+)-(\\d+)&$");

    private StandInMedia() {
    }

    /** The files a path names: the path itself, or each segment of a piece-wise pattern. */
    public static List<File> files(String path) {
        List<File> files = new ArrayList<>();
        if (path == null || path.length() == 0) {
            return files;
        }
        Matcher m = PIECEWISE.matcher(path);
        if (m.matches()) {
            int from = Integer.parseInt(m.group(2));
            int to = Integer.parseInt(m.group(3));
            for (int i = from; i < to; i++) {
                files.add(new File(m.group(1).replace("%d", String.valueOf(i))));
            }
        } else {
            files.add(new File(path));
        }
        return files;
    }

    /** True when the path names at least one file and all of them exist. */
    public static boolean exists(String path) {
        List<File> files = files(path);
        for (File f : files) {
            if (!f.isFile()) {
                return false;
            }
        }
        return !files.isEmpty();
    }

    /** The blocks of every file the path names, in order; null when a file is missing. */
    public static List<Properties> read(String path) {
        if (!exists(path)) {
            return null;
        }
        List<Properties> blocks = new ArrayList<>();
        for (File f : files(path)) {
            String text;
            try {
                if (!startsWithMark(f)) {
                    continue;
                }
                text = new String(readAll(f), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                return null;
            }
            StringBuilder block = null;
            for (String line : text.split("\n", -1)) {
                if (line.equals(MARK)) {
                    addBlock(blocks, block);
                    block = new StringBuilder();
                } else if (block != null) {
                    block.append(line).append('\n');
                }
            }
            addBlock(blocks, block);
        }
        return blocks;
    }

    private static void addBlock(List<Properties> blocks, StringBuilder block) {
        if (block != null) {
            Properties p = new Properties();
            try {
                p.load(new StringReader(block.toString()));
            } catch (IOException | IllegalArgumentException e) {
                return;
            }
            blocks.add(p);
        }
    }

    /** Writes one block as the whole file, making its folder first. */
    public static void write(String path, Properties block) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        byte[] text = encode(block);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    /** One block as the bytes of a stand-in media file. */
    public static byte[] encode(Properties block) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write((MARK + "\n").getBytes(StandardCharsets.ISO_8859_1));
        block.store(text, null);
        return text.toByteArray();
    }

    /** Sum of the blocks' durations in ms. */
    public static long duration(List<Properties> blocks) {
        long sum = 0;
        if (blocks != null) {
            for (Properties p : blocks) {
                sum += longValue(p.getProperty("duration"));
            }
        }
        return sum;
    }

    /** The first value the blocks give for the key, or null. */
    public static String value(List<Properties> blocks, String key) {
        if (blocks != null) {
            for (Properties p : blocks) {
                String v = p.getProperty(key);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    public static int intValue(List<Properties> blocks, String key) {
        return (int) longValue(value(blocks, key));
    }

    private static long longValue(String v) {
        if (v == null) {
            return 0;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean startsWithMark(File f) throws IOException {
        byte[] mark = MARK.getBytes(StandardCharsets.ISO_8859_1);
        byte[] head = new byte[mark.length];
        InputStream in = new FileInputStream(f);
        try {
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) {
                    return false;
                }
                n += r;
            }
        } finally {
            in.close();
        }
        return java.util.Arrays.equals(head, mark);
    }

    private static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
