package com.dravozo.xposed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The fixed /data files the module reads; tests write them here and remove them again. */
final class ConfFiles {
    static final File CONF = new File("/data/local/tmp/dravozo-xposed.conf");
    static final File DISABLED = new File("/data/local/tmp/dravozo-xposed.disabled");
    static final File FILE_ONLY = new File("/data/local/tmp/dravozo-conf-file-only");

    private ConfFiles() {
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Deletes the files, then makes Config re-read at once. */
    static void remove(File... files) throws Exception {
        for (File f : files) f.delete();
        reread();
    }

    /** Lifts Config's 500 ms re-read throttle so its next read sees the files now. */
    static void reread() throws Exception {
        Field f = Config.class.getDeclaredField("checkedAt");
        f.setAccessible(true);
        f.setLong(null, 0L);
    }
}
