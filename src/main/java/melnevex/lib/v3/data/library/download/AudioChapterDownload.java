package melnevex.lib.v3.data.library.download;

import android.content.Context;

import java.io.File;

import melnevex.lib.v3.audio.model.ObAudioChapterData;

/**
 * A downloaded audiobook chapter: its saved record and the file at the record's path.
 */
public class AudioChapterDownload {

    private final ObAudioChapterData data;

    public AudioChapterDownload(ObAudioChapterData data) {
        this.data = data;
    }

    public ObAudioChapterData getData() {
        return data;
    }

    public File getFile() {
        return new File(data.getPath());
    }

    public boolean delete(Context context) {
        return data.delete(context);
    }
}
