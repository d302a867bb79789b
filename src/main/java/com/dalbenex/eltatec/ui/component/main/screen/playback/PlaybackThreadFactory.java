/*
 * Supplies threads to a ThreadFactory-based executor, naming each by kind, so every thread made
 * for one kind carries the same name.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback;

import java.util.concurrent.ThreadFactory;

public final class PlaybackThreadFactory implements ThreadFactory {
    // 0 creates video export threads, otherwise daemon sound effect threads.
    public final int kind;

    public PlaybackThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        int kind = this.kind;
        switch (kind) {
            case 0:
                return new Thread(runnable, "playback-video");
            default:
                Thread thread = new Thread(runnable, "EltaTec-SoundEffect");
                // Daemon threads do not keep the JVM alive, so sound effect work cannot hold up
                // process exit.
                thread.setDaemon(true);
                return thread;
        }
    }
}
