package melnevex.lib.task;

/**
 * A piece of page work (decode, render, extract) posted to one of the app's work threads. The
 * work keeps going while isCallBack is true; whoever cancels it clears the flag, and the work
 * stops at its next check.
 */
public abstract class DecodePdfRunner implements Runnable {

    public volatile boolean isCallBack = true;
}
