/*
 * Logs, then ends the given HandlerThread with quitSafely, which lets messages already due run
 * before its looper stops.
 */
package com.quatevia.barcode.camera;

import android.os.HandlerThread;

public class ThreadQuitTask implements Runnable {
    private HandlerThread thread;

    public ThreadQuitTask(DecoderLibrary decoderLibrary, HandlerThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        DebugLog.debug("DL", "quit " + thread.getName());
        thread.quitSafely();
    }
}
