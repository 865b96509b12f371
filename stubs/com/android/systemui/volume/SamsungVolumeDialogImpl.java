/*
 * Stand-in for SystemUI's SamsungVolumeDialogImpl (One UI's volume dialog controller): built with
 * a Context, it holds the volume panel (volumePanel -> window -> panelView, the panel's view tree)
 * and the expand-rows flag; init/destroy/show/showH are the lifecycle calls the host makes.
 */
package com.android.systemui.volume;

import android.content.Context;
import android.view.View;

import com.android.systemui.volume.view.standard.VolumePanelView;

public class SamsungVolumeDialogImpl {
    /** Whether the dialog shows its rows expanded. */
    public boolean mExpandRows;
    /** The volume panel: its floating window holds the panel view. */
    public Object volumePanel;

    public SamsungVolumeDialogImpl(Context context) {
        volumePanel = new Panel(new FloatingWindow(new VolumePanelView(context)));
    }

    public void init() {
    }

    public void destroy() {
    }

    public void show() {
    }

    public void showH(int reason) {
    }

    /** The volume panel object: holds the floating window it shows in. */
    public static class Panel {
        public Object window;

        public Panel(Object window) {
            this.window = window;
        }
    }

    /** The panel's floating window: holds the panel view. */
    public static class FloatingWindow {
        public View panelView;

        public FloatingWindow(View panelView) {
            this.panelView = panelView;
        }
    }
}
