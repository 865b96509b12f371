/*
 * Hides status-bar icons named in the comma-separated config key statusbar_hide_icons, choosing
 * among several hook points at install time. slotFor maps each config token to a slot name, and
 * the paths reread the config live instead of keeping the install-time set. The usual path hooks
 * IconManager.addHolder to hide each new icon view, then attaches a pre-draw listener that keeps
 * it hidden or shows it again. With display target both, the icon controller's mIconHideList is
 * edited instead, and liveSwitch reconciles controllers and hidden views on config changes. When
 * neither attaches, views are looked up by resource id under the status-bar root.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Hides One UI status-bar icons by request. */
public final class StatusBarIcons {
    private static final String CLS_ICON_CONTROLLER =
            "com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl";
    private static final String CLS_ICON_MANAGER =
            "com.android.systemui.statusbar.phone.ui.IconManager";
    private static final String CLS_PSBV =
            "com.android.systemui.statusbar.phone.PhoneStatusBarView";
    private static final String CLS_PSBVC =
            "com.android.systemui.statusbar.phone.PhoneStatusBarViewController";

    private static final String TAG = "icons";

    /**
     * Hides each icon view created through {@code IconManager.addHolder} whose slot
     * is in {@code slots} (null: currently configured as hidden), and keeps it hidden.
     * Returns whether the hook attached.
     */
    public static boolean hookIconManager(final ClassLoader cl, final Set<String> slots, final String tag) {
        Class<?> iconManagerCls = Compat.findClass(cl, CLS_ICON_MANAGER);
        if (iconManagerCls == null) return false;
        // Runs after addHolder, so the view it created is available as the result.
        return Compat.attached(Xp.hookAllMethods(iconManagerCls, "addHolder", new MethodHook(10000) {
            @Override
            protected void afterHookedMethod(HookParam p) {
                try {
                    // second argument is the slot name
                    if (p.args.length < 2 || !(p.args[1] instanceof String)) return;
                    String slot = (String) p.args[1];
                    // Without a slots argument the slot is checked against liveSlots, so the hide
                    // follows the config as it is when each icon is added.
                    if (slot == null || !(slots == null ? liveSlots() : slots).contains(slot)) return;
                    Object view = p.getResult();
                    if (view instanceof View) {
                        View v = (View) view;
                        // Views for which Config.targetMatches is false are left as they are.
                        if (!Config.targetMatches(v)) return;
                        v.setVisibility(View.GONE);
                        // Setting both visibility and alpha keeps the icon invisible if only one
                        // of them is later reset.
                        v.setAlpha(0f);
                        // keepHidden adds the per-frame listener that reasserts or reverts this
                        // state as the config changes.
                        keepHidden(v, slot, slots);
                        XLog.once(tag + ":icm:" + slot, "[DravoZo] hid icon (manager) "
                                + slot + " -> " + v.getClass().getSimpleName());
                    }
                } catch (Throwable t) {
                    XLog.error(tag + ":icm", "icon manager hide err", t);
                }
            }
        }));
    }

    /**
     * Registers (once per view) a pre-draw listener that re-reads the live config
     * (or checks {@code slots} when given) before every frame: hides the view while its
     * slot is hidden, shows it again once otherwise. Always returns {@code true} so the frame is drawn.
     */
    private static void keepHidden(final View v, final String slot, final Set<String> slots) {
        if (v == null) return;
        synchronized (HIDDEN) {
            // put returns the previous slot when the view is already tracked; the stored slot is
            // then replaced, but the existing listener keeps the slot it was created with.
            if (HIDDEN.put(v, slot) != null) return; // predraw registered once per view
        }
        try {
            final ViewTreeObserver.OnPreDrawListener pre = new ViewTreeObserver.OnPreDrawListener() {
                /** Whether the view is hidden by this listener, so it is shown again only once. */
                private boolean hid = true;
                @Override public boolean onPreDraw() {
                    try {
                        // Rereading liveSlots every frame lets an unticked slot show its icon
                        // again on the next draw without any other hook.
                        boolean shouldHide = slot != null && (slots == null ? liveSlots() : slots).contains(slot);
                        if (shouldHide) {
                            // Each setter is called only when the state differs, so a steady frame
                            // changes nothing.
                            if (v.getVisibility() != View.GONE) v.setVisibility(View.GONE);
                            if (v.getAlpha() != 0f) v.setAlpha(0f);
                            hid = true;
                        } else if (hid) {
                            // Shown once; after that SystemUI's own hiding and fading stay.
                            hid = false;
                            if (v.getVisibility() != View.VISIBLE) v.setVisibility(View.VISIBLE);
                            if (v.getAlpha() != 1f) v.setAlpha(1f);
                        }
                    } catch (Throwable ignored) { }
                    return true; // never veto the frame
                }
            };
            v.getViewTreeObserver().addOnPreDrawListener(pre);
            // The window's observer holds the listener only while the view is attached, so a
            // discarded view is not kept reachable and its entry can leave HIDDEN.
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View w) {
                    w.getViewTreeObserver().removeOnPreDrawListener(pre); // merged when added unattached
                    w.getViewTreeObserver().addOnPreDrawListener(pre);
                }
                @Override public void onViewDetachedFromWindow(View w) {
                    w.getViewTreeObserver().removeOnPreDrawListener(pre);
                }
            });
        } catch (Throwable ignored) { }
    }

    /**
     * Views hidden with their slot, tracked so the live change can re-show the
     * ones whose slot was unticked without waiting for the view to rebind.
     */
    private static final WeakHashMap<View, String> HIDDEN = new WeakHashMap<View, String>();

    /** StatusBarIconController instances seen, with the slots added to each, tracked for live changes. */
    private static final Map<Object, Set<String>> CONTROLLERS =
            new WeakHashMap<Object, Set<String>>();

    /** Maps a config token to a status-bar slot id. */
    private static String slotFor(String id) {
        if (id == null) return null;
        // Example: " DND " trims and lowercases to dnd and maps to zen; an unmapped token such as
        // battery is returned as is; a blank token gives null.
        String s = id.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;
        if ("alarm".equals(s)) return "alarm_clock";
        if ("dnd".equals(s)) return "zen";
        if ("wificalling".equals(s) || "wifi_calling".equals(s)) return "wifi_calling";
        if ("devicecare".equals(s) || "device_care".equals(s)) return "device_care";
        if ("samsungmodes".equals(s)) return "modes";
        if ("mobile".equals(s) || "cellular".equals(s)) return "mobile";
        return s;
    }

    /** The slot ids to hide right now, from the live config. */
    static Set<String> liveSlots() {
        // The LinkedHashSet keeps config order and drops duplicates, e.g. wificalling and
        // wifi_calling both yield one wifi_calling.
        Set<String> out = new LinkedHashSet<String>();
        for (String id : liveIds()) {
            String slot = slotFor(id);
            if (slot != null && !slot.isEmpty()) out.add(slot);
        }
        return out;
    }

    /** Status-bar icon ids to hide from the live config value. */
    private static String[] liveIds() {
        String raw = Config.get("statusbar_hide_icons", "");
        // Tokens are split on commas without trimming, e.g. "alarm, dnd" gives "alarm" and " dnd",
        // so slotFor and hideIcons trim each one.
        return (raw == null || raw.trim().isEmpty()) ? new String[0] : raw.split(",");
    }

    /**
     * Applies the current slot set after a config change: re-shows views whose
     * slot was unticked, removes unticked slots from each known controller's hide
     * list, re-applies the current slots and refreshes the icon groups.
     */
    private static void liveSwitch() {
        // Called from the config-change callback, which is registered only on the controller path
        // in hook.
        Set<String> live = liveSlots();

        // 1. Re-show views of slots no longer in the managed set.
        List<View> views;
        synchronized (HIDDEN) {
            // Keys are copied under the lock so the loop can touch views without holding it; each
            // slot is then reread under the lock because the weak map may have changed meanwhile.
            views = new ArrayList<View>(HIDDEN.keySet());
        }
        for (int i = 0; i < views.size(); i++) {
            try {
                View v;
                String slot;
                synchronized (HIDDEN) {
                    slot = HIDDEN.get(views.get(i));
                }
                v = views.get(i);
                // A view whose slot is still hidden is skipped; a null slot means the entry is
                // gone, and that view is shown.
                if (v == null || (slot != null && live.contains(slot))) continue;
                v.setVisibility(View.VISIBLE);
                v.setAlpha(1f);
                // requestLayout makes the parent measure the view again now that it is no longer
                // GONE.
                v.requestLayout();
                XLog.once("icons:show", "[DravoZo] restored icon " + slot);
            } catch (Throwable ignored) { }
        }

        // 2. Reconcile every known controller.
        List<Object> ctrls;
        synchronized (CONTROLLERS) {
            ctrls = new ArrayList<Object>(CONTROLLERS.keySet());
        }
        for (int i = 0; i < ctrls.size(); i++) {
            try {
                Set<String> managed;
                synchronized (CONTROLLERS) {
                    managed = CONTROLLERS.get(ctrls.get(i));
                }
                if (managed == null) continue;
                // drop holds slots this module added to the controller earlier that the config no
                // longer lists; only these are taken out of mIconHideList.
                Set<String> drop = new LinkedHashSet<String>(managed);
                drop.removeAll(live);
                if (!drop.isEmpty()) {
                    try { // best-effort
                        Object list = Helpers.getObjectField(ctrls.get(i), "mIconHideList");
                        if (list instanceof Collection) {
                            ((Collection<?>) list).removeAll(drop);
                            XLog.once("icons:restore", "[DravoZo] restored icons " + drop);
                        }
                    } catch (Throwable ignored) { }
                    // managed is trimmed even when the hide list could not be edited, so later
                    // switches do not try those slots again.
                    managed.removeAll(drop);
                }
                // applyController adds the current slots but refreshes only when something was
                // added, so the refresh below also covers pure removals.
                applyController(ctrls.get(i), live);
            } catch (Throwable t) {
                XLog.once("icons:live", "live icon switch failed: " + t);
                // A failing controller skips its refresh, and the remaining controllers are still
                // processed.
                continue;
            }
            try {
                Helpers.callMethod(ctrls.get(i), "refreshIconGroups");
            } catch (Throwable ignored) { /* best-effort */ }
        }
    }

    /**
     * Records {@code slots} for the controller and adds them to its
     * {@code mIconHideList}; refreshes the icon groups when anything was added.
     */
    @SuppressWarnings("unchecked")
    private static void applyController(Object controller, Set<String> slots) {
        if (controller == null) return;
        synchronized (CONTROLLERS) {
            Set<String> managed = CONTROLLERS.get(controller);
            if (managed == null) {
                managed = new LinkedHashSet<String>();
                CONTROLLERS.put(controller, managed);
            }
            // Slots are recorded before the hide list is read, so liveSwitch treats them as
            // managed even when the list is missing.
            managed.addAll(slots);
        }
        boolean changed = false;
        try {
            Object list = Helpers.getObjectField(controller, "mIconHideList");
            // A missing field, or one that is not a Collection, leaves the controller unchanged.
            if (!(list instanceof Collection)) return;
            Collection<Object> icons = (Collection<Object>) list;
            for (String slot : slots) {
                // add reports whether the collection changed, so only newly added slots are logged
                // and set changed.
                if (icons.add(slot)) {
                    XLog.once("icons:slot:" + slot, "[DravoZo] hid icon " + slot);
                    changed = true;
                }
            }
            if (!changed) return;        // nothing to re-sync
        } catch (Throwable t) {
            XLog.error("icons:apply", "controller hide list unavailable", t);
            return;
        }
        // Rebuild the icon groups so the updated hide list takes effect.
        try { Helpers.callMethod(controller, "refreshIconGroups"); } catch (Throwable ignored) { }
    }

    /**
     * Installs the status-bar icon hide. Unless the display target is "both", the
     * IconManager hook alone is used when it attaches. Otherwise the icon
     * controller is hooked (construction and tuning changes) together with the
     * IconManager, and re-applied on config changes. Fallbacks hide views on
     * PhoneStatusBarViewController attach or PhoneStatusBarView inflation.
     * Returns null when one of these installed, else a diagnostic.
     */
    public static String hook(ClassLoader cl, final Context ctx) {
        // slots is the set at install time, used only in the log; every hook rereads the config.
        final Set<String> slots = liveSlots();

        boolean perScreen = "both".equals(Config.displayTarget());
        // Any target other than both tries the IconManager hook first and stops there when it
        // attaches.
        if (!perScreen && hookIconManager(cl, null, TAG)) {
            XLog.once("icons", "[DravoZo] status-bar icon hide installed (per-screen): "
                    + Compat.join(slots.toArray(new String[0]), ","));
            return null;
        }

        Class<?> controllerCls = Compat.findClass(cl, CLS_ICON_CONTROLLER);
        // Controller hooks are used only with target both; otherwise a failed IconManager hook
        // falls straight through to the view fallbacks.
        if (perScreen && controllerCls != null) {
            // The constructor hook covers controllers created after install, and the
            // onTuningChanged hook re-adds the live slots after each tuning change.
            boolean any = Compat.attached(Xp.hookAllConstructors(controllerCls,
                    new MethodHook(10000) {
                        @Override
                        protected void afterHookedMethod(HookParam p) {
                            try {
                                applyController(p.thisObject, liveSlots());
                            } catch (Throwable t) {
                                XLog.error("icons:controller", "controller hide err", t);
                            }
                        }
                    }));
        // Re-apply the hide list whenever the tuner reports a change.
        any |= Compat.attached(Xp.hookAllMethods(controllerCls, "onTuningChanged",
                new MethodHook(10000) { @Override protected void afterHookedMethod(HookParam p) {
                    try { applyController(p.thisObject, liveSlots()); }
                    catch (Throwable t) { XLog.error("icons:tuning", "controller hide err", t); }
                } }));
            if (any) {
                // The IconManager hook is also installed here; its result is ignored because the
                // controller hooks already count as installed.
                hookIconManager(cl, null, TAG);
                // Config changes re-apply the slot set live.
                Live.onConfig(TAG, new Runnable() {
                    @Override public void run() { liveSwitch(); }
                });
                XLog.once("icons", "[DravoZo] status-bar icon hide installed (controller, live)");
                return null;
            }
        }

        // Fallback: hide at the view level.
        Class<?> vcCls = Compat.findClass(cl, CLS_PSBVC);
        // First fallback: once the controller has attached its view, mView is the status-bar root
        // searched by hideIcons.
        if (vcCls != null && Compat.attached(Xp.hookAllMethods(vcCls, "onViewAttached",
                new MethodHook(10000) {
                    @Override
                    protected void afterHookedMethod(HookParam p) {
                        try {
                            Object view = Helpers.getObjectField(p.thisObject, "mView");
                            if (view instanceof View) hideIcons((View) view, liveIds());
                        } catch (Throwable t) {
                            XLog.error(TAG + ":view", "icon hook error", t);
                        }
                    }
                }))) {
            XLog.once("icons:view", "[DravoZo] status-bar icon hide installed (PhoneStatusBarViewController)");
            return null;
        }
        Class<?> svCls = Compat.findClass(cl, CLS_PSBV);
        // Second fallback, used when the controller class is missing or its hook did not attach:
        // the status-bar view searches itself once inflated.
        if (svCls != null && Compat.attached(Xp.hookAllMethods(svCls, "onFinishInflate",
                new MethodHook(10000) {
                    @Override
                    protected void afterHookedMethod(HookParam p) {
                        try {
                            if (p.thisObject instanceof View) hideIcons((View) p.thisObject, liveIds());
                        } catch (Throwable t) {
                            XLog.error(TAG + ":legacy", "legacy icon hook error", t);
                        }
                    }
                }))) {
            XLog.once("icons:legacy", "[DravoZo] status-bar icon hide installed (PhoneStatusBarView)");
            return null;
        }
        return "class not found: " + CLS_ICON_CONTROLLER + " / " + CLS_PSBVC;
    }

    private StatusBarIcons() {}

    /**
     * Tokens are used as view id names as typed, not through slotFor; this method only hides views
     * and never restores them.
     */
    private static void hideIcons(View root, String[] ids) {
        if (root == null) return;
        Context ctx = root.getContext();
        if (ctx == null) return;
        Resources res = ctx.getResources();
        if (res == null) return;
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            if (id == null) continue;
            id = id.trim();
            if (id.isEmpty()) continue;
            try {
                // The id is looked up in the context's package first and then in
                // com.android.systemui; 0 means no such resource, and that token is skipped.
                int vid = res.getIdentifier(id, "id", ctx.getPackageName());
                if (vid == 0) vid = res.getIdentifier(id, "id", "com.android.systemui");
                if (vid == 0) continue;
                View v = root.findViewById(vid);
                if (v != null) {
                    if (!Config.targetMatches(root)) continue; // respect display target
                    if (v.getVisibility() != View.GONE) {
                        v.setVisibility(View.GONE);
                        XLog.once("icons:" + id, "[DravoZo] hid icon " + id);
                    }
                }
            } catch (Throwable t) {
                // A failure for one id is logged under its own tag, and the next id is still
                // tried.
                XLog.error(TAG + ":" + id, "hide icon failed", t);
            }
        }
    }
}
