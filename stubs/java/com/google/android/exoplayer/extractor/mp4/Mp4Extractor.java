package com.google.android.exoplayer.extractor.mp4;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// Recognises an MP4 file by its "ftyp" box; the platform player does the demuxing, so read()
// hands no samples on.

import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.extractor.ExtractorOutput;
import com.google.android.exoplayer.extractor.PositionHolder;

import java.io.IOException;

public final class Mp4Extractor implements Extractor {

    @Override
    public void init(ExtractorOutput output) {
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] header = new byte[8];
        int read = 0;
        while (read < header.length) {
            int count = input.read(header, read, header.length - read);
            if (count == -1) {
                return false;
            }
            read += count;
        }
        return header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p';
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        return RESULT_END_OF_INPUT;
    }

    @Override
    public void seek() {
    }
}
