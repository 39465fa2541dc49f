/*
 * getHolder delegates to createHolder, so each call returns whatever the subclass builds.
 */
package melnevex.lib.v3.holder;

public abstract class ValueProvider<T> {
    public ValueHolder<T> getHolder() {
        return createHolder();
    }

    protected abstract ValueHolder<T> createHolder();
}
