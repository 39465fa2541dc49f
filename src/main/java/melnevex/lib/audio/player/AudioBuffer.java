/*
 * Fixed-size byte store filled by append. The position counts the bytes written so far, and
 * BufferedDataSource reads it to decide how far playback may go.
 */
package melnevex.lib.audio.player;

public class AudioBuffer {

    private byte[] data;
    private int position; // index where the next appended byte goes

    public AudioBuffer (int bufferSize){
        AppLog.Logger.log("Dev.Audio.Input", "create data");
        this.data = new byte[bufferSize];
        this.position = 0;
    }

    public byte[] getData(){
        return data;
    }

    public int getPosition(){
        return position;
    }

    public int getCapacity(){
        return  data.length;
    }


    /**
     * Input must fit in the room left. A write past the end throws ArrayIndexOutOfBoundsException
     * after the earlier bytes of that call are already stored.
     */
    public synchronized void append(byte[] input){
        for(byte t : input){
            data[position] = t;
            position++;
        }

    }


}
