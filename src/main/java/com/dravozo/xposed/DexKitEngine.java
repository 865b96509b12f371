/*
 * Resolves class names for Targets through DexKit. find() first makes sure the native library is
 * loaded via available(), then takes a bridge bound to the caller's classloader, builds a class
 * matcher from the target's superclass and method anchors (optionally also a field anchor and
 * strings), and returns dotted class names. Native loading is latched once per process through
 * libTried/libOk under LOCK; a null context is the only case not latched. The bridge and its
 * loader are shared volatile state, swapped under the same lock when a different loader arrives.
 * reason always holds the latest diagnostic, and every failure becomes false, null or an empty
 * list instead of a throw.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.os.SystemClock;

import com.dravozo.xposed.xp.Xp;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.ClassDataList;

/**
 * Loads DexKit's native half and runs class queries for {@link Targets}.
 *
 * <p>The native library is first loaded from the library path; when that fails, the packaged
 * {@code arm64-v8a} {@code .so} is extracted from the module APK into {@code code_cache} and loaded by
 * absolute path.
 *
 * <p>The bridge is created once per classloader and kept.
 */
final class DexKitEngine {
    private static final String TAG = "targets:dexkit";
    private static final String LIB = "dexkit";
    private static final String ABI = "arm64-v8a";
    /** The {@code .so} inside our own APK for the one ABI we ship. */
    private static final String LIB_ENTRY = "lib/" + ABI + "/lib" + LIB + ".so";

    /**
     * Guards both the one-time native load and the bridge swap, so the two never run their
     * critical sections concurrently.
     */
    private static final Object LOCK = new Object();

    /**
     * libTried is set after the attempt, under the lock, so a failed or throwing load is never
     * retried; both flags are volatile so the unlocked fast path in available() sees the final outcome.
     */
    private static volatile boolean libTried;
    private static volatile boolean libOk;
    /**
     * Cleared to "" after a successful load or bridge creation and overwritten by each failure;
     * readers see only the most recent state.
     */
    private static volatile String reason = "not initialised yet";

    /**
     * Volatile so the unlocked read in bridge() sees a fully created instance; paired with
     * bridgeLoader, which identifies the loader it was built for.
     */
    private static volatile DexKitBridge bridge;
    private static volatile ClassLoader bridgeLoader;

    private DexKitEngine() {
    }

    /**
     * Loads the native half at most once per process. Prefers the library already on the library
     * path, and only extracts and {@link System#load}s when that is absent.
     */
    static boolean available(Context moduleContext) {
        // Fast path without the lock once a load has been attempted.
        if (libTried) return libOk;
        if (moduleContext == null) {
            // No extraction directory yet. Do not latch it: a later call with a real context
            // must get the chance.
            reason = "no SystemUI context yet (no extraction directory)";
            return false;
        }
        synchronized (LOCK) {
            // Checked again under the lock, because another thread may have finished the load
            // while this one waited.
            if (libTried) return libOk;
            try {
                libOk = loadNative(moduleContext);
            } catch (Throwable t) {
                libOk = false;
                reason = "native load failed: " + t;
            }
            libTried = true;
            if (!libOk) {
                // Logged once per tag, so repeated calls do not flood the log with the same
                // reason.
                XLog.once(TAG, "[DravoZo] resolve: DexKit tier disabled — " + reason);
            }
            return libOk;
        }
    }

    static String reason() {
        return reason;
    }

    /**
     * Finds classes extending the target's superclass and carrying its method anchors, and returns
     * their dotted names. Returns an empty list on any failure.
     */
    static List<String> find(ClassLoader loader, String target, long deadline, boolean narrow) {
        List<String> out = new ArrayList<>();
        try {
            // Targets.context() may still be null; available() then returns false without
            // latching, so a later find() tries the load again.
            if (loader == null || !available(Targets.context())) return out;
            DexKitBridge bridge = bridge(loader);
            if (bridge == null) return out;
            String superclass = Targets.superDescriptor(target);
            if (superclass == null || superclass.isEmpty()) return out;

            // Dots in the superclass descriptor are converted to slashes before it is handed to
            // the matcher.
            ClassMatcher matcher = new ClassMatcher().superClass(superclass.replace('.', '/'));
            for (String anchor : Targets.anchors(target, false)) {
                matcher.addMethod(new MethodMatcher().name(anchor));
            }
            // Optionally narrow the query with the first field anchor and the target's strings.
            if (narrow) {
                String[] fields = Targets.anchors(target, true);
                // Only the first field anchor is used, even when more are defined.
                if (fields.length > 0) matcher.addFieldForName(fields[0]);
                String[] strings = Targets.strings(target);
                if (strings.length > 0) matcher.usingStrings(strings);
            }

            FindClass find = FindClass.create();
            find.matcher(matcher);
            ClassDataList result = bridge.findClass(find);
            if (result != null) {
                for (Object data : result) {
                    String name = nameOf(data);
                    if (name != null && !name.isEmpty()) out.add(name);
                }
            }
            // The deadline is only reported once it lapses, not enforced mid-query.
            if (SystemClock.uptimeMillis() > deadline) {
                XLog.once("targets:dexkit:slow:" + target,
                        "[DravoZo] resolve: DexKit query for " + target + " took "
                                + (SystemClock.uptimeMillis() - deadline) + " ms past its budget");
            }
        } catch (Throwable t) {
            // Names collected before the throw remain in the returned list.
            reason = "query failed: " + t;
            XLog.once(TAG + ":query", "[DravoZo] resolve: DexKit query failed — " + t);
        }
        return out;
    }

    /**
     * Opens — or reuses — a bridge bound to the given classloader. Rebuilt if the loader changed.
     */
    private static DexKitBridge bridge(ClassLoader loader) {
        try {
            // Lock-free fast path; loaders are compared by identity, so an equal but distinct
            // loader still triggers a rebuild.
            DexKitBridge existing = bridge;
            if (existing != null && bridgeLoader == loader) return existing;
            synchronized (LOCK) {
                if (bridge != null && bridgeLoader == loader) return bridge;
                // The previous bridge is closed before a new one replaces it, and the field is
                // nulled first so that, if create throws, no bridge for the old loader is left
                // behind; the next call then rebuilds.
                closeQuietly(bridge);
                bridge = null;
                bridge = DexKitBridge.create(loader, true);
                bridgeLoader = loader;
                // A working bridge clears any earlier failure text.
                reason = "";
                XLog.once("targets:dexkit:bridge",
                        "[DravoZo] resolve: DexKit bridge ready (" + bridge.getDexNum() + " dex)");
                return bridge;
            }
        } catch (Throwable t) {
            reason = "bridge unavailable: " + t;
            XLog.once("targets:dexkit:bridge:fail",
                    "[DravoZo] resolve: DexKit bridge unavailable — " + t);
            return null;
        }
    }

    /**
     * Order is library path first, then APK path, bitness check, extraction and load by absolute
     * path; each failing step leaves its own reason.
     */
    private static boolean loadNative(Context context) {
        try {
            System.loadLibrary(LIB);
            reason = "";
            return true;
        } catch (Throwable notOnPath) {
            // Not on the library path. Extract from our own APK.
        }

        File apk = moduleApk();
        if (apk == null) {
            reason = "no module apk path (ApplicationInfo.sourceDir unavailable)";
            return false;
        }
        // Checked before extraction so nothing is written to code_cache for a process that could
        // not load the file.
        if (!Process.is64Bit()) {
            // Only arm64-v8a is packaged; a 32-bit process cannot load it.
            reason = "SystemUI process is 32-bit; only " + ABI + " is packaged";
            return false;
        }
        // A null here covers a missing entry, a missing cache directory and extraction errors
        // alike.
        File extracted = extractOnce(context, apk);
        if (extracted == null) {
            reason = LIB_ENTRY + " is not inside the module apk";
            return false;
        }
        try {
            System.load(extracted.getAbsolutePath());
            reason = "";
            return true;
        } catch (Throwable t) {
            reason = "dlopen refused for " + extracted.getAbsolutePath() + ": " + t;
            return false;
        }
    }

    /** The module's own APK file, or {@code null}. */
    private static File moduleApk() {
        try {
            // With no Xp.api() instance there is no module ApplicationInfo to read.
            if (Xp.api() == null) return null;
            ApplicationInfo info = Xp.api().getModuleApplicationInfo();
            if (info == null || info.sourceDir == null) return null;
            File apk = new File(info.sourceDir);
            // A path that does not name an existing regular file also yields null.
            return apk.isFile() ? apk : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Copies {@link #LIB_ENTRY} out of the module apk into {@code code_cache}, reusing an existing copy
     * that is not older than the apk. Written to a temp name and renamed.
     */
    private static File extractOnce(Context context, File apk) {
        try {
            // Extraction goes into the passed context's code_cache directory, created if absent.
            File dir = context != null ? context.getCodeCacheDir() : null;
            if (dir == null) return null;
            if (!dir.exists() && !dir.mkdirs()) return null;

            // Fixed file name, so every call checks, reuses or replaces the same copy.
            File target = new File(dir, "lib" + LIB + "-" + ABI + ".so");
            long sourceStamp = apk.lastModified();
            // Reused only if it is non-empty and its mtime is not older than the APK's. Example:
            // APK stamped 1000 and copy stamped 1000 gives reuse; after an update stamps the APK
            // 2000, the copy is extracted again.
            if (target.isFile() && target.length() > 0 && target.lastModified() >= sourceStamp) {
                return target;
            }

            InputStream in = null;
            FileOutputStream out = null;
            ZipFile zip = null;
            File tmp = null;
            try {
                zip = new ZipFile(apk);
                ZipEntry entry = zip.getEntry(LIB_ENTRY);
                // Returning here still runs the finally block, so the zip is closed.
                if (entry == null) return null;
                in = zip.getInputStream(entry);

                // Written under a temp name so a partial copy never sits under the name the
                // freshness check accepts.
                tmp = new File(dir, target.getName() + ".tmp");
                out = new FileOutputStream(tmp);
                byte[] buf = new byte[64 * 1024];
                // Copies in 64 KiB chunks until read returns -1.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                out.flush();
                // Forces the bytes to storage before the rename publishes the file.
                out.getFD().sync();
            } finally {
                closeQuietly(in);
                closeQuietly(out);
                closeQuietly(zip);
            }
            if (tmp.renameTo(target)) {
                // The renamed file keeps the temp file's fresh mtime; stamp it with the apk's so the
                // freshness check above compares against the apk.
                if (!target.setLastModified(sourceStamp)) {
                    XLog.once("targets:dexkit:stamp",
                            "[DravoZo] resolve: cannot stamp extracted lib" + LIB + ".so");
                }
                return target;
            }
            // When the rename fails, the temp copy is loaded directly; the target then never
            // passes the freshness check, so the next process extracts again.
            return tmp;
        } catch (Throwable t) {
            reason = "extract failed: " + t;
            XLog.once("targets:dexkit:extract",
                    "[DravoZo] resolve: cannot extract lib" + LIB + ".so — " + t);
            return null;
        }
    }

    /**
     * Null-safe close for the bridge, streams and the zip file; close failures are ignored.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable ignored) {
        }
    }

    /** Reads {@code getName()} reflectively, accepting either descriptor or dotted form. */
    private static String nameOf(Object classData) {
        try {
            // getName is looked up reflectively on the result object. Descriptor form is
            // converted, e.g. "Lcom/a/B;" becomes "com.a.B"; any other string is returned
            // unchanged.
            Object name = classData.getClass().getMethod("getName").invoke(classData);
            if (!(name instanceof String)) return null;
            String s = (String) name;
            return s.startsWith("L") && s.endsWith(";") ? s.substring(1, s.length() - 1).replace('/', '.') : s;
        } catch (Throwable ignored) {
            return null;
        }
    }

}
