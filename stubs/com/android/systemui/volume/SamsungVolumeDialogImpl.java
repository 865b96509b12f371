/*
 * Stand-in for SystemUI's SamsungVolumeDialogImpl (One UI's volume dialog): built with a Context,
 * it holds the expand-rows flag and a volume panel whose floating window carries the panel view.
 * init(), destroy(), show() and showH(int) do nothing; Targets' structural check needs init,
 * destroy and the volumePanel field.
 */
package com.android.systemui.volume;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SamsungVolumeDialogImpl {
    boolean mExpandRows;
    Object volumePanel;

    public SamsungVolumeDialogImpl(Context context) {
        volumePanel = new Panel(context);
    }

    public void init() {
    }

    public void destroy() {
    }

    public void show() {
    }

    public void showH(int reason) {
    }

    /** The dialog's volume panel: holds the floating window. */
    static class Panel {
        Object window;

        Panel(Context context) {
            window = new Window(context);
        }
    }

    /** The panel's floating window: holds the panel view. */
    static class Window {
        View panelView;

        Window(Context context) {
            panelView = new FrameLayout(context);
        }
    }
}
