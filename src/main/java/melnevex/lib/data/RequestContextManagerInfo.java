package melnevex.lib.data;

/**
 * What a batch of queued requests (RequestQueueManager) reports when all have ended; the
 * outcome of each request is delivered through that request's own callback.
 */
public class RequestContextManagerInfo {
}
