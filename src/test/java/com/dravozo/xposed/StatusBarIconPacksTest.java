package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.android.systemui.statusbar.StatusBarIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

/** sb_icon_pack: mobile and wifi glyphs are drawn in the chosen style and colour instead of stock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusBarIconPacksTest {
    /** A 40×40 icon of slot at signal level 2, drawn through the framework onto a bitmap. */
    private static Bitmap draw(StatusBarIconView v) throws Throwable {
        v.setImageDrawable(new ColorDrawable(Color.BLUE));
        v.setImageLevel(2);
        v.layout(0, 0, 40, 40);
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Method draw = Host.method(StatusBarIconView.class, "draw", Canvas.class);
        Host.call(v, draw, new Canvas(b));
        return b;
    }

    private static StatusBarIconView icon(String slot) {
        return new StatusBarIconView(RuntimeEnvironment.getApplication(), slot);
    }

    @Test
    public void signalGlyphsReplaceTheStockDrawInTheChosenStyleAndColour() throws Throwable {
        Host.start("sb_icon_pack", "rounded", "sb_icon_color", "ff0000");
        StatusBarIconView mobile = icon("mobile");
        Bitmap b = draw(mobile);
        assertEquals(0, mobile.stockDraws);
        // Rounded bars 8 px wide, 10.2 px apart, rising from 30 %: two lit, two at alpha 70.
        assertEquals(0xFFFF0000, b.getPixel(4, 38));
        assertEquals(70, Color.alpha(b.getPixel(34, 38)), 2);
        assertEquals(0, b.getPixel(4, 20));
        assertTrue(Host.logged("[DravoZo] status icon slot: mobile"));

        StatusBarIconView wifi = icon("wifi");
        b = draw(wifi);
        assertEquals(0, wifi.stockDraws);
        assertEquals(0xFFFF0000, b.getPixel(20, 35)); // the base dot
        StatusBarIconView battery = icon("battery");
        draw(battery);
        assertEquals(1, battery.stockDraws);

        // Triangle bars (7.6 px wide, from 34 %) in a colour forced opaque; then stock again.
        Host.put("sb_icon_pack", "triangle", "sb_icon_color", "#8000ff00");
        b = draw(mobile);
        assertEquals(0xFF00FF00, b.getPixel(4, 38));
        assertEquals(0, b.getPixel(4, 25));
        Host.put("sb_icon_pack", "system");
        draw(mobile);
        assertEquals(1, mobile.stockDraws);
    }

    @Test
    public void packUnsetOffOrSystemInstallsNothing() throws Throwable {
        Host.start();
        for (String off : new String[]{"", "off", " System "}) {
            Host.put("sb_icon_pack", off);
            assertEquals("disabled (sb_icon_pack=system)", StatusBarIconPacks.hook(getClass().getClassLoader()));
        }
        Host.put("sb_icon_pack", "ios");
        assertNull(StatusBarIconPacks.hook(getClass().getClassLoader()));
    }
}
