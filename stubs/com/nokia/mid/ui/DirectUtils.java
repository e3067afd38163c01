// Stand-in for the phone's Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry
// serves: its DirectGraphics draws through the MIDP 2.0 Graphics.drawRegion transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    // Indexed by the counter-clockwise turn in quarter turns.
    private static final int[] TURNED = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90
    };
    // A turn followed by a horizontal flip is the flip followed by the opposite turn.
    private static final int[] MIRRORED = {
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        transform(manipulation), x, y, anchor);
            }
        };
    }

    static int transform(int manipulation) {
        int quarters = (manipulation & 0xfff) / 90;
        boolean mirror = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        // A vertical flip is a horizontal flip plus a half turn.
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            quarters += 2;
        }
        return (mirror ? MIRRORED : TURNED)[quarters % 4];
    }
}
