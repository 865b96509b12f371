/*
 * Dispatches each package load reported by the hooking framework to one of three paths: a launcher
 * package, the framework process "android", or the main SystemUI process. Every other package is
 * ignored. Each path turns features into HookSpec entries, and install() gates, runs and records
 * each entry in StatusReport before flush() writes the status file. Every load is also kept in
 * LOADED, keyed by package name, so reinstall() can replay the same paths and
 * snapshotLoads()/restoreLoads() can carry captured loads as plain arrays. The SystemUI path
 * installs once per INSTALLED cycle, evaluating the crash guard before any install and writing
 * capability notes only after all installs.
 */
package com.dravozo.xposed;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.LoadHook;
import com.dravozo.xposed.xp.LoadPackageParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry point. Routes each loaded package (launcher, system server, SystemUI) to its hooks
 * and records in the status file what installed, what was skipped and why.
 */
public class MainHook implements LoadHook {

    /**
     * Only this exact package name reaches the catalogue path in handleLoadPackageInner; launcher
     * packages and "android" are routed before this name is compared.
     */
    private static final String SYSTEMUI = "com.android.systemui";
    static final String VERSION = "0.9.80";
    static final int VERSION_CODE = 180;
    /**
     * Set by the first SystemUI main-process load that gets past the process check; while it is
     * true, later SystemUI loads return without installing. reinstall() clears it so the replay
     * can install again.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    // Captured package loads, so reinstall() can re-run every install with no process restart.
    private static final Map<String, LoadPackageParam> LOADED =
            new ConcurrentHashMap<>();

    // ---- SystemUI class names used for Compat.missingClasses gating ----
    private static final String CLS_PSBCM = "com.android.systemui.statusbar.phone.PhoneStatusBarClockManager";
    /**
     * These class names serve two roles: classes() gates in buildSpecs and presence notes in
     * reportCapabilities/reportFeatures, so renaming one changes both the install decision and the
     * reported support matrix.
     */
    private static final String CLS_PSBVC = "com.android.systemui.statusbar.phone.PhoneStatusBarViewController";
    private static final String CLS_CLOCK_LEGACY = "com.android.systemui.statusbar.policy.Clock";
    private static final String CLS_CLOCK_LEGACY_ALT = "com.android.systemui.statusbar.phone.Clock";
    private static final String CLS_BATTERY = "com.android.systemui.battery.BatteryMeterView";
    private static final String CLS_KEYGUARD_CLOCK = "com.android.keyguard.KeyguardClockSwitch";
    private static final String CLS_KEYGUARD_STATUS = "com.android.keyguard.KeyguardStatusView";

    /**
     * Gates both lockscreen_clock, as one of three alternatives, and clockface, as its only class,
     * and is reported as keyguard.animatable.
     */
    private static final String CLS_KEYGUARD_CLOCK_NEW = "com.android.systemui.shared.clocks.AnimatableClockView";

    private static final String CLS_PSBV = "com.android.systemui.statusbar.phone.PhoneStatusBarView";
    private static final String CLS_QS_GRID_7 = "com.android.systemui.qs.SecTileChunkLayout";
    private static final String CLS_QS_HEADER_CLOCK = "com.android.systemui.statusbar.policy.QSClockHeaderView";
    private static final String CLS_BRIGHTNESS_SLIDER = "com.android.systemui.settings.brightness.ToggleSeekBar";
    private static final String CLS_QS_TILE_7 = "com.android.systemui.qs.tileimpl.SecQSTileBaseView";
    /**
     * Gates qs_tiles_compose, and reportCapabilities also checks whether it declares
     * getColorForState.
     */
    private static final String CLS_QS_TILE_COMPOSE = "com.android.systemui.qs.panels.ui.compose.infinitegrid.TileDefaults";
    /**
     * Gates notif_card and is the class on which setTint, setRadius and setCustomBackground are
     * checked for the capability notes.
     */
    private static final String CLS_NOTIF_BG = "com.android.systemui.statusbar.notification.row.NotificationBackgroundView";
    private static final String CLS_NOTIF_COLLECTION = "com.android.systemui.statusbar.notification.collection.NotifCollection";

    private static final String CLS_RESOURCE_PICKER = "com.android.systemui.samsung.common.resources.ResourcePickerImpl";
    private static final String CLS_QS_ICON_VIEW = "com.android.systemui.qs.tileimpl.QSIconViewImpl";
    private static final String CLS_CLOCK_TOWER = "com.android.systemui.statusbar.policy.QSClockBellTower";
    private static final String CLS_SHADE = "com.android.systemui.shade.NotificationShadeWindowView";
    private static final String CLS_SHADE_OLD = "com.android.systemui.statusbar.phone.NotificationShadeWindowView";
    private static final String CLS_QSPANEL = "com.android.systemui.qs.QSPanel";
    private static final String CLS_MOBILE = "com.android.settingslib.mobile.MobileMappings$Config";
    private static final String CLS_QS_TILE_VIEW = "com.android.systemui.qs.tileimpl.QSTileViewImpl";
    private static final String CLS_QS_TILE_COMMON = "com.android.systemui.qs.tileimpl.SecQSCommonTileView";
    private static final String CLS_ICON_MANAGER = "com.android.systemui.statusbar.phone.ui.IconManager";
    private static final String CLS_ICON_CONTROLLER = "com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl";
    /**
     * Both volume dialog names are used only as fallbacks in featureResolved, after the Targets
     * lookup by tag has failed.
     */
    private static final String CLS_VOLUME_DIALOG = "com.android.systemui.volume.VolumeDialogImpl";
    private static final String CLS_VOLUME_DIALOG_SEC = "com.android.systemui.volume.SecVolumeDialogImpl";

    /**
     * The load is stored in LOADED before dispatch, so even a package whose dispatch returns early
     * or throws stays available to reinstall().
     */
    @Override
    public void handleLoadPackage(LoadPackageParam param) {
        // Isolate every package: a throw inside any feature must never break the host.
        try {
            // A later load with the same package name replaces the earlier entry, so LOADED holds
            // at most one load per package, and it holds every package with a name, not just the
            // routed ones.
            if (param != null && param.packageName != null) LOADED.put(param.packageName, param);
            handleLoadPackageInner(param);
        } catch (Throwable t) {
            // Any Throwable, including Errors, stops here and is only logged; nothing propagates
            // back to the framework's caller.
            XLog.error("main", "load failed (isolated)", t);
        }
    }

    /** Snapshot of captured loads (packageName, processName, classLoader, appInfo). */
    static Object[] snapshotLoads() {
        // Each entry becomes a four-slot array in the fixed order packageName, processName,
        // classLoader, appInfo; restoreLoads() reads the same indices, so the two methods must
        // change together. The result holds only Object arrays and platform types, no
        // LoadPackageParam.
        List<Object[]> out = new ArrayList<>();
        for (LoadPackageParam p : LOADED.values()) {
            out.add(new Object[]{p.packageName, p.processName, p.classLoader, p.appInfo});
        }
        return out.toArray();
    }

    /**
     * Counts distinct captured package names, not load events, because same-named loads overwrite
     * each other.
     */
    static int loadCount() { return LOADED.size(); }

    /** Restore a snapshot taken by snapshotLoads(). */
    static void restoreLoads(Object kept) {
        // Anything other than an Object[], including null, restores nothing and raises no error.
        if (!(kept instanceof Object[])) return;
        for (Object o : (Object[]) kept) {
            if (!(o instanceof Object[])) continue;
            Object[] e = (Object[]) o;
            // A short entry or a slot of the wrong type throws inside this try and drops only that
            // entry; the others still restore. Restored entries are added on top of the current
            // map and overwrite same-named loads; the map is not cleared first.
            try {
                LoadPackageParam p = new LoadPackageParam();
                p.packageName = (String) e[0];
                p.processName = (String) e[1];
                p.classLoader = (ClassLoader) e[2];
                p.appInfo = (ApplicationInfo) e[3];
                // Entries without a package name are dropped, matching the null check in
                // handleLoadPackage.
                if (p.packageName != null) LOADED.put(p.packageName, p);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * Hot reload: re-run every install/setup against the captured loads with no process
     * restart.
     */
    public static void reinstall() {
        // Clearing the flag first lets the SystemUI path pass its compareAndSet again; without
        // this the replay would skip every SystemUI install.
        INSTALLED.set(false);
        // Each captured load is replayed on its own, so one failing package is logged and the loop
        // continues. No hook removal happens here before the installs run again.
        for (LoadPackageParam p : LOADED.values()) {
            try { handleLoadPackageInner(p); }
            catch (Throwable t) { XLog.error("hot-reload", "reinstall failed for " + p.packageName, t); }
        }
    }

    /**
     * Routing order matters: the launcher check runs first, then the exact name "android", and
     * only then the SystemUI name; any other package returns with no effect.
     */
    private static void handleLoadPackageInner(LoadPackageParam param) {
        if (param == null) return;
        String pkg = param.packageName;
        if (LauncherTweaks.isLauncher(pkg)) { handleLauncher(param); return; }
        if ("android".equals(pkg)) { handleSystemServer(param); return; }
        if (!SYSTEMUI.equals(pkg)) return;

        String proc = param.processName;
        // A ':' in the process name marks a secondary process of the package, for example a name
        // like com.android.systemui:sub returns here. A null process name is treated as the main
        // process.
        if (proc != null && proc.indexOf(':') >= 0) return; // install once, in SystemUI's main process

        // First captured load wins the install.
        if (!INSTALLED.compareAndSet(false, true)) return;
        // The load's own class loader is used for every lookup below, so targets resolve against
        // SystemUI's classes rather than this module's.
        ClassLoader loader = param.classLoader;
        // Can be null very early in process start; that case is handled below instead of aborting
        // the install.
        Context app = currentApplication(loader);
        // Wire target lookup to the live application context.
        Targets.attach(app);
        // The device profile goes to the log before any gating, so a failing device can be
        // identified from the log alone.
        XLog.info("[DravoZo 0.9.80] SystemUI (" + proc + ") | " + DeviceProfile.describe());
        if (DeviceProfile.conservative()) {
            // Still run, but make the boundary explicit in the log instead of silent.
            XLog.info("[DravoZo] profile outside Android 8-17 / One UI 1-8.5 — conservative mode (only class-gated hooks run)");
        }

        // Build the per-feature catalogue first so every entry is recorded, including
        // the ones skipped by gating or the crash guard.
        List<HookSpec> specs = buildSpecs(loader, app);

        // Probe runs before the crash guard and before any install; its failure is swallowed so it
        // can never prevent installation.
        try { Probe.run(param.classLoader); } catch (Throwable t) { /* probe must never break hooks */ }
        // These notes form the header lines of the status report that flush() writes later in this
        // method.
        StatusReport.note("module=0.9.80 (180)");
        StatusReport.note("built=2026-12-07T17:40:17Z");
        StatusReport.note("process=" + proc);
        // Evaluate before anything installs.
        CrashGuard.Decision decision = CrashGuard.evaluate();
        // The guard's verdict is noted even when installs are allowed, so the status file always
        // shows it.
        StatusReport.note("crash_guard=" + decision.describe());

        // Resume the crash-loop watchdog before the installs.
        SafetyWatchdog.resume();

        // A denial marks every catalogued feature DISABLED with the guard's reason, writes the
        // status file and returns before any catalogued install or capability report.
        if (!decision.allow) {
            XLog.info("[DravoZo] hooks skipped: " + decision.reason);
            for (HookSpec s : specs) StatusReport.record(s.name, "DISABLED", "crash guard: " + decision.reason);
            flush(app, "load");
            return;
        }

        if (app == null && !Config.hookDisabled("generic")) {
            // Very early in process init: park the generic settings hooks until the real
            // Application exists, once the guard allowed and "generic" is not switched off. The
            // catalogue still captures the null context, so context-using features receive null.
            XLog.once("context", "[DravoZo] no SystemUI context yet — settings tweaks deferred to Application.onCreate");
            deferGenericTweaks(loader);
        }
        // Installs run in catalogue order; each install() call records its own outcome and
        // contains its own failure, so a throwing feature does not stop the ones after it.
        for (HookSpec s : specs) install(s, loader);
        // Capability notes come after the installs, so they never gate anything; they only
        // describe what resolved.
        reportCapabilities(loader, app);
        // Write the status file now.
        flush(app, "load");
    }

    /**
     * The generic settings hooks, parked until the real Application exists.
     */
    private static void deferGenericTweaks(final ClassLoader cl) {
        // Two platform hooks are placed as fallbacks for learning the Application context.
        // Whichever fires applies GenericTweaks with the real context, records the result under
        // "generic" and flushes the status file again with the tag "generic".
        try {
            // This hook has no one-shot flag, so each Application.onCreate call it observes runs
            // GenericTweaks.hook and records again.
            Xp.hookAllMethods(Application.class, "onCreate", new MethodHook(10000) {
                @Override protected void afterHookedMethod(HookParam param) {
                    try {
                        // thisObject is the Application instance here; a receiver that is not a
                        // Context is ignored.
                        if (!(param.thisObject instanceof Context)) return;
                        Context c = (Context) param.thisObject;
                        String skip = GenericTweaks.hook(cl, c);
                        // A null skip reason means the tweaks installed; any other string is
                        // recorded as DISABLED with that string as the reason.
                        StatusReport.record("generic", skip == null ? "INSTALLED" : "DISABLED",
                                skip == null ? "applied on Application.onCreate" : skip);
                        StatusReport.note("cap: feature.generic=" + (skip == null ? "yes" : "no"));
                        flush(c, "generic");
                    } catch (Throwable t) { XLog.error("generic:late", "deferred generic tweaks failed", t); }
                }
            });
            // The instrumentation path receives the Application as its first argument and also
            // attaches Targets to it, which the onCreate path does not do.
            Xp.hookAllMethods(Instrumentation.class, "callApplicationOnCreate", new MethodHook(10000) {
                // done belongs to this hook instance and is set only after a valid Context
                // argument is found, so calls with a missing or non-Context argument do not use up
                // the single pass.
                private boolean done;
                @Override protected void afterHookedMethod(HookParam param) {
                    if (done) return;
                    try {
                        if (param.args.length < 1 || !(param.args[0] instanceof Context)) return;
                        done = true;
                        Context c = (Context) param.args[0];
                        Targets.attach(c);
                        String skip = GenericTweaks.hook(cl, c);
                        StatusReport.record("generic", skip == null ? "INSTALLED" : "DISABLED",
                                skip == null ? "applied on Instrumentation.callApplicationOnCreate" : skip);
                        StatusReport.note("cap: feature.generic=" + (skip == null ? "yes" : "no"));
                        flush(c, "generic");
                    } catch (Throwable t) { XLog.error("generic:late2", "deferred generic tweaks failed", t); }
                }
            });
        } catch (Throwable t) { XLog.error("generic:defer", "could not defer generic tweaks", t); }
    }

    /**
     * A launcher package loaded in this process. Never touches SystemUI state.
     */
    private static void handleLauncher(LoadPackageParam param) {
        // May be null; the stamp step below falls back to its own ActivityThread lookup.
        Context app = currentApplication(param.classLoader);
        XLog.info("[DravoZo] launcher package detected: " + param.packageName);
        // The launcher path checks disabled_hooks itself because it does not go through install();
        // a disabled launcher writes no status record and no flush.
        if (Config.hookDisabled("launcher")) {
            XLog.once("hook:launcher", "[DravoZo] launcher: disabled by disabled_hooks");
            return;
        }
        String skip;
        // An exception from the launcher hook becomes a skip reason string, so it is recorded as
        // SKIPPED with the exception text rather than as FAILED.
        try { skip = LauncherTweaks.hook(param, app); }
        catch (Throwable t) { skip = "install failed: " + t; XLog.error("hook:launcher", "launcher hook failed", t); }
        try { Probe.run(param.classLoader); } catch (Throwable t) { /* diagnostics must never break hooks */ }
        StatusReport.note("module=0.9.80 (180)");
        // Stamp the APK's modification time so the status file shows which build is installed.
        try {
            // Any failure in this block, including a missing context, only leaves out the
            // apk_built note.
            Context stamp = app;
            if (stamp == null) {
                Object cur = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (cur instanceof Context) stamp = (Context) cur;
            }
            File apk = new File(stamp.getPackageCodePath());
            // Locale.US fixes digits and separators whatever the device locale is; the time zone
            // is the device default.
            StatusReport.note("apk_built=" + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(new Date(apk.lastModified())));
        } catch (Throwable t) { /* stamp only */ }
        StatusReport.note("process=" + param.processName);
        // A null skip means installed and is recorded INSTALLED; any other value is recorded
        // SKIPPED with the skip text as the reason.
        StatusReport.record("launcher", skip == null ? "INSTALLED" : "SKIPPED", skip);
        flush(app, "launcher");
    }

    /**
     * The framework process ("android"), where none of the SystemUI targets exist. Every
     * install runs through `install` and lands in the status file. No capability probes —
     * they target com.android.systemui.
     */
    private static void handleSystemServer(LoadPackageParam param) {
        // These specs use only class gates with no samsung() flag, so each installs on any device
        // where one of its listed classes loads.
        final ClassLoader cl = param.classLoader;
        List<HookSpec> specs = new ArrayList<>();

        specs.add(new HookSpec("nice_catch", new HookBody() {
            @Override public String install() { return NiceCatch.hook(cl); }
        }).classes("com.android.server.notification.NotificationManagerService"));

        // No Application context in the framework process.
        specs.add(new HookSpec("foreground", new HookBody() {
            // The two class names that follow are alternatives: the spec passes the gate if either
            // one loads, as with every anyClasses list.
            @Override public String install() { return Foreground.hook(cl, null); }
        }).classes("com.android.server.wm.ActivityTaskManagerService",
                   "com.android.server.am.ActivityTaskManagerService"));

        specs.add(new HookSpec("registar", new HookBody() {
            @Override public String install() { return RegiStar.hook(cl); }
        }).classes("com.android.server.policy.PhoneWindowManager"));

        specs.add(new HookSpec("volume_steps", new HookBody() {
            @Override public String install() { return VolumeSteps.hook(cl); }
        }).classes("com.android.server.audio.AudioService"));

        // No crash guard or INSTALLED flag is consulted here, so each replay of this load through
        // reinstall() runs all four installs again.
        for (HookSpec s : specs) install(s, cl);
        StatusReport.note("process=" + param.processName);
        // No Application context exists in this process, so flush receives null.
        flush(null, "system");
    }

    /**
     * StatusReport.flush returns the written path, or an empty string when no location could be
     * written. The status file is written several times per process, tagged by when: load,
     * generic, launcher or system.
     */
    private static void flush(Context ctx, String when) {
        try {
            String path = StatusReport.flush(ctx, when);
            if (!path.isEmpty()) XLog.info("[DravoZo] status file: " + path);
            else XLog.info("[DravoZo] status file not writable (tried /data/local/tmp and the SystemUI data dir)");
        } catch (Throwable t) { XLog.error("status", "status file failed", t); }
    }

    // ---------------------------------------------------------------- catalogue

    /** The body of a catalogued feature; returns a skip reason or null when installed. */
    private interface HookBody { String install() throws Throwable; }

    /** One catalogued feature: its name, a gate, and the body to run. See `install`. */
    private static final class HookSpec {
        /**
         * name is the key for the disabled_hooks lookup, the log key hook:<name> and the status
         * record.
         */
        final String name;
        final HookBody body;
        /**
         * Alternatives, not requirements: gate() passes when any one of these loads, and an empty
         * array means no class check.
         */
        String[] anyClasses = new String[0];
        boolean samsungOnly;
        /**
         * Zero in any bound means gate() does not check that bound.
         */
        int minSdk, maxSdk, minOneUi, maxOneUi;

        HookSpec(String name, HookBody body) { this.name = name; this.body = body; }
        /**
         * A null varargs array is normalised to empty, so gate() can read its length without a
         * null check.
         */
        HookSpec classes(String... c) { this.anyClasses = c == null ? new String[0] : c; return this; }
        HookSpec samsung() { this.samsungOnly = true; return this; }
        /**
         * Both bounds are inclusive in gate(): min 30 and max 34 admit SDK 30 through 34.
         */
        HookSpec sdk(int min, int max) { this.minSdk = min; this.maxSdk = max; return this; }
        HookSpec oneUi(int min, int max) { this.minOneUi = min; this.maxOneUi = max; return this; }
    }

    /**
     * The full feature catalogue for one loaded SystemUI process, gated and ready to
     * install. Every install runs through `install` below, which keeps a feature's own
     * throw from ever escaping handleLoadPackage.
     */
    private static List<HookSpec> buildSpecs(final ClassLoader cl, final Context ctx) {
        // List order is install order. Entries share cl and ctx through the anonymous HookBody
        // instances, so ctx is whatever context existed when the catalogue was built, possibly
        // null.
        List<HookSpec> specs = new ArrayList<>();

        // samsung() and classes() combine: both the flag and at least one of the four clock
        // classes are needed. The order of the builder calls does not matter, as qs_header_clock
        // shows.
        specs.add(new HookSpec("statusbar_clock", new HookBody() {
            @Override public String install() { return StatusBarClock.hook(cl); }
        }).samsung().classes(CLS_PSBCM, CLS_PSBVC, CLS_CLOCK_LEGACY, CLS_CLOCK_LEGACY_ALT));

        specs.add(new HookSpec("slider_gradient", new HookBody() {
            @Override public String install() { return SliderGradient.hook(cl); }
        }).samsung().classes("android.widget.SeekBar"));

        specs.add(new HookSpec("statusbar_icons", new HookBody() {
            @Override public String install() { return StatusBarIcons.hook(cl, ctx); }
        }).samsung().classes(CLS_PSBVC, CLS_PSBV));

        specs.add(new HookSpec("rro_engine", new HookBody() {
            @Override public String install() { return RroEngine.hook(ctx, cl); }
        }).samsung().classes(CLS_PSBVC, CLS_PSBV));

        specs.add(new HookSpec("lockscreen_clock", new HookBody() {
            @Override public String install() { return LockscreenClock.hook(cl); }
        }).samsung().classes(CLS_KEYGUARD_CLOCK, CLS_KEYGUARD_STATUS, CLS_KEYGUARD_CLOCK_NEW));

        // No samsung() flag: transparency may install on any device where the QS panel class or
        // either shade window class loads.
        specs.add(new HookSpec("transparency", new HookBody() {
            @Override public String install() { return Transparency.hook(cl); }
        }).classes(CLS_QSPANEL, CLS_SHADE, CLS_SHADE_OLD));

        // Gated only on a platform builder class, so it runs only where that class exists in this
        // loader.
        specs.add(new HookSpec("sem_blur", new HookBody() {
            @Override public String install() { return SemBlur.hook(cl); }
        }).classes("android.view.SemBlurInfo$Builder"));

        specs.add(new HookSpec("battery", new HookBody() {
            @Override public String install() { return Battery.hook(cl); }
        }).samsung().classes(CLS_BATTERY));

        specs.add(new HookSpec("battery_style", new HookBody() {
            @Override public String install() { return BatteryStyles.hook(cl); }
        }).samsung().classes(CLS_BATTERY));

        specs.add(new HookSpec("statusbar_logo", new HookBody() {
            @Override public String install() { return StatusbarLogo.hook(cl); }
        }).samsung().classes(CLS_PSBV));

        // Entries with samsung() but no classes() pass the gate on the flag alone; finding their
        // targets is left to the feature's own hook method, whose returned skip reason is
        // recorded.
        specs.add(new HookSpec("qs_grid", new HookBody() {
            @Override public String install() { return QuickSettings.hook(cl, ctx); }
        }).samsung());

        specs.add(new HookSpec("volume_panel", new HookBody() {
            @Override public String install() { return ExpandedVolume.hook(cl, ctx); }
        }).samsung());

        specs.add(new HookSpec("volume_theme", new HookBody() {
            @Override public String install() { return VolumePanel.hook(cl, ctx); }
        }).samsung());

        specs.add(new HookSpec("sb_icon_pack", new HookBody() {
            @Override public String install() { return StatusBarIconPacks.hook(cl); }
        }).samsung());

        specs.add(new HookSpec("sb_icon_tint", new HookBody() {
            @Override public String install() { return StatusBarIconTint.hook(cl); }
        }).samsung());

        specs.add(new HookSpec("shade_tint", new HookBody() {
            @Override public String install() { return ShadeTint.hook(cl); }
        }).samsung());

        specs.add(new HookSpec("qs_theme", new HookBody() {
            @Override public String install() { return QuickPanelTheme.hook(cl, ctx); }
        }).samsung());

        specs.add(new HookSpec("qs_icon_tint", new HookBody() {
            @Override public String install() { return QsIconTint.hook(cl, ctx); }
        }).samsung().classes(CLS_RESOURCE_PICKER, CLS_QS_ICON_VIEW));

        specs.add(new HookSpec("qs_header_clock", new HookBody() {
            @Override public String install() { return QSHeaderClock.hook(cl); }
        }).classes(CLS_QS_HEADER_CLOCK).samsung());

        specs.add(new HookSpec("brightness_slider", new HookBody() {
            @Override public String install() { return BrightnessSlider.hook(cl); }
        }).classes(CLS_BRIGHTNESS_SLIDER).samsung());

        specs.add(new HookSpec("clock_face", new HookBody() {
            @Override public String install() { return ClockFace.hook(cl); }
        }).classes(CLS_CLOCK_TOWER).samsung());

        specs.add(new HookSpec("notif_history", new HookBody() {
            @Override public String install() { return NotifHistory.hook(cl); }
        }).classes(CLS_NOTIF_COLLECTION).samsung());

        specs.add(new HookSpec("notif_card", new HookBody() {
            @Override public String install() { return NotificationAppearance.hook(cl); }
        }).classes(CLS_NOTIF_BG));

        specs.add(new HookSpec("qs_tiles", new HookBody() {
            @Override public String install() { return QsTiles.hook(cl); }
        }).classes(CLS_QS_TILE_VIEW));

        specs.add(new HookSpec("qs_tiles_compose", new HookBody() {
            @Override public String install() { return QsComposeTiles.hook(cl); }
        }).classes(CLS_QS_TILE_COMPOSE).samsung());

        specs.add(new HookSpec("qs_grid_7", new HookBody() {
            @Override public String install() { return QsGridOneUi7.hook(cl); }
        }).classes(CLS_QS_GRID_7).samsung());

        // Compose-QS reconnaissance; ungated.
        specs.add(new HookSpec("compose_probe", new HookBody() {
            // With no gate, this entry always reaches its body unless it is named in
            // disabled_hooks.
            @Override public String install() { return ComposeProbe.hook(cl); }
        }));

        specs.add(new HookSpec("qs_tiles_7", new HookBody() {
            @Override public String install() { return QsTilesOneUi7.hook(cl); }
        }).classes(CLS_QS_TILE_7).samsung());

        specs.add(new HookSpec("icon_blacklist", new HookBody() {
            @Override public String install() { return StatusbarIconBlacklist.hook(cl, ctx); }
        }).samsung());

        specs.add(new HookSpec("network_4g", new HookBody() {
            @Override public String install() { return NetworkTweaks.hook(cl); }
        }).classes(CLS_MOBILE));

        // Generic settings tweaks; ungated.
        specs.add(new HookSpec("generic", new HookBody() {
            // Runs with the catalogue's ctx, which is null when the context was deferred; the
            // deferred hooks record "generic" again once a real context appears.
            @Override public String install() { return GenericTweaks.hook(cl, ctx); }
        }));

        specs.add(new HookSpec("clockface", new HookBody() {
            @Override public String install() { return AnalogueClock.hook(cl); }
        }).classes(CLS_KEYGUARD_CLOCK_NEW));

        // Gesture fixes: each fails soft, leaving stock gesture handling in place.
        specs.add(new HookSpec("edgeguard", new HookBody() {
            // The three navigation bar names cover different package layouts of the same view.
            // navstar below uses the identical list, so the two features gate together.
            @Override public String install() { return EdgeGuard.hook(cl); }
        }).classes("com.android.systemui.navigationbar.NavigationBarView",
                   "com.android.systemui.navigationbar.views.NavigationBarView",
                   "com.android.systemui.navigationbar.NavigationBar"));

        specs.add(new HookSpec("quickpull", new HookBody() {
            @Override public String install() { return QuickPull.hook(cl); }
        }).classes(CLS_PSBV, CLS_PSBVC, "com.android.systemui.statusbar.phone.StatusBarWindowView"));

        specs.add(new HookSpec("navstar", new HookBody() {
            @Override public String install() { return NavStar.hook(cl); }
        }).classes("com.android.systemui.navigationbar.NavigationBarView",
                   "com.android.systemui.navigationbar.views.NavigationBarView",
                   "com.android.systemui.navigationbar.NavigationBar"));

        // Registers a live-config listener that logs once when settings are applied without restart.
        specs.add(new HookSpec("live_settings", new HookBody() {
            // The body only registers a listener and returns null, so it is recorded INSTALLED
            // whenever it is not disabled. The listener logs under the live:applied key.
            @Override public String install() {
                Live.onConfig("startup", new Runnable() { @Override public void run() { XLog.once("live:applied", "[DravoZo] settings applied live (no restart)"); } });
                return null;
            }
        }));

        return specs;
    }

    /**
     * Report which SystemUI variants this process loaded and whether the hooks' targets
     * resolved, so the log is a verified support matrix. Purely diagnostic — never throws.
     */
    private static void reportCapabilities(ClassLoader cl, Context ctx) {
        // Class-only checks note yes or no. A throw during lookup notes error instead, which tells
        // a broken lookup apart from an absent class.
        cap(cl, "clock.oneui7",      CLS_PSBCM);
        cap(cl, "clock.oneui85",     CLS_PSBVC);
        cap(cl, "clock.legacy",      CLS_CLOCK_LEGACY);
        cap(cl, "keyguard.animatable", CLS_KEYGUARD_CLOCK_NEW);
        cap(cl, "qs.picker",         CLS_RESOURCE_PICKER);
        cap(cl, "qs.tileview",       CLS_QS_TILE_VIEW);
        // The four-argument cap checks that the method is declared on the class and notes one
        // label per method.
        cap(cl, "qs.tileview.bg",    CLS_QS_TILE_VIEW, "getBackgroundColorForState");
        cap(cl, "qs.tileview.label", CLS_QS_TILE_VIEW, "getLabelColorForState");
        cap(cl, "qs.tilecompose",    CLS_QS_TILE_COMPOSE);
        cap(cl, "qs.tilecompose.colors", CLS_QS_TILE_COMPOSE, "getColorForState");
        cap(cl, "qs.headerclock",    CLS_QS_HEADER_CLOCK);
        cap(cl, "brightness.slider", CLS_BRIGHTNESS_SLIDER);
        cap(cl, "notif.background",  CLS_NOTIF_BG);
        cap(cl, "notif.setTint",         CLS_NOTIF_BG, "setTint");
        cap(cl, "notif.setRadius",       CLS_NOTIF_BG, "setRadius");
        cap(cl, "notif.setCustomBackground", CLS_NOTIF_BG, "setCustomBackground");
        reportFeatures(cl, ctx);
    }

    /**
     * The support matrix: each top-level feature and whether what it needs resolves on
     * this device. Diagnostic only.
     */
    private static void reportFeatures(ClassLoader cl, Context ctx) {
        // Each feature is present when any one of its classes resolves. Unlike cap, a lookup that
        // throws is reported as no.
        feature(cl, "clock", CLS_PSBCM, CLS_PSBVC, CLS_CLOCK_LEGACY, CLS_CLOCK_LEGACY_ALT);
        feature(cl, "clock_face", CLS_CLOCK_TOWER);
        feature(cl, "battery", CLS_BATTERY);
        feature(cl, "lockscreen_clock", CLS_KEYGUARD_CLOCK, CLS_KEYGUARD_STATUS, CLS_KEYGUARD_CLOCK_NEW);
        feature(cl, "qs_tiles", CLS_QS_TILE_VIEW, CLS_QS_TILE_7, CLS_QS_TILE_COMMON);
        feature(cl, "qs_grid", CLS_QSPANEL);
        feature(cl, "qs_header_clock", CLS_QS_HEADER_CLOCK);
        feature(cl, "brightness", CLS_BRIGHTNESS_SLIDER);
        feature(cl, "shade", CLS_SHADE, CLS_SHADE_OLD);
        feature(cl, "notif_history", CLS_NOTIF_COLLECTION);
        featureMethod(cl, "notif_card_color", CLS_NOTIF_BG, "setTint");
        featureMethod(cl, "notif_card_radius", CLS_NOTIF_BG, "setRadius");
        // The volume panel is resolved through Targets first, then by bare class names.
        featureResolved(cl, "volume_panel", "volume_dialog", CLS_VOLUME_DIALOG, CLS_VOLUME_DIALOG_SEC);
        feature(cl, "network_4g", CLS_MOBILE);
        feature(cl, "statusbar_icons", CLS_ICON_CONTROLLER, CLS_ICON_MANAGER);
        feature(cl, "statusbar_logo", CLS_PSBV, CLS_PSBVC);
        // Resources is always reported as no by this code.
        StatusReport.note("cap: feature.resources=no");
        // Generic is judged from the catalogue context alone; a later deferred install writes its
        // own cap note when it runs.
        StatusReport.note("cap: feature.generic=" + (ctx != null ? "yes" : "no"));
    }

    /** A feature is present if its defining method exists on the given class. */
    private static void featureMethod(ClassLoader cl, String name, String clazz, String method) {
        // Both the class and a declared method with that name are required. For example,
        // NotificationBackgroundView present without setRadius gives notif_card_radius=no.
        boolean present = false;
        try {
            Class<?> c = Compat.findClass(cl, clazz);
            present = c != null && Compat.declares(c, method);
        } catch (Throwable ignored) { }
        StatusReport.note("cap: feature." + name + "=" + (present ? "yes" : "no"));
    }

    /**
     * A feature present if Targets resolves `resolveTag` on this device, else if any bare
     * class name still loads.
     */
    private static void featureResolved(ClassLoader cl, String name, String resolveTag, String... classes) {
        // The Targets lookup by tag comes first. Bare names are tried only when it returns null or
        // throws, stopping at the first one that loads.
        boolean present = false;
        try {
            if (Targets.resolve(cl, resolveTag) != null) present = true;
        } catch (Throwable ignored) { }
        if (!present) {
            for (String c : classes) {
                try { if (Compat.findClass(cl, c) != null) { present = true; break; } }
                catch (Throwable ignored) { }
            }
        }
        StatusReport.note("cap: feature." + name + "=" + (present ? "yes" : "no"));
    }

    /** A feature is present if any of its dependency classes resolve. */
    private static void feature(ClassLoader cl, String name, String... classes) {
        // A throw on one name is treated like a missing class, and the loop moves on to the next
        // alternative.
        boolean present = false;
        for (String c : classes) {
            try {
                if (Compat.findClass(cl, c) != null) { present = true; break; }
            } catch (Throwable ignored) { }
        }
        StatusReport.note("cap: feature." + name + "=" + (present ? "yes" : "no"));
    }

    private static void cap(ClassLoader cl, String label, String clazz) {
        try { StatusReport.note("cap: " + label + "=" + ((Compat.findClass(cl, clazz) != null) ? "yes" : "no")); }
        catch (Throwable t) { StatusReport.note("cap: " + label + "=error"); }
    }

    /** Capability for a specific method declared on a class. */
    private static void cap(ClassLoader cl, String label, String clazz, String method) {
        try {
            Class<?> c = Compat.findClass(cl, clazz);
            StatusReport.note("cap: " + label + "=" + (((c != null) && Compat.declares(c, method)) ? "yes" : "no"));
        } catch (Throwable t) { StatusReport.note("cap: " + label + "=error"); }
    }

    /**
     * Checks run in this order: disabled_hooks, then gate(), then the body. Each path ends in
     * exactly one StatusReport record for the spec's name: DISABLED, SKIPPED, INSTALLED or FAILED.
     */
    private static void install(HookSpec spec, ClassLoader cl) {
        String key = "hook:" + spec.name;
        // A feature switched off in disabled_hooks never runs.
        if (Config.hookDisabled(spec.name)) {
            StatusReport.record(spec.name, "DISABLED", "disabled_hooks");
            XLog.once(key, "[DravoZo] " + spec.name + ": disabled by disabled_hooks");
            return;
        }
        // Gate first — the catalogue can reference a class this build lacks and that must
        // be a logged skip, never a crash.
        String why = gate(spec, cl);
        if (why != null) {
            StatusReport.record(spec.name, "SKIPPED", why);
            XLog.once(key, "[DravoZo] " + spec.name + ": skipped — " + why);
            return;
        }
        try {
            // A body signals a soft skip by returning a reason string and a hard failure by
            // throwing. Both are recorded, but only the throw is logged as an error with its
            // stack.
            String skip = spec.body.install();
            if (skip == null) { StatusReport.record(spec.name, "INSTALLED", ""); XLog.once(key, "[DravoZo] " + spec.name + ": installed"); }
            else { StatusReport.record(spec.name, "SKIPPED", skip); XLog.once(key, "[DravoZo] " + spec.name + ": skipped — " + skip); }
        } catch (Throwable t) {
            // A failing feature is recorded; the rest keep running.
            StatusReport.record(spec.name, "FAILED", String.valueOf(t));
            XLog.error(key, spec.name + " install failed", t);
        }
    }

    /**
     * Returns a skip reason, or null when the spec may install. Checks the Samsung flag,
     * the SDK band, the One UI band and the required classes.
     */
    private static String gate(HookSpec spec, ClassLoader cl) {
        // The first failing check supplies the reason. Lower SDK and ONE_UI bounds are skipped
        // when the device value is zero or less; for example, minSdk 30 with DeviceProfile.SDK 29
        // returns the needs-SDK reason, while SDK 0 passes.
        try {
            // The flag check runs first, so a device without the flag reports that reason even
            // when classes are also missing.
            if (spec.samsungOnly && !DeviceProfile.SAMSUNG) return "non-Samsung device";
            if (spec.minSdk > 0 && DeviceProfile.SDK > 0 && DeviceProfile.SDK < spec.minSdk)
                return "needs Android SDK >= " + spec.minSdk + " (device sdk " + DeviceProfile.SDK + ")";
            // The upper SDK check has no device-value guard; an unknown SDK of 0 still passes
            // because 0 is never above a positive max.
            if (spec.maxSdk > 0 && DeviceProfile.SDK > spec.maxSdk)
                return "Android " + DeviceProfile.RELEASE + " (sdk " + DeviceProfile.SDK + ") newer than supported (<= " + spec.maxSdk + ")";
            if (spec.minOneUi > 0 && DeviceProfile.ONE_UI > 0 && DeviceProfile.ONE_UI < spec.minOneUi)
                return "needs One UI >= " + DeviceProfile.label(spec.minOneUi) + " (device " + DeviceProfile.ONE_UI_LABEL + ")";
            if (spec.maxOneUi > 0 && DeviceProfile.ONE_UI > 0 && DeviceProfile.ONE_UI > spec.maxOneUi)
                return "One UI " + DeviceProfile.ONE_UI_LABEL + " newer than supported (<= " + DeviceProfile.label(spec.maxOneUi) + ")";
            // firstClass yields null only when none of the names loads; the reason text comes from
            // Compat.missingClasses over the same list.
            if (spec.anyClasses.length > 0 && Compat.firstClass(cl, spec.anyClasses) == null)
                return Compat.missingClasses(spec.anyClasses);
            return null;
        } catch (Throwable t) {
            // A gate that itself throws must not silently drop the feature.
            XLog.error("gate:" + spec.name, "gate check failed (fail open)", t);
            // Returning null on a throw means the body runs anyway; install() still catches any
            // failure from it.
            return null;
        }
    }

    /**
     * Calls ActivityThread.currentApplication by reflection through the given loader. It returns
     * null when the result is not a Context or when the call throws, after logging under the
     * context key.
     */
    private static Context currentApplication(ClassLoader cl) {
        try {
            Object app = Helpers.callStaticMethod(Helpers.findClass("android.app.ActivityThread", cl), "currentApplication");
            return app instanceof Context ? (Context) app : null;
        } catch (Throwable t) {
            XLog.error("context", "currentApplication failed", t);
            return null;
        }
    }
}
