package melnevex.lib.loader;

import melnevex.lib.data.MagazineIssueInfo;

public abstract class DataSource<T> {

    /**
     * Returns null unless a subclass overrides it.
     */
    public ProgressTask<T> createTask(ValueHolder<T> holder) {
        return null;
    }

    public void onIssuesUpdated(MagazineIssueInfo[] issues) {

    }
    /**
     * Builds a new holder on every call; nothing is cached.
     */
    public ValueHolder<T> getSource() {
        return createSource();
    }

    protected abstract ValueHolder<T> createSource();
}
