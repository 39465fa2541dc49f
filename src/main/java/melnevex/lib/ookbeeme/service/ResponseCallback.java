/*
 * One request's outcome: the data on success, or a ServiceError.
 */
package melnevex.lib.ookbeeme.service;

public interface ResponseCallback<T> {

    void onSuccess(T data);

    void onFailure(ServiceError error);
}
