package com.dravozo.xposed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The fixed /data files Config reads; tests write them here and remove them again. */
final class ConfFiles {
    static final String CONF = "/data/local/tmp/dravozo-xposed.conf";
    static final String DISABLED = "/data/local/tmp/dravozo-xposed.disabled";
    static final String FILE_ONLY = "/data/local/tmp/dravozo-conf-file-only";

    private ConfFiles() {
    }

    static void write(String path, String text) throws Exception {
        Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Deletes the files, then makes Config re-read at once. */
    static void remove(String... paths) throws Exception {
        for (String p : paths) new File(p).delete();
        reread();
    }

    /** Lifts Config's 500 ms re-read throttle so its next read sees the files now. */
    static void reread() throws Exception {
        Field f = Config.class.getDeclaredField("checkedAt");
        f.setAccessible(true);
        f.setLong(null, 0L);
    }
}
