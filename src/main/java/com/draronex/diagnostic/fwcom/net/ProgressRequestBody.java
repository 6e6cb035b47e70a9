/*
 * Uploads a file as an OkHttp request body, copying it into the sink in reads of at most 8 KiB and
 * giving an optional listener the running byte count against the file length after each read.
 */
package com.draronex.diagnostic.fwcom.net;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body that streams a file and reports the bytes written so far after every chunk.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 8 * 1024;

    private final File file;
    private final MediaType mediaType;
    private final ProgressListener listener;

    public ProgressRequestBody(File file, String mediaType, ProgressListener listener) {
        this.file = file;
        this.mediaType = MediaType.parse(mediaType);
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The total is read once before copying, so every report within one upload uses the same
        // denominator.
        long total = contentLength();
        try (Source source = Okio.source(file)) {
            long written = 0;
            long read;
            // An empty file ends the loop at once, so the listener is never called.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                written += read;
                // Flushing each chunk before reporting makes the count follow bytes passed on, not
                // bytes sitting in the buffer; a 20000-byte file read in full segments reports
                // 8192, 16384, then 20000 of 20000.
                sink.flush();
                if (listener != null) {
                    listener.onProgress(written, total);
                }
            }
        }
    }
}
