/*
 * Stand-in for the phone maker's com.nokia.mid.sound.Sound, which no registry serves: the emulated
 * phone has no speaker here, so sounds are taken and never heard.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
