package melnevex.lib.loader;

/**
 * The per-user settings a UserDataRequester hands out (kept with the requester, one per user).
 */
public class SettingsStore {
}
