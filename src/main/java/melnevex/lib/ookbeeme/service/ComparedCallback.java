/*
 * Extends ResponseCallback with onCompared, which receives a local and an external value.
 */
package melnevex.lib.ookbeeme.service;

public interface ComparedCallback<T> extends ResponseCallback<T> {
    void onCompared(T local, T external);

    @Override
    void onFailure(ServiceError error);
}
