package melnevex.lib.ookbeeme.service.data;

/**
 * Placeholder API helper held by ServiceLocator; nothing calls it yet.
 */
public class DataApi {
}
