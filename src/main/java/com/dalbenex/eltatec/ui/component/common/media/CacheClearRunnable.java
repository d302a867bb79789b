/*
 * Deletes each entry listed directly in the renderer's speech directory when run, clearing the
 * synthesized audio files kept there.
 */
package com.dalbenex.eltatec.ui.component.common.media;

import java.io.File;

public final class CacheClearRunnable implements Runnable {
    public final TextToSpeechRenderer renderer;

    public CacheClearRunnable(TextToSpeechRenderer textToSpeechRenderer) {
        super();
        this.renderer = textToSpeechRenderer;
    }

    @Override
    public final void run() {
        File[] listFiles = this.renderer.speechDir.listFiles();
        // listFiles returns null when the directory is missing or cannot be read, and then nothing
        // is deleted.
        if (listFiles != null) {
            int length = listFiles.length;
            int i = 0;
            while (i < length) {
                File file2 = listFiles[i];
                // The result of delete is discarded, so an entry that cannot be removed is left
                // behind without notice.
                file2.delete();
                i++;
            }
        }
    }
}
