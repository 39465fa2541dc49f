/*
 * Lazily created, process-wide Observable that broadcasts each published AnalyticEvent to every
 * registered Observer; ObMeFragmentActivity registers while it is alive.
 */
package melnevex.lib.analytic;

import java.util.Observable;

/**
 * Singleton observable that forwards published analytics events to its observers.
 */
public class AnalyticsObservable extends Observable {

    private static AnalyticsObservable instance = null;

    private AnalyticsObservable() {

    }

    public static AnalyticsObservable getInstance() {
        if (instance == null)
            instance = new AnalyticsObservable();
        return instance;
    }

    public void publish(AnalyticEvent event) {
        // setChanged must come first, otherwise notifyObservers returns without notifying anyone.
        setChanged();
        notifyObservers(event);
    }
}
