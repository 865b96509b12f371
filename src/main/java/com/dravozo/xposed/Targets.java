/*
 * Resolves named SystemUI classes, such as the clock, status bar icons, battery meter, quick
 * settings tiles, volume panel and status bar controller, on whatever build is running. It matches
 * them against structural descriptions rather than fixed names. resolve() tries tiers in order: an
 * in-memory memo, known candidate names, a name persisted in remote preferences, DexKitEngine
 * queries, then a DexScan pass, all under one time budget. Every hit is re-validated by
 * Target.accepts before it is returned. attach() should run first: it supplies the Context that
 * enables the search tiers and negative caching, opens the preferences, and prunes entries from
 * other build fingerprints.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravozo.xposed.xp.Xp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Targets {
    private Targets() {}


    /**
     * Public lookup keys for resolve() and name(). Each key also forms the suffix of the persisted
     * preference key, the memo key and the log keys, so renaming one orphans its persisted entry.
     */
    public static final String CLOCK_VIEW = "clock_view";
    public static final String CLOCK_INDICATOR = "clock_indicator";
    public static final String CLOCK_MANAGER = "clock_manager";
    public static final String ICON_VIEW = "status_bar_icon_view";
    public static final String BATTERY_VIEW = "battery_meter_view";
    public static final String TILE_VIEW = "qs_tile_view";
    public static final String TILE_VIEW_ONE_UI_7 = "qs_tile_view_oneui7";
    public static final String VOLUME_PANEL_VIEW = "volume_panel_view";
    public static final String VOLUME_DIALOG = "volume_dialog";
    public static final String STATUS_BAR_CONTROLLER = "status_bar_view_controller";

    /**
     * Marks the preference entries this class owns, so pruneStale removes only keys that start
     * with it.
     */
    private static final String KEY_PREFIX = "t:";

    private static final String PREFS = "dravozo_targets";

    /**
     * One budget per resolve() call, shared by the DexKit queries and the dex scan; the scan tier
     * is skipped once it has run out.
     */
    private static final long RESOLVE_BUDGET_MS = 4000;

    /**
     * Passed through to DexScan.find as its load limit.
     */
    private static final int MAX_SCAN_LOADS = 4000;

    private static final String P_QS = "com.android.systemui.qs";
    private static final String P_SB = "com.android.systemui.statusbar";

    /**
     * Superclass descriptor strings are only reported through describe() and superDescriptor();
     * Target.accepts checks the base Class object instead.
     */
    private static final String TXT = "android.widget.TextView";
    private static final String OBJ = "java.lang.Object";
    private static final String LNR = "android.widget.LinearLayout";
    private static final String VIEW = "android.view.View";
    private static final String FRM = "android.widget.FrameLayout";
    private static final String IMG = "android.widget.ImageView";

    /**
     * Argument order for each entry: key, required base class, super descriptor, anchor methods
     * (all must be declared), anchor fields (any one suffices), search strings, candidate names
     * tried first in listed order, required name prefix, and the name hint for the dex scan.
     * Candidate names must stay unique across entries because ownerOf returns the first target
     * that lists a literal.
     */
    private static final Target[] TARGETS = new Target[] {
            new Target(CLOCK_VIEW, TextView.class, TXT,
                    new String[]{"notifyTimeChanged", "calculateVisibility"},
                    new String[]{"mClockVisibleByPolicy"},
                    new String[]{"QSClock"},
                    new String[]{"com.android.systemui.statusbar.policy.QSClock",
                            "com.android.systemui.statusbar.policy.Clock"},
                    P_SB, "Clock"),

            new Target(CLOCK_INDICATOR, TextView.class, TXT,
                    new String[]{"notifyTimeChanged", "calculateVisibility", "setDependencies"},
                    new String[]{},
                    new String[]{"QSClockIndicatorView"},
                    new String[]{"com.android.systemui.statusbar.policy.QSClockIndicatorView"},
                    P_SB, "Clock"),

            new Target(CLOCK_MANAGER, Object.class, OBJ,
                    new String[]{"addClockView", "updateResources"},
                    new String[]{},
                    new String[]{"[QuickStar]PhoneStatusBarClockManager"},
                    new String[]{"com.android.systemui.statusbar.phone.PhoneStatusBarClockManager"},
                    P_SB, "ClockManager"),

            new Target(ICON_VIEW, ImageView.class, IMG,
                    new String[]{"setIconColor", "setDecorColor"},
                    new String[]{},
                    new String[]{"StatusBarIconView"},
                    new String[]{"com.android.systemui.statusbar.StatusBarIconView"},
                    P_SB, "StatusBarIconView"),

            new Target(BATTERY_VIEW, LinearLayout.class, LNR,
                    new String[]{"updateColors"},
                    new String[]{"mBatteryIconView", "mSamsungDrawable"},
                    new String[]{"  BatteryMeterView:"},
                    new String[]{"com.android.systemui.battery.BatteryMeterView"},
                    "com.android.systemui", "BatteryMeterView"),

            new Target(TILE_VIEW, View.class, VIEW,
                    new String[]{"getBackgroundColorForState"},
                    new String[]{},
                    new String[]{"QSTileViewImpl"},
                    new String[]{"com.android.systemui.qs.tileimpl.QSTileViewImpl"},
                    P_QS, "QSTileView"),

            new Target(TILE_VIEW_ONE_UI_7, View.class, VIEW,
                    new String[]{"handleStateChanged"},
                    new String[]{"mSecLabelColor", "mLabelContainer"},
                    new String[]{},
                    new String[]{"com.android.systemui.qs.tileimpl.SecQSTileView",
                            "com.android.systemui.qs.tileimpl.SecQSTileBaseView"},
                    P_QS, "QSTileView"),

            new Target(VOLUME_PANEL_VIEW, FrameLayout.class, FRM,
                    new String[]{"addVolumeRows", "initViewVisibility"},
                    new String[]{"blurView", "rowContainer"},
                    new String[]{"VolumePanelView"},
                    new String[]{"com.android.systemui.volume.view.standard.VolumePanelView"},
                    "com.android.systemui.volume", "VolumePanelView"),

            new Target(VOLUME_DIALOG, Object.class, OBJ,
                    new String[]{"init", "destroy"},
                    new String[]{"volumePanel", "volumeController", "callbacks"},
                    new String[]{"SamsungVolumeDialogImpl"},
                    new String[]{"com.android.systemui.volume.SamsungVolumeDialogImpl",
                            "com.android.systemui.volume.SecVolumeDialogImpl",
                            "com.android.systemui.volume.VolumeDialogImpl"},
                    "com.android.systemui.volume", "VolumeDialog"),

            new Target(STATUS_BAR_CONTROLLER, Object.class, OBJ,
                    new String[]{"getLeftContainer", "getRightContainer", "getCenterContainer"},
                    new String[]{"leftContainer", "rightContainer"},
                    new String[]{"PhoneStatusBarViewControllerExt"},
                    new String[]{"com.android.systemui.statusbar.phone.PhoneStatusBarViewController"},
                    P_SB, "StatusBarViewController"),
    };

    /**
     * Maps memoKey(loader, key) to the resolved class name. A hit is re-validated on every lookup
     * and dropped if it no longer loads or matches.
     */
    private static final ConcurrentHashMap<String, String> MEMORY = new ConcurrentHashMap<>();

    /**
     * Negative cache keyed the same way as MEMORY; once a key is present resolve() returns null at
     * once until attach() clears it. Only the keys matter, and the values are just labels.
     */
    private static final ConcurrentHashMap<String, String> MISSES = new ConcurrentHashMap<>();
    /**
     * Target keys already reported; this is global rather than per loader, so a second loader
     * resolving the same key logs nothing.
     */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    /**
     * Starts empty so the first attach() adopts the current fingerprint without clearing caches
     * that are still empty.
     */
    private static volatile String fingerprintKey = "";
    private static volatile SharedPreferences prefs;
    private static volatile boolean prefsPruned;
    private static volatile Context context;

    /**
     * Safe to call repeatedly: a null ctx keeps the previous Context, preferences are fetched only
     * while still null, and pruning runs at most once per process.
     */
    public static void attach(Context ctx) {
        try {
            if (ctx != null) context = ctx;
            String fp = fingerprintKey();
            if (prefs == null) {
                try {
                    if (Xp.api() != null) {
                        // Any failure here leaves prefs null, so the persisted tier and
                        // remember()'s write are skipped and resolution still works from memory
                        // and search.
                        prefs = Xp.api().getRemotePreferences(PREFS);
                    }
                } catch (Throwable ignored) { prefs = null; }
            }
            if (prefs != null && !prefsPruned) {
                // Set before pruning, so a prune that throws is not retried on later calls.
                prefsPruned = true;
                pruneStale(prefs, fp);
            }

            // A new build fingerprint invalidates every in-memory resolution.
            if (!fp.equals(fingerprintKey)) {
                // Example: an empty field on the first call just stores fp; a later call with a
                // different value clears both the positive and the negative memo.
                if (!fingerprintKey.isEmpty()) { MEMORY.clear(); MISSES.clear(); }
                fingerprintKey = fp;
            }
        } catch (Throwable t) {
            XLog.once("targets:attach", "[DravoZo] targets: attach failed — " + t);
        }
    }

    /**
     * Package-visible accessor for the Context captured by attach(); null until attach() is given
     * one.
     */
    static Context context() { return context; }

    // Tiers: memory, known candidates, persisted cache, DexKit, dex file scan.
    public static Class<?> resolve(ClassLoader loader, String key) {
        // Unknown keys return null without touching any cache.
        if (loader == null || key == null) return null;
        try {
            Target t = find(key);
            if (t == null) return null;
            String mkey = memoKey(loader, key);
            // Misses are checked before the positive memo, so a recorded miss short-circuits even
            // the cheap candidate tier.
            if (MISSES.containsKey(mkey)) return null;
            String cachedName = MEMORY.get(mkey);
            if (cachedName != null) {
                Class<?> hit = loadValidated(loader, t, cachedName);
                if (hit != null) return hit;

                // A stale memo entry is dropped and resolution falls through to the full tier
                // sequence.
                MEMORY.remove(mkey);
            }
            // The deadline starts only after the memo checks, so cached hits never consume budget.
            long deadline = SystemClock.uptimeMillis() + RESOLVE_BUDGET_MS;

            // Candidates are tried in table order, and the first one that loads and passes
            // accepts() wins with rank 1.
            for (String cand : t.candidates) {
                Class<?> hit = loadValidated(loader, t, cand);
                if (hit != null) {
                    remember(loader, t, cand, 1, "candidate");
                    return hit;
                }
            }

            // readPersisted looks only under the current fingerprint's key, so names stored on
            // another build are never tried.
            String persisted = readPersisted(t);
            if (persisted != null) {
                Class<?> hit = loadValidated(loader, t, persisted);
                if (hit != null) {
                    remember(loader, t, persisted, 2, "cache");
                    return hit;
                }
                // A persisted name that no longer validates is deleted so it is not retried, and
                // the search tiers run next.
                removePersisted(t);
                XLog.once("targets:stale:" + key,
                        "[DravoZo] resolve: target " + key + " — cached " + persisted
                                + " is gone on " + DeviceProfile.ONE_UI_LABEL + " (OTA?) — resolving again");
            }

            // DexKitEngine.find is asked first with true and, if nothing it returns is accepted,
            // again with false; both calls share the same deadline.
            if (DexKitEngine.available(context)) {
                Class<?> hit = bestAccepted(loader, t,
                        DexKitEngine.find(loader, t.key, deadline, true));
                if (hit == null) {
                    hit = bestAccepted(loader, t,
                            DexKitEngine.find(loader, t.key, deadline, false));
                }
                if (hit != null) {
                    remember(loader, t, hit.getName(), 3, "dexkit");
                    return hit;
                }
            } else {
                inform(key, "DexKit tier off — " + DexKitEngine.reason());
            }

            // The dex scan runs only if the DexKit tier left time; its results are filtered
            // through bestAccepted just like DexKit's.
            if (SystemClock.uptimeMillis() < deadline) {
                Class<?> hit = bestAccepted(loader, t,
                        DexScan.find(loader, t.pkg, t.nameHint, context, deadline, MAX_SCAN_LOADS));
                if (hit != null) {
                    remember(loader, t, hit.getName(), 4, "dexfile");
                    return hit;
                }
            } else {
                inform(key, "resolve budget of " + RESOLVE_BUDGET_MS + " ms exhausted before the dex scan");
            }
            skipOnce(key,
                    "no structural match (candidates " + t.candidates.length
                            + ", dexkit=" + (DexKitEngine.available(context) ? "yes" : "no")
                            + ", dexscan=" + (DexScan.available(context) ? "yes" : "no") + ")");
            // A miss is cached only once a Context is attached, so lookups made before attach()
            // can succeed on a later call when the search tiers become usable.
            if (context != null) MISSES.put(mkey, "unresolved");
            return null;
        } catch (Throwable t) {
            XLog.once("targets:resolve:" + key,
                    "[DravoZo] resolve: target " + key + " failed — " + t);
            return null;
        }
    }

    /**
     * Returns the empty string instead of null for an unresolved key or a failure, so callers can
     * test isEmpty().
     */
    public static String name(ClassLoader loader, String key) {
        try {
            Class<?> c = resolve(loader, key);
            return c == null ? "" : c.getName();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Maps a known class-name literal to the target listing it among its candidates and resolves
     * that target. The returned class may carry a different name than the literal: for example,
     * the policy Clock literal resolves CLOCK_VIEW, which may yield QSClock.
     */
    static Class<?> classForLiteral(ClassLoader loader, String literal) {
        if (loader == null || literal == null) return null;
        try {
            // The "lit:" prefix keeps literal misses apart from target-key misses in the shared
            // MISSES map.
            String mkey = memoKey(loader, "lit:" + literal);
            if (MISSES.containsKey(mkey)) return null;
            Target owner = ownerOf(literal);
            // Literals that no target lists are cached as misses at once, regardless of Context.
            if (owner == null) { MISSES.put(mkey, "unknown"); return null; }
            Class<?> c = resolve(loader, owner.key);
            // Cached only once a Context is attached, as in resolve().
            if (c == null && context != null) MISSES.put(mkey, "unresolved");
            return c;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds the lookup names for the left, right and center status bar containers from the
     * resolved controller. Returns null when the controller is unresolved or anything throws.
     */
    static Containers containers(ClassLoader loader) {
        try {
            Class<?> controller = resolve(loader, STATUS_BAR_CONTROLLER);
            if (controller == null) return null;
            // Getter names are recorded only when the controller itself declares them; inherited
            // getters give the empty string.
            String leftGetter = declaresMethod(controller, "getLeftContainer") ? "getLeftContainer" : "";
            String rightGetter = declaresMethod(controller, "getRightContainer") ? "getRightContainer" : "";
            String centerGetter = declaresMethod(controller, "getCenterContainer") ? "getCenterContainer" : "";
            // The m-prefixed field name is used as a fallback without checking that it exists.
            String leftField = Compat.fieldOrNull(controller, "leftContainer") != null
                    ? "leftContainer" : "mLeftContainer";
            String rightField = Compat.fieldOrNull(controller, "rightContainer") != null
                    ? "rightContainer" : "mRightContainer";
            String centerField = Compat.fieldOrNull(controller, "centerContainer") != null
                    ? "centerContainer" : "mCenterContainer";
            // Tests only the chosen left field name, and that result stands for all three areas.
            boolean holderHasFields = Compat.fieldOrNull(controller, leftField) != null;
            return new Containers(controller, leftGetter, rightGetter, centerGetter,
                    leftField, rightField, centerField, holderHasFields);
        } catch (Throwable t) {
            return null;
        }
    }

    // Among several accepted classes prefer the most general one, then the one with more anchors.
    private static Class<?> bestAccepted(ClassLoader loader, Target t,
                                         List<String> names) {
        try {
            if (names == null || names.isEmpty()) return null;
            List<Class<?>> accepted = new ArrayList<>();
            for (String name : names) {
                Class<?> c = loadValidated(loader, t, name);
                if (c != null) accepted.add(c);
            }
            if (accepted.isEmpty()) return null;
            // A single survivor is returned without any comparison.
            if (accepted.size() == 1) return accepted.get(0);

            Class<?> best = null;
            for (Class<?> c : accepted) {
                if (best == null) { best = c; continue; }
                int relation = moreGeneral(c, best);
                if (relation < 0) {
                    best = c;
                } else if (relation == 0
                        && t.anchorHits(c) > t.anchorHits(best)) {
                    best = c;
                }
            }
            return best;
        } catch (Throwable t2) {
            return null;
        }
    }

    /**
     * Negative means a is preferred. Example: unrelated names of length 40 and 42 give -2, so the
     * shorter wins; equal lengths fall back to the lexical order of the names.
     */
    private static int moreGeneral(Class<?> a, Class<?> b) {
        if (a == b) return 0;
        try {
            if (a.isAssignableFrom(b)) return -1;
            if (b.isAssignableFrom(a)) return 1;
            int byLength = a.getName().length() - b.getName().length();
            return byLength != 0 ? byLength : a.getName().compareTo(b.getName());
        } catch (Throwable ignored) {
            // A failure in the checks counts as a tie, which hands the choice to anchorHits in
            // bestAccepted.
            return 0;
        }
    }

    /**
     * Looks only at methods the class itself declares, ignoring inherited ones, and any overload
     * with the name counts. Reflection failures count as not declared.
     */
    private static boolean declaresMethod(Class<?> c, String name) {
        try {
            for (Method m : c.getDeclaredMethods()) {
                if (name.equals(m.getName())) return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Loads with initialize=false so no static initializer of a rejected candidate runs. Any load
     * or validation failure yields null.
     */
    private static Class<?> loadValidated(ClassLoader loader, Target t, String name) {
        try {
            if (name == null || name.isEmpty()) return null;
            Class<?> c = Class.forName(name, false, loader);
            if (!t.accepts(c)) return null;
            return c;
        } catch (Throwable t2) {
            return null;
        }
    }

    /**
     * Memoizes the name for this loader, persists it as "name|rank|source" under the current
     * fingerprint's key, and reports the hit once. The apply() write is asynchronous.
     */
    private static void remember(ClassLoader loader, Target t, String name, int rank, String source) {
        try {
            MEMORY.put(memoKey(loader, t.key), name);
            SharedPreferences p = prefs;
            // For example, a candidate hit stores "...policy.Clock|1|candidate", and readPersisted
            // later keeps only the part before the first bar.
            if (p != null) p.edit().putString(entryKey(t.key), name + "|" + rank + "|" + source).apply();
            report(t.key, name, rank, source);
        } catch (Throwable ignored) { }
    }

    private static String readPersisted(Target t) {
        try {
            SharedPreferences p = prefs;
            if (p == null) return null;
            String stored = p.getString(entryKey(t.key), null);
            // A missing or empty entry and an entry with an empty name before the bar all count as
            // nothing persisted.
            if (stored == null || stored.isEmpty()) return null;
            int bar = stored.indexOf('|');
            String name = bar < 0 ? stored : stored.substring(0, bar);
            return name.isEmpty() ? null : name;
        } catch (Throwable t2) {
            return null;
        }
    }

    private static void removePersisted(Target t) {
        try {
            SharedPreferences p = prefs;
            if (p != null) p.edit().remove(entryKey(t.key)).apply();
        } catch (Throwable ignored) { }
    }

    // Drops persisted entries written under another build fingerprint.
    private static void pruneStale(SharedPreferences p, String fp) {
        try {
            String live = KEY_PREFIX + fp + ":";
            // The key set is copied before the edits are queued, so the loop works on a snapshot.
            List<String> keys = new ArrayList<>(p.getAll().keySet());
            SharedPreferences.Editor editor = null;
            for (String k : keys) {
                if (!k.startsWith(KEY_PREFIX) || k.startsWith(live)) continue;
                // The editor is created only on the first stale key, so nothing is written when
                // every entry is current.
                if (editor == null) editor = p.edit();
                editor.remove(k);
            }
            if (editor != null) editor.apply();
        } catch (Throwable ignored) { }
    }

    /**
     * Reduces Build.FINGERPRINT to the hex form of its String hash. A null fingerprint hashes the
     * text "unknown", and a failure returns "0".
     */
    static String fingerprintKey() {
        try {
            String fp = android.os.Build.FINGERPRINT;
            String source = fp == null ? "unknown" : fp;
            return Integer.toHexString(source.hashCode());
        } catch (Throwable t) {
            return "0";
        }
    }

    /**
     * Recomputes the fingerprint on every call, giving "t:" + fingerprint + ":" + targetKey.
     */
    private static String entryKey(String targetKey) {
        return KEY_PREFIX + fingerprintKey() + ":" + targetKey;
    }

    /**
     * Keys by loader identity hash, so each class loader gets its own entries and the map holds no
     * reference to the loader.
     */
    private static String memoKey(ClassLoader loader, String part) {
        return System.identityHashCode(loader) + "/" + part;
    }

    private static void report(String key, String name, int rank, String source) {
        try {
            // Set.add returns false on repeats, so only the first resolution of each key reaches
            // StatusReport and the log.
            if (!REPORTED.add(key)) return;
            StatusReport.note("target: " + key + "=" + name + " rank=" + rank + " src=" + source);
            XLog.once("target:" + key,
                    "[DravoZo] resolve: " + key + " -> " + name
                            + " (rank " + rank + ", " + source + ")");
        } catch (Throwable ignored) { }
    }

    /**
     * Records SKIPPED in StatusReport on every call; the log line goes through XLog.once under a
     * per-key key.
     */
    private static void skipOnce(String key, String reason) {
        try {
            StatusReport.record("target:" + key, "SKIPPED", reason);
            XLog.once("target:skip:" + key,
                    "[DravoZo] resolve: " + key + " SKIPPED — " + reason);
        } catch (Throwable ignored) { }
    }

    /**
     * Notes a skipped tier, for example DexKit being unavailable or the budget running out,
     * without ending resolution.
     */
    private static void inform(String key, String reason) {
        try {
            StatusReport.note("target: " + key + " tier-skipped: " + reason);
            XLog.once("target:tier:" + key, "[DravoZo] resolve: " + key + " — " + reason);
        } catch (Throwable ignored) { }
    }

    /**
     * Linear scan over the small table; returns null for unknown keys.
     */
    private static Target find(String key) {
        for (Target t : TARGETS) if (t.key.equals(key)) return t;
        return null;
    }

    /**
     * Returns the first target whose candidates contain the literal exactly, or null.
     */
    private static Target ownerOf(String literal) {
        for (Target t : TARGETS) for (String candidate : t.candidates) if (candidate.equals(literal)) return t;
        return null;
    }

    /**
     * One summary line per target in table order; empty anchor lists are left out. The returned
     * list cannot be modified.
     */
    public static List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Target t : TARGETS) {
            StringBuilder sb = new StringBuilder();
            sb.append(t.key).append(": base=").append(t.base.getName());
            if (!t.superDescriptor.isEmpty()) sb.append(" super=").append(t.superDescriptor);
            if (t.methods.length > 0) sb.append(" methods=").append(String.join(",", t.methods));
            if (t.fields.length > 0) sb.append(" fields=").append(String.join(",", t.fields));
            if (t.strings.length > 0) sb.append(" strings=").append(String.join(",", t.strings));
            if (t.candidates.length > 0) sb.append(" candidates=").append(String.join(",", t.candidates));
            out.add(sb.toString());
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Gathers every candidate name in table order; the LinkedHashSet drops duplicates, and the
     * caller gets a fresh mutable set.
     */
    static Set<String> knownLiterals() {
        Set<String> literals = new LinkedHashSet<>();
        for (Target t : TARGETS) literals.addAll(Arrays.asList(t.candidates));
        return literals;
    }

    /**
     * Calls name() for every target, which may run a full resolution per key. Unresolved keys show
     * "?", for example "clock_view=... clock_indicator=?".
     */
    static String describeMissing(ClassLoader loader) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Target t : TARGETS) {
                String resolved = name(loader, t.key);
                sb.append(t.key).append('=').append(resolved.isEmpty() ? "?" : resolved).append(' ');
            }
            return sb.toString().trim();
        } catch (Throwable t) {
            return "targets unavailable";
        }
    }

    static String superDescriptor(String key) {
        Target t = find(key);
        return t == null ? "" : t.superDescriptor;
    }

    /**
     * Returns copies so callers cannot alter the table's arrays.
     */
    static String[] anchors(String key, boolean fields) {
        Target t = find(key);
        if (t == null) return new String[0];
        return fields ? t.fields.clone() : t.methods.clone();
    }

    static String packageOf(String key) {
        Target t = find(key);
        return t == null ? "" : t.pkg;
    }

    static String[] strings(String key) {
        Target t = find(key);
        return t == null ? new String[0] : t.strings.clone();
    }

    /**
     * False for unknown keys, otherwise the same structural test used during resolution.
     */
    static boolean accepts(String key, Class<?> candidate) {
        Target t = find(key);
        return t != null && t.accepts(candidate);
    }

    /**
     * Names for reaching the three container areas on the holder class. An empty accessor means
     * the holder does not declare that getter.
     */
    static final class Containers {
        final Class<?> holder;
        final String leftAccessor;
        final String rightAccessor;
        final String centerAccessor;
        final String leftField;
        final String rightField;
        final String centerField;
        final boolean fieldsOnHolder;

        Containers(Class<?> holder, String leftAccessor, String rightAccessor,
                    String centerAccessor, String leftField, String rightField,
                    String centerField, boolean fieldsOnHolder) {
            this.holder = holder;
            this.leftAccessor = leftAccessor;
            this.rightAccessor = rightAccessor;
            this.centerAccessor = centerAccessor;
            this.leftField = leftField;
            this.rightField = rightField;
            this.centerField = centerField;
            this.fieldsOnHolder = fieldsOnHolder;
        }

        /**
         * "left" and "start" map to left, "right" and "end" map to right, and any other value,
         * null included, maps to center.
         */
        String accessor(String area) {
            if ("left".equals(area) || "start".equals(area)) return leftAccessor;
            if ("right".equals(area) || "end".equals(area)) return rightAccessor;
            return centerAccessor;
        }

        String field(String area) {
            if ("left".equals(area) || "start".equals(area)) return leftField;
            if ("right".equals(area) || "end".equals(area)) return rightField;
            return centerField;
        }

        @Override public String toString() {
            return "holder=" + (holder == null ? "?" : holder.getName())
                    + " accessors=" + leftAccessor + "/" + rightAccessor + "/" + centerAccessor
                    + " fields=" + leftField + "/" + rightField + "/" + centerField
                    + " fieldsOnHolder=" + fieldsOnHolder;
        }
    }

    // Structural description of a SystemUI class to locate across builds.
    private static final class Target {
        final String key;
        final Class<?> base;
        final String superDescriptor;
        final String[] methods;
        final String[] fields;
        final String[] strings;
        final String[] candidates;
        final String pkg;
        final String nameHint;

        /**
         * Null arrays and strings become empty so the matching loops never see null;
         * superDescriptor is stored as given.
         */
        Target(String key, Class<?> base, String superDescriptor,
               String[] methods, String[] fields, String[] strings,
               String[] candidates, String pkg, String nameHint) {
            this.key = key;
            this.base = base;
            this.superDescriptor = superDescriptor;
            this.methods = methods == null ? new String[0] : methods;
            this.fields = fields == null ? new String[0] : fields;
            this.strings = strings == null ? new String[0] : strings;
            this.candidates = candidates == null ? new String[0] : candidates;
            this.pkg = pkg == null ? "" : pkg;
            this.nameHint = nameHint == null ? "" : nameHint;
        }

        // All anchor methods must be declared; of the anchor fields, one is enough.
        boolean accepts(Class<?> c) {
            try {
                // The base class itself never matches, only strict subtypes of it.
                if (c == null || c == base) return false;
                if (!base.isAssignableFrom(c)) return false;
                String name = c.getName();
                // Class names containing $$ExternalSyntheticLambda are rejected outright, whatever
                // they declare.
                if (name.indexOf("$$ExternalSyntheticLambda") >= 0) return false;
                // A plain text prefix test on the full name. BATTERY_VIEW uses the broad
                // "com.android.systemui" prefix, so any class under it passes this step.
                if (!pkg.isEmpty() && !name.startsWith(pkg)) return false;
                for (String m : methods) {
                    if (!declaresMethod(c, m)) return false;
                }
                // With no anchor fields, as for CLOCK_INDICATOR, the declared methods alone
                // decide.
                if (fields.length > 0) {
                    boolean any = false;
                    for (String f : fields) {
                        if (Compat.fieldOrNull(c, f) != null) { any = true; break; }
                    }
                    return any;
                }
                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        /**
         * Counts declared anchor methods plus present anchor fields. On failure it returns the
         * count reached so far; bestAccepted uses it as a tie-breaker.
         */
        int anchorHits(Class<?> c) {
            int hits = 0;
            try {
                for (String m : methods) if (declaresMethod(c, m)) hits++;
                for (String f : fields) if (Compat.fieldOrNull(c, f) != null) hits++;
                return hits;
            } catch (Throwable t) {
                return hits;
            }
        }
    }
}
