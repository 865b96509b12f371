/*
 * Checks how the column settings reach SystemUI. At install they are written to the
 * Settings.System grid keys, and they are forced into TileLayout's column fields on construction,
 * on updateResources and on a QSPanel configuration change. They also size the cells of
 * SecTileChunkLayout. Settings changed through Host.put reach layouts already built, and after a
 * switch to landscape the next update picks the landscape count.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;

import com.android.systemui.qs.QSPanel;
import com.android.systemui.qs.SecTileChunkLayout;
import com.android.systemui.qs.TileLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** qs_grid (Settings keys and tile layouts) and qs_grid_7 (One UI 7 chunk cells). */
@RunWith(RobolectricTestRunner.class)
public class QsGridTest {
    /**
     * Out-of-range values on purpose: 9 landscape columns and 12 rows become 8 in Settings.
     */
    private static final String[] SETTINGS = {
            "qs_columns_portrait", "4", "qs_columns_landscape", "9", "qs_rows_portrait", "12"};

    private final Context ctx = RuntimeEnvironment.getApplication();

    private TileLayout tileLayout() throws Throwable {
        return Host.construct(TileLayout.class, new Class<?>[]{Context.class}, ctx);
    }

    private void update(TileLayout t) throws Throwable {
        Host.call(t, Host.method(TileLayout.class, "updateResources"));
    }

    /**
     * Measures a chunk at an exact width with 24 px side padding. A cell is (width − 2 × 24) /
     * columns, so 1080 wide with 4 columns gives 1032 / 4 = 258.
     */
    private int cellWidth(int widthSpec) throws Throwable {
        SecTileChunkLayout chunk = new SecTileChunkLayout(ctx);
        chunk.sidePadding = 24;
        Host.call(chunk, Host.method(SecTileChunkLayout.class, "onMeasure", int.class, int.class),
                View.MeasureSpec.makeMeasureSpec(widthSpec, View.MeasureSpec.EXACTLY), 0);
        return ((SecTileChunkLayout.Cell) chunk.cell).width;
    }

    @Test
    public void gridColumnsReachSettingsAndTileLayoutsAndFollowChanges() throws Throwable {
        Host.start(SETTINGS);
        Host.fw.hotReload(); // the install writes Settings; this test's Settings start empty
        ContentResolver cr = ctx.getContentResolver();
        assertEquals(4, Settings.System.getInt(cr, "qs_tile_column"));
        // 9 landscape columns are capped at 8, and rows go from 12 to 8. No landscape row count is
        // set, so that key stays absent and reads as the default of -1.
        assertEquals(8, Settings.System.getInt(cr, "qs_tile_column_landscape"));
        assertEquals(8, Settings.System.getInt(cr, "qs_tile_row"));
        assertEquals(-1, Settings.System.getInt(cr, "qs_tile_row_landscape", -1));

        TileLayout tiles = tileLayout();
        assertEquals(4, tiles.mResourceColumns);
        assertEquals(4, tiles.mColumns);

        QSPanel panel = Host.construct(QSPanel.class, new Class<?>[]{Context.class}, ctx);
        TileLayout inner = new TileLayout(ctx);
        // Measuring and laying out first clears the pending layout request, so the later true
        // shows the configuration-change hook requested a new layout.
        inner.measure(0, 0);
        inner.layout(0, 0, 0, 0);
        assertFalse(inner.isLayoutRequested());
        panel.mTileLayout = inner;
        Host.call(panel, Host.method(QSPanel.class, "onConfigurationChanged", Configuration.class),
                ctx.getResources().getConfiguration());
        assertEquals(4, inner.mColumns);
        assertTrue(inner.isLayoutRequested());

        // The change reaches both the layout built earlier and the one attached to the panel, with
        // no further call.
        Host.put("qs_columns_portrait", "6");
        assertEquals(6, tiles.mColumns);
        assertEquals(6, inner.mResourceColumns);

        // In landscape the next update takes the landscape count, already capped at 8.
        RuntimeEnvironment.setQualifiers("+land");
        update(tiles);
        assertEquals(8, tiles.mColumns);
    }

    @Test
    public void chunkCellsSplitTheWidthIntoTheColumnCount() throws Throwable {
        Host.start(SETTINGS);
        // 1032 is split into 4, 6 and, in landscape, 8 columns: 258, 172 and 129.
        assertEquals(258, cellWidth(1080));
        Host.put("qs_columns_portrait", "6");
        assertEquals(172, cellWidth(1080));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(129, cellWidth(1080));
    }

    @Test
    public void columnCountsAreClampedAndUnsetLeavesStock() throws Throwable {
        Host.start(SETTINGS);
        TileLayout tiles = tileLayout();
        // Each row is the setting, the expected columns and the expected cell width. 2 is raised
        // to 3 (1032 / 3 = 344) and 9 is lowered to 6 (172). 0 and the unreadable x leave the
        // stock 5 columns and 200 px cell.
        String[][] cases = {{"2", "3", "344"}, {"9", "6", "172"}, {"0", "5", "200"}, {"x", "5", "200"}};
        for (String[] c : cases) {
            Host.put("qs_columns_portrait", c[0]);
            update(tiles);
            assertEquals(c[0], Integer.parseInt(c[1]), tiles.mColumns);
            assertEquals(c[0], Integer.parseInt(c[2]), cellWidth(1080));
        }
    }
}
