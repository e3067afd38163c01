// Stand-in for the phone's Nokia UI API class com.nokia.mid.sound.Sound, which no registry
// serves: the phone's speaker, which here plays nothing.
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
