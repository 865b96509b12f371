package com.dravozo.xposed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes the runtime hook status to a world-readable text file.
 *
 * <p>The report holds device and environment info (device, Android release and
 * SDK, One UI version, device profile, the effective config), the per-hook
 * installation status with its reason, free-form notes and the log tail. Record
 * and flush entry points swallow all Throwables. Secondary processes (process
 * name containing ':') do not write.</p>
 */
public final class StatusReport {

    /** Final installation states for a single hook. */
    public static final String INSTALLED = "INSTALLED";
    public static final String SKIPPED = "SKIPPED";
    public static final String DISABLED = "DISABLED";
    public static final String FAILED = "FAILED";

    /** Candidate report paths; the first one written is reported. */
    private static final String[] TARGETS = {
            "/data/local/tmp/dravozo-xposed-status.txt",
            "/data/user_de/0/com.android.systemui/dravozo-xposed-status.txt",
            "/data/data/com.android.systemui/dravozo-xposed-status.txt",
            "/data/adb/dravozo_state/dravozo-xposed-status.txt",
    };

    private static final String FILE_NAME = "dravozo-xposed-status.txt";

    private static final Map<String, String[]> ENTRIES = new LinkedHashMap<String, String[]>();
    private static final List<String> NOTES = new ArrayList<String>();
    private static volatile String lastPath = "";

    private StatusReport() {}

    /** True when the current process name contains ':' (a secondary process). */
    public static boolean subProcess() {
        try {
            FileInputStream in = new FileInputStream("/proc/self/cmdline");
            byte[] buf = new byte[256];
            int n = in.read(buf);
            in.close();
            if (n <= 0) return false;
            String cmd = new String(buf, 0, n, StandardCharsets.UTF_8);
            int zero = cmd.indexOf('\u0000');
            if (zero >= 0) cmd = cmd.substring(0, zero);
            return cmd.indexOf(':') >= 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Record one hook's installation status (later records override). */
    public static synchronized void record(String name, String status, String reason) {
        try {
            if (name == null || name.isEmpty()) return;
            ENTRIES.put(name, new String[]{
                    status != null && !status.isEmpty() ? status : SKIPPED,
                    reason == null ? "" : reason
            });
        } catch (Throwable ignored) { }
    }

    /** Record a free-form note (at most 64 are kept). */
    public static synchronized void note(String line) {
        try {
            if (line == null || line.isEmpty()) return;
            if (NOTES.size() < 64) NOTES.add(line);
        } catch (Throwable ignored) { }
    }

    /** The most recently written report path, for diagnostics. */
    public static String lastPath() {
        return lastPath;
    }

    /** Write the report to every candidate path. Returns the first success or "". */
    public static synchronized String flush(Context ctx, String stage) {
        if (subProcess()) return lastPath;
        String body;
        try {
            body = build(stage);
        } catch (Throwable t) {
            return "";
        }
        String written = "";
        for (int i = 0; i < TARGETS.length; i++) {
            String p = TARGETS[i];
            if (write(p, body) && written.isEmpty()) written = p;
        }
        if (ctx != null) {
            try {
                File dir = ctx.getFilesDir();
                if (dir != null) {
                    File f = new File(dir, FILE_NAME);
                    if (write(f.getAbsolutePath(), body) && written.isEmpty()) {
                        written = f.getAbsolutePath();
                    }
                }
            } catch (Throwable ignored) { }
        }
        if (!written.isEmpty()) lastPath = written;
        return written;
    }

    private static boolean write(String path, String body) {
        try {
            File f = new File(path);
            File dir = f.getParentFile();
            if (dir == null) return false;
            if (!dir.exists() && !dir.mkdirs()) return false;
            try (FileOutputStream out = new FileOutputStream(f, false)) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            try { f.setReadable(true, false); } catch (Throwable ignored) { }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String build(String stage) {
        StringBuilder sb = new StringBuilder(2048);
        sb.append("# DravoZo Xposed ").append(Build.VERSION)
          .append(" (").append(Build.VERSION_CODE).append(") hook status\n");
        sb.append("written=").append(now())
          .append(" phase=").append(stage)
          .append(" pid=").append(pid()).append('\n');

        sb.append("device=").append(DeviceProfile.MANUFACTURER).append(' ')
          .append(DeviceProfile.MODEL).append(" (").append(DeviceProfile.DEVICE).append(")\n");
        sb.append("android=").append(DeviceProfile.RELEASE)
          .append(" (sdk ").append(DeviceProfile.SDK).append(")\n");
        sb.append("one_ui=").append(DeviceProfile.ONE_UI_LABEL)
          .append(" [").append(DeviceProfile.ONE_UI_SOURCE).append("]\n");
        if (!DeviceProfile.SEM_PLATFORM.isEmpty()) {
            sb.append("sem_platform=").append(DeviceProfile.SEM_PLATFORM).append('\n');
        }
        sb.append("profile=").append(DeviceProfile.profileKnown() ? "known" : "unknown")
          .append(" (supported Android 8-17 / One UI 1-8.5)\n");
        sb.append("config=safe_mode=").append(Config.safeMode())
          .append(" force=").append(Config.force())
          .append(" disabled_hooks=").append(Config.disabledList())
          .append(" conf=").append(Config.store().isEmpty() ? "(defaults)" : Config.store())
          .append('\n');

        sb.append("hooks:\n");
        int installed = 0, skipped = 0, failed = 0, disabled = 0;
        for (Map.Entry<String, String[]> e : ENTRIES.entrySet()) {
            String status = e.getValue()[0];
            String reason = e.getValue()[1];
            if (INSTALLED.equals(status)) installed++;
            else if (FAILED.equals(status)) failed++;
            else if (DISABLED.equals(status)) disabled++;
            else skipped++;
            sb.append("  ").append(pad(e.getKey(), 24)).append(status);
            if (!reason.isEmpty()) sb.append("  ").append(reason);
            sb.append('\n');
        }
        sb.append("summary=installed=").append(installed)
          .append(" skipped=").append(skipped)
          .append(" failed=").append(failed)
          .append(" disabled=").append(disabled)
          .append(" total=").append(ENTRIES.size()).append('\n');

        if (!NOTES.isEmpty()) {
            sb.append("notes:\n");
            for (String n : NOTES) sb.append("  ").append(n).append('\n');
        }
        List<String> tail = XLog.tail();
        if (!tail.isEmpty()) {
            sb.append("log_tail:\n");
            for (String t : tail) sb.append("  ").append(t).append('\n');
        }
        return sb.toString();
    }

    private static String pad(String s, int width) {
        StringBuilder b = new StringBuilder(s == null ? "" : s);
        do b.append(' '); while (b.length() < width);
        return b.toString();
    }

    private static String now() {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(new Date());
        } catch (Throwable t) {
            return "unknown";
        }
    }

    private static int pid() {
        try { return android.os.Process.myPid(); } catch (Throwable t) { return -1; }
    }
}
