// Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.FullCanvas, which no registry
// serves: a Canvas that covers the whole screen, soft keys included.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added here, while Nokia's FullCanvas throws IllegalStateException on
 * addCommand.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
