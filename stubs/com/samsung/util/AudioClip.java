/*
 * Stand-in for the Samsung handset API com.samsung.util.AudioClip, which no registry serves.
 * It holds only the members the game calls. It plays nothing: play and stop only record
 * whether the clip is playing, and how often and how loud it was asked to play.
 */
package com.samsung.util;

public class AudioClip {
    private final byte[] data;
    private int loops;
    private int volume;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loop, int volume) {
        this.loops = loop;
        this.volume = volume;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
