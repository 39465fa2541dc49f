/*
 * Callback for share outcomes; only onAppMissing, which gets a package name, is not deprecated.
 */
package melnevex.lib.audio.player;

public interface AppShareCallback {
    @Deprecated
    public void onStart();

    public void onAppMissing(String pkgName);

    @Deprecated
    public void onSuccess();

    @Deprecated
    public void onFailure();
}
