/*
 * Covers four tile-colour features through Host. QSTileViewImpl gets colours, corner radius, label
 * hiding and gradients. The One UI 7 views SecQSTileBaseView, SecQSCommonTileView and
 * SecQSTileView get pill, circle and label colours. The Compose TileDefaults returns packed colour
 * sets, and QSIconViewImpl and ResourcePickerImpl give glyph colours. Every test starts from UNSET
 * so only the colours it puts are in force, with states 2, 1 and 0 meaning active, inactive and
 * unavailable. Settings put later reach views already built, and bad values fall back to stock.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.android.systemui.plugins.qs.QSTile;
import com.android.systemui.qs.panels.ui.compose.infinitegrid.TileColors;
import com.android.systemui.qs.panels.ui.compose.infinitegrid.TileDefaults;
import com.android.systemui.qs.panels.ui.viewmodel.TileUiState;
import com.android.systemui.qs.tileimpl.QSIconViewImpl;
import com.android.systemui.qs.tileimpl.QSTileViewImpl;
import com.android.systemui.qs.tileimpl.SecQSCommonTileView;
import com.android.systemui.qs.tileimpl.SecQSTileBaseView;
import com.android.systemui.qs.tileimpl.SecQSTileView;
import com.android.systemui.samsung.common.resources.ResourcePickerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;

/** qs_tiles, qs_tiles_7, qs_tiles_compose and qs_icon_tint: tile and glyph colours by state. */
@RunWith(RobolectricTestRunner.class)
public class QsTilesTest {
    /**
     * Every feature key set to empty, so each test begins with stock behaviour and adds only the
     * keys it checks.
     */
    private static final String[] UNSET = {
            "qs_tile_active_color", "", "qs_tile_color", "", "qs_label_color", "", "qs_icon_color", "",
            "qs_mono", "", "qs_tile_radius", "", "qs_hide_labels", "", "qs_gradient_stops", ""};
    /**
     * The two gradient stops expected below, as FF0000 and 0000FF parse to opaque colours.
     */
    private static final int[] STOPS = {0xFFFF0000, 0xFF0000FF};

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static QSTile.State state(int s) {
        QSTile.State st = new QSTile.State();
        st.state = s;
        return st;
    }

    /**
     * Finds a method declared on the object's own class, not on a superclass, by name and argument
     * count only. Overloads with the same count are therefore not told apart. The call goes
     * through Host so hooks run.
     */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return Host.call(target, m, args);
        }
        throw new NoSuchMethodException(name);
    }

    private QSTileViewImpl tile() throws Throwable {
        return Host.construct(QSTileViewImpl.class, new Class<?>[]{Context.class}, ctx);
    }

    /**
     * Returns null when the background has no gradient colours, which the bad-stop checks rely on.
     */
    private static int[] colours(Object drawable) {
        return ((GradientDrawable) drawable).getColors();
    }

    @Test
    public void tileViewsTakeColoursRadiusLabelsAndGradientByState() throws Throwable {
        Host.start(UNSET);
        Host.put("qs_tile_active_color", "#202020", "qs_tile_color", "#404040", "qs_label_color", "AABBCC",
                "qs_tile_radius", "12", "qs_hide_labels", "true", "qs_gradient_stops", "FF0000-#0000FF");
        QSTileViewImpl v = tile();
        // Active and inactive take the set colours with full alpha, while unavailable keeps its
        // stock 0xFF232B3D.
        assertEquals(0xFF202020, call(v, "getBackgroundColorForState", 2));
        assertEquals(0xFF404040, call(v, "getBackgroundColorForState", 1));
        assertEquals(0xFF232B3D, call(v, "getBackgroundColorForState", 0));
        assertEquals(0xFFAABBCC, call(v, "getLabelColorForState", 1));
        // The set radius 12 replaces the 5 passed in.
        call(v, "changeCornerRadius", 5f);
        assertEquals(12f, ((GradientDrawable) v.getBackground()).getCornerRadius(), 0f);
        // Label hiding and the gradient are applied on a state change.
        call(v, "handleStateChanged", state(2));
        assertEquals(View.INVISIBLE, v.getLabel().getVisibility());
        assertArrayEquals(STOPS, colours(v.getBackground()));

        // Both changes reach the existing view: the label shows again and the active colour
        // becomes 3366CC.
        Host.put("qs_hide_labels", "false", "qs_tile_active_color", "3366CC");
        assertEquals(View.VISIBLE, v.getLabel().getVisibility());
        assertEquals(0xFF3366CC, call(v, "getBackgroundColorForState", 2));
    }

    @Test
    public void oneUi7TilesTakePillAndLabelColoursByState() throws Throwable {
        Host.start(UNSET);
        Host.put("qs_tile_active_color", "#3366CC", "qs_tile_color", "#404040", "qs_label_color", "#AABBCC",
                "qs_hide_labels", "true");
        SecQSTileBaseView base = new SecQSTileBaseView(ctx);
        assertEquals(0xFF3366CC, call(base, "getCircleColor", 2));
        assertEquals(0xFF404040, call(base, "getCircleColor", 1));
        // The unavailable circle colour keeps the stock 0xFF2F3034.
        assertEquals(0xFF2F3034, call(base, "getCircleColor", 0));

        SecQSCommonTileView common = new SecQSCommonTileView(ctx);
        // An active state change tints the pill, records the circle colour, and colours and hides
        // the label.
        call(common, "handleStateChanged", state(2));
        assertEquals(0xFF3366CC, common.tileBg.getImageTintList().getDefaultColor());
        assertEquals(0xFF3366CC, common.circleColor);
        assertEquals(0xFFAABBCC, common.label.getCurrentTextColor());
        assertEquals(View.INVISIBLE, common.label.getVisibility());
        SecQSCommonTileView inactive = new SecQSCommonTileView(ctx);
        call(inactive, "handleStateChanged", state(1));
        assertEquals(0xFF404040, inactive.circleColor);

        SecQSTileView classic = new SecQSTileView(ctx);
        // Asking to show labels still leaves the label GONE while hiding is on; the next state
        // change makes it INVISIBLE and coloured.
        call(classic, "setShowLabels", true);
        assertEquals(View.GONE, classic.getLabel().getVisibility());
        call(classic, "handleStateChanged", state(1));
        assertEquals(View.INVISIBLE, classic.getLabel().getVisibility());
        assertEquals(0xFFAABBCC, classic.getLabel().getCurrentTextColor());

        // With a gradient, the pill drawable carries the stops and its tint list is cleared.
        Host.put("qs_gradient_stops", "FF0000-0000FF", "qs_hide_labels", "false", "qs_label_color", "#102030");
        assertArrayEquals(STOPS, colours(common.tileBg.getDrawable()));
        assertNull(common.tileBg.getImageTintList());
        assertEquals(View.VISIBLE, classic.getLabel().getVisibility());
        assertEquals(0xFF102030, classic.getLabel().getCurrentTextColor());
    }

    @Test
    public void composeTilesGetPackedColourSetsByState() throws Throwable {
        Host.start(UNSET);
        Host.put("qs_tile_active_color", "3366CC", "qs_tile_color", "#404040");
        TileDefaults d = new TileDefaults();
        TileColors stock = d.getColorForState(new TileUiState(2), false);
        TileColors active = (TileColors) call(d, "getColorForState", new TileUiState(2), false);
        // Compose colours are packed into a long with the ARGB value in the upper 32 bits, so
        // 3366CC becomes 0xFF3366CC00000000.
        assertEquals(0xFF3366CC00000000L, active.background);
        // The icon background is a lighter colour derived from the tile colour, not set directly,
        // while label and icon keep stock.
        assertEquals(0xFF7094DB00000000L, active.iconBackground);
        assertEquals(stock.label, active.label);
        assertEquals(stock.icon, active.icon);
        TileColors inactive = (TileColors) call(d, "getColorForState", new TileUiState(1), false);
        assertEquals(0xFF40404000000000L, inactive.background);
        assertEquals(0xFF62626200000000L, inactive.iconBackground);
        // Unavailable tiles keep the stock background.
        assertEquals(stock.background, ((TileColors) call(d, "getColorForState", new TileUiState(0), false)).background);

        // FFF is not taken as a tile colour here, so the inactive background is stock again. The
        // secondary label is the label colour at alpha 0xB8, and the icon keeps its own 0x80
        // alpha.
        Host.put("qs_label_color", "FFFFFF", "qs_icon_color", "80336699", "qs_tile_color", "FFF");
        active = (TileColors) call(d, "getColorForState", new TileUiState(2), false);
        assertEquals(0xFFFFFFFF00000000L, active.label);
        assertEquals(0xB8FFFFFF00000000L, active.secondaryLabel);
        assertEquals(0x8033669900000000L, active.icon);
        assertEquals(stock.background, ((TileColors) call(d, "getColorForState", new TileUiState(1), false)).background);
    }

    @Test
    public void glyphsTakeTheIconColourByStateAndStockStaysLegible() throws Throwable {
        Host.start(UNSET);
        Host.put("qs_icon_color", "#336699");
        QSIconViewImpl icon = new QSIconViewImpl(ctx);
        ResourcePickerImpl picker = new ResourcePickerImpl();
        // Active glyphs take the icon colour, while unavailable ones take it at alpha 0x7F, about
        // half.
        assertEquals(0xFF336699, call(icon, "getColor", state(2)));
        assertEquals(0x7F336699, call(icon, "getColor", state(0)));
        assertEquals(0xFF33669900000000L, call(picker, "getTileIconColor", 2));

        // With no icon colour set, mono mode colours glyphs with the label colour.
        Host.put("qs_icon_color", "", "qs_mono", "on", "qs_label_color", "AABBCC");
        assertEquals(0xFFAABBCC, call(icon, "getColor", state(1)));
        // With nothing set, glyphs come back white when active and E3E3E3 when inactive. The
        // picker's hooked result equals a direct call.
        Host.put("qs_mono", "");
        assertEquals(0xFFFFFFFF, call(icon, "getColor", state(2)));
        assertEquals(0xFFE3E3E3, call(icon, "getColor", state(1)));
        assertEquals(picker.getTileIconColor(2), call(picker, "getTileIconColor", 2));
    }

    @Test
    public void oneUi7CommonTilesKeepTheStockPillWithNoColourSet() throws Throwable {
        Host.start(UNSET);
        SecQSCommonTileView common = new SecQSCommonTileView(ctx);
        call(common, "handleStateChanged", state(2));
        // With no colour set, the active pill keeps the stock 0xFF3E7BF6 tint.
        assertEquals(0xFF3E7BF6, common.tileBg.getImageTintList().getDefaultColor());
    }

    @Test
    public void aGlyphViewGivenAnIconCanBeCollected() throws Throwable {
        Host.start(UNSET);
        // Only a weak reference holds the view, so clearing shows setIcon's hook keeps no strong
        // reference to it.
        WeakReference<QSIconViewImpl> icon = new WeakReference<>(new QSIconViewImpl(ctx));
        call(icon.get(), "setIcon", state(2), false);
        // A single gc request does not guarantee collection, so it is repeated up to 20 times
        // until the reference clears.
        for (int i = 0; i < 20 && icon.get() != null; i++) System.gc();
        assertNull(icon.get());
    }

    @Test
    public void tileColourGradientAndRadiusValuesAreParsedAndClamped() throws Throwable {
        Host.start(UNSET);
        QSTileViewImpl v = tile();
        // Each row is the setting and the expected ARGB. Eight digits keep their alpha, and #abc
        // is read as the number 0xABC with full alpha rather than as shorthand. zz falls back to
        // the stock 0xFF2F3034.
        String[][] colours = {{"80FF0000", "0x80FF0000"}, {"#abc", "0xFF000ABC"}, {"zz", "0xFF2F3034"}};
        for (String[] c : colours) {
            Host.put("qs_tile_color", c[0]);
            // Decoded as a long and then cast, because values such as 0xFF000ABC exceed the int
            // range.
            assertEquals(c[0], (int) Long.decode(c[1]).longValue(), call(v, "getBackgroundColorForState", 1));
        }
        Host.put("qs_tile_color", "", "qs_tile_radius", "60");
        call(v, "changeCornerRadius", 5f);
        // 60 is capped at 40, and 0 leaves the 5 passed in.
        assertEquals(40f, ((GradientDrawable) v.getBackground()).getCornerRadius(), 0f);
        Host.put("qs_tile_radius", "0");
        call(v, "changeCornerRadius", 5f);
        assertEquals(5f, ((GradientDrawable) v.getBackground()).getCornerRadius(), 0f);

        Host.put("qs_gradient_stops", "80FF0000-0000FF");
        call(v, "handleStateChanged", state(1));
        // A stop's own alpha is kept, and a stop without one becomes opaque.
        assertArrayEquals(new int[]{0x80FF0000, 0xFF0000FF}, colours(v.getBackground()));
        // A single stop, a non-hex digit or a five-digit stop each reject the list, so a new tile
        // gets no gradient colours and keeps its stock flat colour.
        for (String bad : new String[]{"FF0000", "FF0000-00GG00", "FF0000-0000F"}) {
            Host.put("qs_gradient_stops", bad);
            QSTileViewImpl t = tile();
            call(t, "handleStateChanged", state(1));
            assertNull(bad, colours(t.getBackground()));
            assertEquals(bad, 0xFF2F3034, ((GradientDrawable) t.getBackground()).getColor().getDefaultColor());
        }
    }
}
