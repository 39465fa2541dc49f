/*
 * Lazily created, process-wide Otto Bus whose post hops to the main looper, so subscribers run on
 * the main thread whichever thread posts.
 */
package melnevex.lib.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus {

	private static MainThreadBus instance;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public static MainThreadBus getInstance() {
		if (instance == null) {
			instance = new MainThreadBus();
		}

		return instance;
	}

	// Always dispatches the event from the main thread.
	public void post(final Object event) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Calls Bus.post rather than this override, which would otherwise queue the event
				// again without end.
				MainThreadBus.super.post(event);
			}
		});
	}
}
