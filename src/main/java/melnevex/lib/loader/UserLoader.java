package melnevex.lib.loader;

/**
 * A loader of one user's data kept by UserDataRequester.
 */
public interface UserLoader {
}
