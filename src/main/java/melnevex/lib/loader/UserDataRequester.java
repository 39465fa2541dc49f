/*
 * Holds per-user state for a session: the user name, the mode, the flag returned by isAllowed,
 * cancel and state flags, lazily created settings and lists of loaders and tasks. The find methods
 * look an entry up by key and, on a miss, create and remember one, so later calls with the same
 * key get the same object. The load methods each get a RequestTask from the session's BookApi and
 * pass it to dispatch or dispatchList, which set a callback forwarding the result to the caller
 * and then start the task.
 */
package melnevex.lib.loader;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncLastPageInfo;
import melnevex.lib.data.AccountInfo;
import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.data.UserSubscriptionInfo;
import melnevex.lib.data.UserWishListInfo;
import melnevex.lib.loader.action.ActionType;
import melnevex.lib.ui.touch.model.IssueInfo;

public class UserDataRequester
{
	private Session service;
	private String userName;
	private int mode;
	private boolean guestFlag;
	/**
	 * Set once by cancel and never cleared.
	 */
	private boolean cancelled;
	private UserLoader loader;
	private SettingsStore settings;
	/**
	 * Caches filled by the find methods; entries are only ever added, never removed, so they live
	 * as long as this requester.
	 */
	private List<PageListLoader2> issueEntries = new ArrayList<PageListLoader2>();
	private List<EpubInfoLoader> viewEntries = new ArrayList<EpubInfoLoader>();
	private List<SubscriptionTask> nameEntries = new ArrayList<SubscriptionTask>();
	private List<PreviewTask> catalogEntries = new ArrayList<PreviewTask>();
	private List<MagazineIssueTask> rangeEntries = new ArrayList<MagazineIssueTask>();
	/**
	 * Positions 0 and 1 hold remove actions with first arguments 0 and 1, and positions 2 to 4
	 * hold complete actions with 0, 1 and 3. getRemoveAction and getCompleteAction pick by
	 * position, so reordering changes their results.
	 */
	private ActionType[] actionTypes = new ActionType[] {
			new ActionType(0, "remove"),
			new ActionType(1, "remove"),
			new ActionType(0, "complete"),
			new ActionType(1, "complete"),
			new ActionType(3, "complete")};
	/**
	 * getSubscriptions returns this list itself, so callers fill it directly; clearSubscriptions
	 * empties it and findSubscriptionByMagazine searches it.
	 */
	private List<UserSubscriptionInfo> subscriptions = new ArrayList<UserSubscriptionInfo>();

	private AccountInfoSource statistics = new AccountInfoSource();

	private StateFlags flags;

	private class StateFlags
	{
		boolean stateA = false;
		boolean stateB = false;
		boolean stateC = false;
		boolean stateD = false;
		boolean stateE = false;
		boolean stateF = false;
		boolean stateG = false;
		boolean stateH = false;
		boolean stateI = false;
	}

	public UserDataRequester(Session service, String userName, int mode, boolean flag)
	{
		this.service = service;
		this.userName = userName;
		this.mode = mode;
		this.guestFlag = flag;
		flags = new StateFlags();
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void cancel()
	{
		this.cancelled = true;
	}

	public boolean isStateI() {
		return flags.stateI;
	}

	public boolean isStateA() {
		return flags.stateA;
	}

	public boolean isStateB() {
		return flags.stateB;
	}

	public boolean isStateC() {
		return flags.stateC;
	}

	public boolean isStateD() {
		return flags.stateD;
	}

	public boolean isStateF() {
		return flags.stateF;
	}

	public boolean isStateE() {
		return flags.stateE;
	}

	public void markStateB() {
		flags.stateB = true;
	}

	public void markStateC() {
		flags.stateC = true;
	}

	public void markStateD() {
		flags.stateD = true;
	}

	public void markStateF() {
		flags.stateF = true;
	}

	public void markStateE() {
		flags.stateE = true;
	}

	public void markStateI() {
		flags.stateI = true;
	}

	public void setStateA(boolean value) {
		flags.stateA = value;
	}

	/**
	 * A null user name throws inside the try and so counts as not logged in. "d" in exact case and
	 * "guest" in any case also count as logged out; for example, "Guest" gives false and "D" gives
	 * true.
	 */
	public boolean isLoggedIn() {
		boolean flag = false;
		try {
			if (!userName.equals("d") && !userName.toLowerCase().equals("guest")) {
				flag = true;
			}
		} catch (Exception e) {
			// a missing user name counts as not logged in
		}
		return flag;
	}

	/**
	 * The store is created on the first call and the same instance is returned afterwards.
	 */
	public SettingsStore getSettings()
	{
		if (settings == null)
		{
			settings = new SettingsStore();
		}
		return settings;
	}

	/**
	 * Searches linearly with matchesIssue; on a miss a new loader is created and appended, so an
	 * issue keeps one shared loader.
	 */
	public EpubInfoLoader findViewEntry(IssueInfo issue)
	{
		EpubInfoLoader view = null;
		for (EpubInfoLoader item : viewEntries)
		{
			if (item.matchesIssue(issue))
			{
				view = item;
				break;
			}
		}
		if (view == null) {
			view = new EpubInfoLoader(issue);
			viewEntries.add(view);
		}
		return view;
	}

	/**
	 * Compares the cache's issue code with each entry's getIssueCode2. A match is returned even if
	 * it was built from a different cache object; only a miss builds a new entry from the given
	 * cache.
	 */
	public PageListLoader2 findIssueEntry(PListCache cache)
	{
		PageListLoader2 tmp;
		PageListLoader2 entry = null;
		int n = issueEntries.size();
		for (int i = 0; i < n; i++)
		{
			tmp = issueEntries.get(i);
			if (cache.getIssue().getIssueCode().equals(tmp.getIssueCode2()))
			{
				entry = tmp;
				break;
			}
		}
		if (entry == null) {
			entry = new PageListLoader2(cache);
			issueEntries.add(entry);
		}

		return entry;
	}

	/**
	 * The parameter, not the userName field, is the key. entry is reset to null after each
	 * mismatch, so after the loop it is non-null only when a match broke out; with no entries, a
	 * new task is always made.
	 */
	public SubscriptionTask findNameEntry(String userName)
	{
		SubscriptionTask entry = null;
		int n = this.nameEntries.size();
		for (int i = 0; i < n; i++)
		{
			entry = nameEntries.get(i);
			if (userName.equals(entry.getUserId()))
			{
				break;
			}
			else
			{
				entry = null;
			}
		}
		if (entry == null) {
			entry = new SubscriptionTask(userName);
			nameEntries.add(entry);
		}
		return entry;
	}

	/**
	 * Only id is compared. key and format are used only when a new PreviewTask is created, so a
	 * later call with the same id but another format gets the first task.
	 */
	public PreviewTask findCatalogEntry(String id, String key, int format)
	{
		PreviewTask catalog = null;
		int n = catalogEntries.size();
		for(int i = 0; i < n; i++)
		{
			catalog = catalogEntries.get(i);
			if (id.equals(catalog.getBookId()))
			{
				break;
			}
			else
			{
				catalog = null;
			}
		}
		if (catalog == null) {
			catalog = new PreviewTask(id, key, format);
			catalogEntries.add(catalog);
		}
		return catalog;
	}


	/**
	 * Builds a candidate first and compares it with isSameQuery. The candidate is stored and
	 * returned only when no entry matches; otherwise the matching entry is returned and the
	 * candidate is dropped.
	 */
	public MagazineIssueTask findRangeEntry(String shopCode, String key, int page, int count)
	{
		MagazineIssueTask query = new MagazineIssueTask(shopCode, key, page, count);
		for (MagazineIssueTask item : rangeEntries)
		{
			if (item.isSameQuery(query))
			{
				return item;
			}
		}
		rangeEntries.add(query);

		return query;
	}

	/**
	 * Format 0 gives the remove action at position 0, and any other format the one at position 1.
	 */
	public ActionType getRemoveAction(int format)
	{
		return format == 0 ? actionTypes[0] : actionTypes[1];
	}

	/**
	 * Formats 0 and 2 map to position 2 and format 3 to position 4; any other format, such as 1 or
	 * -1, falls to position 3.
	 */
	public ActionType getCompleteAction(int format)
	{
		ActionType action;
		if (format == 0 || format == 2)
		{
			action = actionTypes[2];
		}
		else if (format == 3)
		{
			action = actionTypes[4];
		}
		else
		{
			action = actionTypes[3];
		}
		return action;
	}

	public AccountInfoSource getStatistics()
	{
		return statistics;
	}

	public String getUserName() {
		return userName;
	}

	public int getMode() {
		return mode;
	}

	public boolean isAllowed() {
		return guestFlag;
	}

	public List<UserSubscriptionInfo> getSubscriptions() {
		return subscriptions;
	}

	public void clearSubscriptions() {
		subscriptions.clear();
	}

	/**
	 * Returns the first subscription whose magazine code equals code, or null; a null code throws
	 * NullPointerException once the list is non-empty.
	 */
	@Deprecated
	public UserSubscriptionInfo findSubscriptionByMagazine(String code) {
		int n = subscriptions.size();
		UserSubscriptionInfo subscription;
		for (int i = 0; i < n; i++) {
			subscription = subscriptions.get(i);
			if (code.equals(subscription.getMagazineCode())) {
				return subscription;
			}
		}
		return null;
	}

	@Deprecated
	public void loadAccount(Context context, final ResultCallback<AccountInfo> callback)
	{
		// Takes the AccountInfoSource through the session's requester rather than this instance's
		// statistics field, then builds the task from that source's own getSource value.
		AccountInfoSource source = Session.getInstance().getUserDataRequester().getStatistics();
		RequestTask<AccountInfo> task = source.createTask(source.getSource());
		dispatch(context, callback, "", task);
	}

	/**
	 * Each of these loaders only picks a BookApi call and hands the resulting task to dispatch;
	 * the userName parameter, not the field, is the one sent.
	 */
	@Deprecated
	public void loadWishList(Context context, final ResultCallback<UserWishListInfo> callback, String userName)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserWishListInfo> task = api.submitUserWishBook(userName);
		dispatch(context, callback, userName, task);
	}

	@Deprecated
	public void loadWishListByIssue(Context context, final ResultCallback<UserWishListInfo> callback, String userName)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserWishListInfo> task = api.submitUserWishMagazine(userName);
		dispatch(context, callback, userName, task);
	}

	@Deprecated
	public void loadWishListByStatus(Context context, final ResultCallback<UserWishListInfo> callback, String userName)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserWishListInfo> task = api.removeUserWishBook(userName);
		dispatch(context, callback, userName, task);
	}

	@Deprecated
	public void loadWishListByGenre(Context context, final ResultCallback<UserWishListInfo> callback, String userName)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserWishListInfo> task = api.removeUserWishMagazine(userName);
		dispatch(context, callback, userName, task);
	}

	@Deprecated
	public void loadFollowers(Context context, final ResultCallback<UserFollowInfo> callback, String userName, int page)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserFollowInfo> task = api.submitUserFollowBookCategory(userName, page);
		dispatch(context, callback, userName, task);
	}

	@Deprecated
	public void loadFollowing(Context context, final ResultCallback<UserFollowInfo> callback, String userName, int page)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserFollowInfo> task = api.submitUserFollowMagazineCategory(userName, page);
		dispatch(context, callback, userName, task);
	}

	@Deprecated
	public void loadFollowedShops(Context context, final ResultCallback<UserFollowInfo> callback, String userName, int page)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserFollowInfo> task = api.submitUserFollowAuthor(userName, page);
		dispatch(context, callback, userName, task);
	}
	@Deprecated
	public void loadFollowedAuthors(Context context, final ResultCallback<UserFollowInfo> callback, String userName, int page)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserFollowInfo> task = api.submitUserFollowPublisher(userName, page);
		dispatch(context, callback, userName, task);
	}

	/**
	 * These loaders likewise differ only in which BookApi call builds the task, with page passed
	 * through unchanged.
	 */
	public void loadFollowsPage(Context context, final ResultCallback<UserFollowInfo> callback, String userName, int page)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserFollowInfo> task = api.unFollowBookCategory(userName, page);
		dispatch(context, callback, userName, task);
	}
	public void loadFollowsPageSorted(Context context, final ResultCallback<UserFollowInfo> callback, String userName, int page)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserFollowInfo> task = api.unFollowMagazineCategory(userName, page);
		dispatch(context, callback, userName, task);
	}
	public void loadFollowsPageFiltered(Context context, final ResultCallback<UserFollowInfo> callback, String userName, int page)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserFollowInfo> task = api.unFollowAuthor(userName, page);
		dispatch(context, callback, userName, task);
	}
	public void loadFollowsPageCount(Context context, final ResultCallback<UserFollowInfo> callback, String userName, int page)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserFollowInfo> task = api.unFollowPublisher(userName, page);
		dispatch(context, callback, userName, task);
	}
	public void loadSyncLastPage(Context context, final ResultCallback<UserSyncLastPageInfo> callback, String userName)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserSyncLastPageInfo> task = api.getSyncLastPageInfo(userName);
		dispatch(context, callback, userName, task);
	}
	public void loadWishListPageAt(Context context, final ResultCallback<UserWishListInfo> callback, String userName, int id)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserWishListInfo> task = api.submitSyncLastPage(userName, id);
		dispatch(context, callback, userName, task);
	}
	/**
	 * This is the only loader whose result is a list, so it goes through dispatchList with a
	 * ResultListCallback.
	 */
	public void loadSyncBookmarks(Context context, final ResultListCallback<UserSyncBookMarkInfo> callback, String userName)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<List<UserSyncBookMarkInfo>> task = api.getSyncBookMarkInfo(userName);
		dispatchList(context, callback, userName, task);
	}
	public void loadWishListFiltered(Context context, final ResultCallback<UserWishListInfo> callback, String userName, int page, int limit, int rev, String sortBy)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserWishListInfo> task = api.submitSyncBookMark(userName, page, limit, rev, sortBy);
		dispatch(context, callback, userName, task);
	}
	/**
	 * Only shopId is passed to the API call.
	 */
	public void loadWishListAt(Context context, final ResultCallback<UserWishListInfo> callback, String userName, int shopId)
	{
		BookApi api = Session.getInstance().getBookApi();
		RequestTask<UserWishListInfo> task = api.removeUserSyncBookMark(shopId);
		dispatch(context, callback, userName, task);
	}
	/**
	 * Works like dispatch but for tasks whose data is a list.
	 */
	public <E> void dispatchList(Context context, final ResultListCallback<E> callback, String name, RequestTask<List<E>> task)
	{
		task.setCallback(new RequestCallback<List<E>>()
		{
			@Override
			public void onBegin()
			{

			}

			@Override
			public void onResult(Result<List<E>> result)
			{
				if (callback != null)
				{
					callback.onResult(result);
				}
			}
		});
		task.start(context);
	}

	/**
	 * Wraps the caller's callback in a RequestCallback that ignores onBegin and forwards every
	 * result unchanged, failures included; a null callback is allowed and the task still runs. The
	 * callback is set before start so that no result arrives without it.
	 */
	public <E> void dispatch(Context context, final ResultCallback<E> callback, String name, RequestTask<E> task)
	{
		task.setCallback(new RequestCallback<E>()
		{
			@Override
			public void onBegin()
			{

			}

			@Override
			public void onResult(Result<E> result)
			{
				if (callback != null)
				{
					callback.onResult(result);
				}
			}
		});
		task.start(context);
	}

	/**
	 * ResultCallback receives single-value results and ResultListCallback receives list results,
	 * each as passed through by dispatch or dispatchList.
	 */
	public interface ResultCallback<T>
	{
		void onResult(Result<T> result);
	}

	public interface ResultListCallback<T>
	{
		void onResult(Result<List<T>> result);
	}
}
