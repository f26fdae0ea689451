package com.fendabex.adiscope.core.filequeue;

import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;

/**
 * The queue's file on disk (Tape's QueueFile): entries survive a restart of the app.
 */
public final class FileQueue {
    final QueueFile file;

    private FileQueue(QueueFile file) {
        this.file = file;
    }

    public static final class Builder {
        private final File file;

        public Builder(File file) {
            this.file = file;
        }

        public FileQueue build() throws IOException {
            return new FileQueue(new QueueFile.Builder(file).build());
        }
    }
}
