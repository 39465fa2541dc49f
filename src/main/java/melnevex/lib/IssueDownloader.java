package melnevex.lib;

import melnevex.lib.format.FileFormat;
import AppLog.Logger;
import melnevex.lib.ui.touch.ReaderItem;

/**
 * To prepare issues for display, we need to run some process
 * to make sure all files needed by {@link ReaderItem} are available.
 * IssueDownloader implement this function.
 */
public abstract class IssueDownloader implements ReaderItem {
  /**
   * Starts at Idle. setState is the only writer, so every change is logged.
   */
  private LoadState state = LoadState.Idle;
  /**
   * May be null; every notify method checks for null first, so no listener means no callbacks.
   */
  protected DownloadController.DownloadCallback listener;
  private boolean stopped;
  private boolean paused;
  private boolean active;
  protected OpenListener presenter;
  protected boolean loading;

  public boolean isActive() {
    return active;
  }
  public void setActive(boolean p) {
    active = p;
  }

  public boolean isPaused() {
    return paused;
  }
  
  public void setPaused(boolean p) {
    paused = p;
  }
  
  public void setPresenter(OpenListener p) {
    presenter = p;
  }
  
  public boolean isLoading() {
    return loading;
  }

  /**
   * Two items count as the same issue when their issue codes are equal, even if they are different
   * objects. A null input is never the same.
   */
  public boolean isSameIssue(ReaderItem input) {
    return input != null && input.getIssue().getIssueCode().equals(this.getIssue().getIssueCode());
  }

  public IssueDownloader() {
  }
  

  /**
   * Creates the next downloader.
   */
  public abstract IssueDownloader createNext();

  /**
   * Begins preparing the issue (the download queue calls it for the item whose turn it is).
   */
  public abstract void start();

  public void setListener(DownloadController.DownloadCallback listener) {
    this.listener = listener;
  }

  /**
   * Each notify method forwards to the listener only when one is set.
   */
  protected void notifyPrepared() {
    if (listener != null) {
      listener.onPrepared();
    }
  }

  protected void notifyFinished() {
    if (listener != null) {
      listener.onFinished();
    }
  }

  protected void notifyFailed() {
    if (listener != null) {
      listener.onFailed();
    }
  }

  /**
   * Current state of download process.
   */
  public LoadState getState() {
    return state;
  }

  /**
   * Logs the enum name, such as "LoadCover", not the display label that toString returns.
   */
  public void setState(LoadState newState) {
    this.state = newState;
    Logger.log("Rin.StateV", newState.name());
  }

  @Override
  public void stop() {
    // This only raises a flag; stopped is never cleared in this class, so a stopped downloader
    // stays stopped.
    this.stopped = true;
  }

  @Override
  public boolean isStopped() {
    return stopped;
  }

  /**
   * toString returns the display label, so string concatenation shows "Loading Cover.." rather
   * than the constant name. Codes come from getCode.
   */
  public static enum LoadState {
    Idle("", 0),
    Prepare("Preparing..", 1),
    CheckStore("CheckedStorage..", 9),
    LoadCover("Loading Cover..", 2),
    LoadPlist("Loading Plist..", 3),
    LoadPage("Loading Content..", 4),
    Extract_EPUB("Extracting..", 5),
    LoadInteractive("Loading Interactive..", 6),
    Finished("Finished.", 7),
    Stopped("Stopped.", 8),
    Failed("Download Failed", 9);


    private LoadState(String lb, int code) {
      this.label = lb;
      this.code = code;
    }

    private String label;
    private int code;

    @Override
    public String toString() {
      return label;
    }

    public int getCode() {
      return code;
    }
  }


  /**
   * Whether the item opens from its local files only, without downloading.
   */
  public boolean isLocalOnly() {
    return false;
  }

  public abstract FileFormat getCode();
}
