/*
 * Sets a window's layout parameters so its content extends into the display cutout along the short
 * screen edges.
 */
package ru.galnevik.pnstools.lite;

import android.view.WindowManager;

public abstract class AppUpdater$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void shortEdges(WindowManager.LayoutParams layoutParams) {
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
