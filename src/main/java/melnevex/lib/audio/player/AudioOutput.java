/*
 * Declares an audio output that can be opened, closed, flushed and asked for its volume.
 */
package melnevex.lib.audio.player;

public interface AudioOutput {
  public void open();

  public float getVolume();

  public void close();

  public void flush();
}
