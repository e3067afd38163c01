// Stand-in for the phone's Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no
// registry serves; only the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /**
     * manipulation is FLIP_HORIZONTAL and FLIP_VERTICAL, either or both, plus a turn of 0, 90, 180
     * or 270 degrees counter-clockwise, taken before the flips.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
