/*
 * An ExoPlayer Extractor and SeekMap that does nothing: init and seek ignore their calls, sniff
 * never claims an input, and read returns 0 without touching the input. The map is not seekable
 * and maps every time to position 0.
 */
package melnevex.lib.audio.player;

import java.io.IOException;

public class EmptyExtractorOutput implements com.google.android.exoplayer.extractor.Extractor, com.google.android.exoplayer.extractor.SeekMap {
	  @Override
	  public void init(com.google.android.exoplayer.extractor.ExtractorOutput output) {
	    // Do nothing.
	  }
	  @Override
	  public boolean sniff(com.google.android.exoplayer.extractor.ExtractorInput input) throws IOException, InterruptedException {
	    return false;
	  }
	  @Override
	  public int read(com.google.android.exoplayer.extractor.ExtractorInput input,
	      com.google.android.exoplayer.extractor.PositionHolder seekPosition) throws IOException, InterruptedException {
	    return 0;
	  }
	  @Override
	  public void seek() {
	    // Do nothing.
	  }
	  @Override
	  public boolean isSeekable() {
	    return false;
	  }
	  @Override
	  public long getPosition(long timeUs) {
	    return 0;
	  }
}
