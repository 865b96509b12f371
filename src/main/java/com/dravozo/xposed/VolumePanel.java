/*
 * Recolours the SystemUI volume dialog from config: it puts a translucent tint on the popup card,
 * tints the first background found in the dialog's view tree, and sets a colour filter on every
 * icon. hook resolves the dialog class and hooks its constructors, which record and paint each
 * instance. It also hooks showH, show or onAttachedToWindow where the class declares them, to
 * paint again on display. apply re-reads the colours on every call, finds the dialog's root view
 * by type or by probing fields, and paints from there. DIALOGS weakly tracks constructed dialogs
 * so a config push can repaint them through repaint.
 */
package com.dravozo.xposed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tints the SystemUI volume dialog via the {@code volume_panel_color} and {@code volume_icon_color} config keys.
 *
 * <p>The dialog class is hooked after construction and after it is shown; the panel card, the panel background and
 * its icons are then tinted. {@code volume_theme_color} is read as a fallback when no panel colour is set.
 */
public final class VolumePanel {

    private static final String TAG = "volume_theme";
    private static final String KEY_PANEL = "volume_panel_color";
    private static final String KEY_ICON = "volume_icon_color";
    private static final String KEY_PANEL_ALT = "volume_theme_color"; // fallback
    private static final String CLS_AOSP  = "com.android.systemui.volume.VolumeDialogImpl";
    private static final String CLS_SEC   = "com.android.systemui.volume.SecVolumeDialogImpl";

    // Every live dialog we have seen constructed, so a config change can repaint them in place without waiting for
    // the next show(). Weak keys so discarded dialogs are not kept alive. Keyed by the dialog itself (not the root
    // view) because its fields are inspected to find the panel root.
    private static final Map<Object, Boolean> DIALOGS = new WeakHashMap<>();

    private VolumePanel() {}

    /** @return {@code null} on success, otherwise a concise reason the hook could not be installed. */
    public static String hook(ClassLoader cl, final Context selfCtx) {
        Class<?> cls;
        try {
            // Prefer the resolver-supplied 'volume_dialog' target; fall back to the known class names.
            cls = Targets.resolve(cl, "volume_dialog");
            if (cls == null) cls = Compat.firstClass(cl, CLS_SEC, CLS_AOSP);
        } catch (Throwable t) {
            // Any lookup exception ends installation with this reason before any hook is
            // attempted.
            return "volume dialog class lookup failed";
        }
        if (cls == null) {
            return "volume dialog class not found";
        }
        boolean attached = false;
        try {
            // Constructor hooks record the dialog before painting it. Only constructed instances
            // are tracked, so a dialog built before hooking is painted by the show hooks but is
            // not repainted on a config push.
            attached = Compat.attached(Xp.hookAllConstructors(cls, new MethodHook(10000) {
                @Override
                protected void afterHookedMethod(HookParam param) {
                    try {
                        remember(param.thisObject);
                        apply(param.thisObject);
                    } catch (Throwable t) { XLog.error(TAG, "volume theme (construct) err", t); }
                }
            }));
        } catch (Throwable t) { XLog.error(TAG, "constructor hook failed", t); }
        // A name is hooked only when Compat.declares reports it for the class. Absent or failing
        // names are skipped silently, and attached stays true if any single hook took.
        for (String m : new String[] { "showH", "show", "onAttachedToWindow" }) {
            try {
                if (Compat.declares(cls, m)) {
                    attached |= Compat.attached(Xp.hookAllMethods(cls, m, new MethodHook(10000) {
                        @Override
                        protected void afterHookedMethod(HookParam param) {
                            try { apply(param.thisObject); } catch (Throwable t) { XLog.error(TAG, "volume theme (show) err", t); }
                        }
                    }));
                }
            } catch (Throwable ignored) {}
        }
        // With no hook attached, no config listener is registered.
        if (!attached) return "class found but nothing hooked";
        Live.onConfig("volume_theme", new Runnable() {
            @Override public void run() { repaint(); }
        });
        return null;
    }

    /** Records a freshly-constructed dialog for live repaint on config push. */
    private static void remember(Object dialog) {
        if (dialog == null) return;
        synchronized (DIALOGS) { DIALOGS.put(dialog, Boolean.TRUE); }
    }

    /** Repaints every tracked dialog in place after a config push. No-op when no dialog is currently alive — the next
     *  one SystemUI builds will read the fresh config inside {@link #apply(Object)}. */
    private static void repaint() {
        List<Object> snapshot;
        synchronized (DIALOGS) { snapshot = new ArrayList<Object>(DIALOGS.keySet()); }
        for (Object dialog : snapshot) {
            try { apply(dialog); } catch (Throwable ignored) {}
        }
    }

    /**
     * Tints the popup card, the panel background and the panel icons from the configured colours. A colour of 0
     * (unset or unparsable) leaves that part stock; the card's filter is cleared when no panel colour is set.
     */
    private static void apply(Object dialog) {
        // Colours are read on every call, so show hooks and repaint always use the current config.
        // A panel colour of 0 tries volume_theme_color before giving up.
        int panelColor = colour(KEY_PANEL);
        if (panelColor == 0) panelColor = colour(KEY_PANEL_ALT);   // fall-back
        int iconColor  = colour(KEY_ICON);
        View panelRoot = rootOf(dialog);
        // When no root is found nothing is painted. The notice is logged only when some colour was
        // actually requested.
        if (panelRoot == null) {
            if (panelColor != 0 || iconColor != 0) {
                XLog.once(TAG + ":noroot", "[DravoZo] volume panel: dialog view not found");
            }
            return;
        }
        // Tint the popup card image with a translucent SRC_ATOP colour filter, or clear it when no panel colour is set.
        ImageView card = findPopupCard(panelRoot);
        if (card != null) {
            synchronized (CARDS) { CARDS.put(card, Boolean.TRUE); }
            try {
                if (panelColor == 0) {
                    card.clearColorFilter();
                } else {
                    // withAlpha keeps the RGB and forces alpha to 0xB4, so 0xFF336699 becomes
                    // 0xB4336699.
                    card.setColorFilter(withAlpha(panelColor, 0xB4), PorterDuff.Mode.SRC_ATOP);  // ~70%
                    XLog.once(TAG + ":card", "[DravoZo] volume panel card tinted #"
                            + String.format("%08X", panelColor));
                }
            } catch (Throwable t) { XLog.error(TAG + ":card", "card tint err", t); }
        }
        // With neither colour set, only the card clearing above has run.
        if (panelColor == 0 && iconColor == 0) return;
        // The background search runs only when a panel colour is set.
        View panel = (panelColor != 0) ? firstWithBackground(panelRoot, 0) : null;
        if (panelColor != 0) {
            if (panel != null) {
                try {
                    Drawable bg = panel.getBackground();
                    if (bg != null) {
                        // setTint applies the full configured colour, including its alpha; mutate
                        // keeps the change from reaching other users of that drawable.
                        bg.mutate().setTint(panelColor);
                        XLog.once(TAG + ":panel", "[DravoZo] volume panel background tinted #"
                                + String.format("%08X", panelColor));
                    }
                } catch (Throwable t) {
                    XLog.error(TAG + ":panel", "volume panel background err", t);
                }
            } else {
                XLog.once(TAG + ":nopanel", "[DravoZo] volume panel: no view with a background to tint — left stock");
            }
        }
        if (iconColor != 0) {
            // tintIcons counts every ImageView it tints, the root included.
            int n = tintIcons(panelRoot, iconColor);
            if (n > 0) {
                XLog.once(TAG + ":icons", "[DravoZo] volume panel icons tinted #"
                        + String.format("%08X", iconColor) + " (" + n + ")");
            } else {
                XLog.once(TAG + ":noicons", "[DravoZo] volume panel: no icon views found");
            }
        }
    }

    /** Popup cards that have been found, tinted or not. */
    private static final Map<ImageView, Boolean> CARDS = new WeakHashMap<>();

    /** Locates the volume popup card: the root itself if it is an ImageView, then the root's {@code blurView}
     *  field, then the largest ImageView under the root. */
    private static ImageView findPopupCard(View panelRoot) {
        if (panelRoot instanceof ImageView) return (ImageView) panelRoot;
        ImageView hit = findBlurView(panelRoot);
        if (hit != null) return hit;
        // Last resort: the largest ImageView under the panel root.
        final ImageView[] best = new ImageView[1];
        // Area starts at 0 and only a strictly larger area wins. Views not yet laid out (0 by 0)
        // therefore never qualify, and the result is null when no ImageView has a size.
        final long[] area = new long[] { 0 };
        findLargestImage(panelRoot, best, area);
        return area[0] > 0 ? best[0] : null;
    }

    /** Walks the tree under {@code v} and keeps the ImageView with the largest laid-out area in {@code best} /
     *  {@code area}. */
    private static void findLargestImage(View v, ImageView[] best, long[] area) {
        if (v instanceof ImageView) {
            // Width and height are multiplied as long so a large view cannot overflow int.
            long a = (long) v.getWidth() * (long) v.getHeight();
            if (a > area[0]) { area[0] = a; best[0] = (ImageView) v; }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // On equal areas the first view in depth-first order is kept.
            for (int i = 0; i < g.getChildCount(); i++) findLargestImage(g.getChildAt(i), best, area);
        }
    }

    /** Reads the root's {@code blurView} field; returns null when it is missing or not an ImageView. */
    private static ImageView findBlurView(View panelRoot) {
        try {
            Object blur = Helpers.getObjectField(panelRoot, "blurView");
            if (blur instanceof ImageView) return (ImageView) blur;
        } catch (Throwable ignored) {}
        return null;
    }

    private static int withAlpha(int argb, int alpha) {
        // Alpha is clamped to 0..255 before it is shifted into the top byte; the alpha already in
        // argb is discarded.
        return (argb & 0x00FFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24);
    }

    private static View rootOf(Object dialog) {
        // Resolution order is the dialog as a View, then a Dialog's decor view, then the
        // volumePanel chain, then the generic field names; the first hit wins.
        if (dialog instanceof View) return (View) dialog;
        if (dialog instanceof Dialog) {
            Window w = ((Dialog) dialog).getWindow();
            if (w != null && w.getDecorView() != null) return w.getDecorView();
        }
        // Some builds keep a 'volumePanel' object whose 'window' field holds a 'panelView' container (or is itself a
        // Dialog). Try that chain first, then the generic field names below.
        try {
            // Each link is null-checked, and any reflection failure just moves on to the generic
            // fields.
            Object volumePanel = Helpers.getObjectField(dialog, "volumePanel");
            Object floatingWindow = volumePanel == null ? null : Helpers.getObjectField(volumePanel, "window");
            Object panelView = floatingWindow == null ? null : Helpers.getObjectField(floatingWindow, "panelView");
            if (panelView instanceof View) return (View) panelView;
            if (floatingWindow instanceof Dialog) {
                Window w = ((Dialog) floatingWindow).getWindow();
                if (w != null && w.getDecorView() != null) return w.getDecorView();
            }
        } catch (Throwable ignored) {}
        // A field that is absent or does not hold a View is skipped; this order decides which
        // field wins when several hold views.
        for (String f : new String[] { "mDialog", "mDialogView", "mWindow", "mView", "mContainer" }) {
            try {
                Object v = Helpers.getObjectField(dialog, f);
                if (v instanceof View) return (View) v;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Depth-first walk (at most 3 levels deep): the first view with a Drawable background is the panel surface. */
    private static View firstWithBackground(View v, int depth) {
        // Depth 0 is the root, so the root and three levels of descendants are examined. A view
        // with a background ends the search without its children being looked at.
        if (v == null || depth > 3) return null;
        if (v.getBackground() != null) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = firstWithBackground(g.getChildAt(i), depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Recolours every ImageView under {@code root} except the popup cards with the given SRC_ATOP colour
     * filter and returns how many views were tinted.
     */
    private static int tintIcons(View root, int color) {
        if (root == null) return 0;
        int n = 0;
        boolean card;
        synchronized (CARDS) { card = CARDS.containsKey(root); }
        if (root instanceof ImageView && !card) {
            // SRC_ATOP paints the colour only over the icon's own pixels, so the shape stays and
            // its colours are replaced.
            try { ((ImageView) root).setColorFilter(color, PorterDuff.Mode.SRC_ATOP); n++; }
            catch (Throwable ignored) {}
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                // A failing subtree counts as zero and does not stop its siblings.
                try { n += tintIcons(g.getChildAt(i), color); } catch (Throwable ignored) {}
            }
        }
        return n;
    }

    // Parses a hex colour with optional '#'; six or fewer digits get full alpha. Unset or unparsable values yield 0.
    private static int colour(String key) {
        try {
            // For example, "#336699" parses to 0x336699 and gains full alpha as 0xFF336699, while
            // "80336699" keeps alpha 0x80. "000000" gives opaque black 0xFF000000, but "00000000"
            // gives 0 and is treated as unset.
            String s = Config.get(key, "").trim();
            if (s.isEmpty()) return 0;
            if (s.startsWith("#")) s = s.substring(1);
            long v = Long.parseLong(s, 16);
            if (s.length() <= 6) v |= 0xFF000000L;
            // Strings of nine to sixteen digits keep only their low 32 bits through this cast;
            // longer ones fail to parse and yield 0.
            return (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }
}
