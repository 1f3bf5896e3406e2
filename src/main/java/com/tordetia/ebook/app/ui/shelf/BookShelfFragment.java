/*
 * Shows the user's saved books as a pull-to-refresh list or grid and handles opening, pinning,
 * sharing, caching and deleting them. BookshelfPresenter loads, syncs and deletes the books and
 * calls back through the CollectView methods here: setBookcaseMode picks the layout and refills
 * the adapter, showBooks replaces its contents, and the progress and message methods report work.
 * When the ad configuration allows, updateTopItems inserts a placeholder entry with a reserved id,
 * at position 3 in list mode or 0 in grid mode, and tracks it with a flag per mode. Event bus
 * messages trigger reloads and refreshes, and an edit mode supports selecting and deleting several
 * books. Network and database work runs in AsyncTasks whose results are applied on the main
 * thread.
 */
package com.tordetia.ebook.app.ui.shelf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdBannerView;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.ShelfAdView;
import com.tordetia.ebook.app.adapter.CollectBookAdapter;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.rv.RecyclerArrayAdapter;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.helper.AppCleanupManager;
import com.tordetia.ebook.app.helper.AppHelper;
import com.tordetia.ebook.app.helper.ImmersiveHelper;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.presenter.BookshelfPresenter;
import com.tordetia.ebook.app.contract.CollectView;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.utils.GsonDataHelper;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.ui.BaseListFragment;
import com.tordetia.ebook.app.ui.activity.BookDetailActivity;
import com.tordetia.ebook.app.ui.activity.BookNovelDirActivity;
import com.tordetia.ebook.app.ui.activity.CommentActivity;
import com.tordetia.ebook.app.ui.activity.DownloadManagerActivity;
import com.tordetia.ebook.app.ui.activity.ImportFileActivity;
import com.tordetia.ebook.app.ui.activity.LoginActivity;
import com.tordetia.ebook.app.ui.activity.MainActivity;
import com.tordetia.ebook.app.ui.activity.WifiBookActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.TipUtil;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.widget.BookMenuDialog;
import com.tordetia.ebook.app.widget.DialogTips;
import com.tordetia.ebook.app.widget.EditActionPopup;
import com.tordetia.ebook.app.widget.MoreMenuPopup;
import com.tordetia.ebook.app.widget.ShelfModeDialog;
import com.tordetia.ebook.app.widget.SwipeItemLayout;
import com.tordetia.ebook.app.widget.easyrv.EasyRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BookShelfFragment
		extends BaseListFragment<CollectBook>
		implements Toolbar.OnMenuItemClickListener, RecyclerArrayAdapter.OnItemClickListener,
		CollectView
{
	/**
	 * Static, so every instance of the fragment shares it; new Handler() binds to the looper of
	 * the thread that loads this class. It carries the delayed refresh-done runnable and the posts
	 * that run removeSpecialItem on the main thread.
	 */
	private static Handler handler = new Handler();
	private Toolbar toolbar;
	private EasyRecyclerView recyclerView;

	private CollectBookAdapter shelfAdapter;

	private View adView;
	private AdBannerView bannerAdHelper;
	private ShelfAdView shelfAdHelper;
	private View emptyLayout;
	/**
	 * Time in milliseconds of the last refresh that actually reached the presenter; onRefresh
	 * compares against it to throttle syncing.
	 */
	private long lastRefreshTime;
	/**
	 * Set by refreshShelf and read once by onRefresh to bypass the five-minute throttle; onRefresh
	 * clears it after syncing.
	 */
	private boolean forceRefresh;
	/**
	 * True in list mode, false in grid mode; decides which placeholder (top or second) and which
	 * index updateTopItems and removeSpecialItem work with.
	 */
	private boolean listMode;
	private int itemLayoutRes;
	/**
	 * Header that wraps adView. It is kept so adCallback can remove exactly this header when the
	 * ad is closed.
	 */
	private RecyclerArrayAdapter.ItemView headerHolder;
	/**
	 * True while a refresh spinner is showing; setBookcaseMode reads it so it does not start a
	 * second refresh.
	 */
	private boolean refreshing;
	private EditActionPopup editPopup;
	private View progressDialog;
	private BookMenuDialog itemMenuDialog;
	private BookshelfPresenter presenter;
	
	private View moreTagView;
	private ImageView downloadButton;
	
	private SwipeItemLayout.OnSwipeItemTouchListener swipeListener;
	/**
	 * True while topBookTip sits in the adapter. Counts subtract one for it so only real books are
	 * measured.
	 */
	private boolean topBookAdded;
	/**
	 * List-mode placeholder entry whose collectId is TOP_BOOK_ID. It stays null unless the shelf
	 * native ad is enabled, so updateTopItems never inserts it otherwise.
	 */
	private CollectBook topBookTip;
	
	private View progressContainer;
	private TextView loadingMessage;
	
	/**
	 * Grid-mode counterpart of topBookAdded, tracking whether secondBookTip is in the adapter.
	 */
	private boolean secondBookAdded;
	private CollectBook secondBookTip;

	/**
	 * Clears the refreshing flag and hides the spinner. onRefresh posts it 2.5 s after each
	 * request, removing any pending copy first, so only the latest request's timer runs.
	 */
	private Runnable refreshDoneRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			refreshing = false;
			recyclerView.setRefreshing(false);
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_book_shelf, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Views must exist before initData, because setBookcaseMode sets a layout manager and
		// adapter on recyclerView.
		initViews();
		initData();
	}

	private void initViews()
	{
		toolbar = (Toolbar) getView().findViewById(R.id.fragment_shelf_toolbar);
		toolbar.setTitle("");
		toolbar.inflateMenu(R.menu.toolbar_menu_book_shelf);
		toolbar.setOnMenuItemClickListener(this);
		
		moreTagView = getView().findViewById(R.id.fragment_shelf_toolbar_more_tag);
		
		downloadButton = (ImageView) getView().findViewById(R.id.fragment_book_shelf_download_bt);
		downloadButton.setOnClickListener(shelfClickListener);

		recyclerView = (EasyRecyclerView) getView().findViewById(R.id.easy_recyclerview);
		// Keeps horizontal swipes on items, handled by swipeListener, from being taken as a
		// pull-to-refresh.
		recyclerView.getPtrClassicFrameLayout().disableWhenHorizontalMove(true);
		
		swipeListener = new SwipeItemLayout.OnSwipeItemTouchListener(getContext());
		recyclerView.addOnItemTouchListener(swipeListener);
		// Pull-to-refresh is refused while an item is swiped open, so dragging to close it does
		// not start a sync.
		recyclerView.setOnPtrHandlerListener(new EasyRecyclerView.OnPtrHandlerListener() {
			@Override
			public boolean canRefresh()
			{
				return !swipeListener.isSwipeOpen();
			}
		});
	}

	/**
	 * Builds the placeholder entries, creates the presenter, asks it for the shelf mode and
	 * attaches item listeners. It shows the empty view when the flag saying books were added to
	 * the shelf is unset.
	 */
	private void initData()
	{
		// topBookTip is rebuilt on each call; setNew(true) marks it when the shelf native ad's
		// close flag is set.
		if (AdConfigManager.getInstance().isShelfNativeShown())
		{
			topBookTip = new CollectBook();
			topBookTip.setCollectId(AppConstants.TOP_BOOK_ID);
			if (AdConfigManager.getInstance().isCloseFlagSet(AdConfigManager.getInstance().getShelfNative()))
			{
				topBookTip.setNew(true);
			}
		}
		
		// Unlike topBookTip, secondBookTip is created once and reused.
		if (AdConfigManager.getInstance().isCoverShown() && secondBookTip == null)
		{
			secondBookTip = new CollectBook();
			secondBookTip.setCollectId(AppConstants.SECOND_BOOK_ID);
		}

		presenter = new BookshelfPresenter(this);
		presenter.updateBookcaseMode();
		// setupAdapterListeners dereferences shelfAdapter, which is created only in
		// setBookcaseMode, so the mode update has to have run by this point.
		setupAdapterListeners();
		if (!PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false))
		{
			String ids = "";
			if (!TextUtils.isEmpty(ids))
			{
				String[] bookIds = ids.split(",");
				if (bookIds.length > 0)
				{
					addDefaultBooks(bookIds);
					return;
				}
				else
				{
					showEmptyView();
				}
			}
			else
			{
				showEmptyView();
			}
		}
	}

	/**
	 * Called when the user pulls or refreshShelf starts a refresh. It syncs through the presenter
	 * only when five minutes have passed or a forced refresh was asked for. Either way the spinner
	 * is hidden 2.5 s later.
	 */
	@Override
	public void onRefresh()
	{
		super.onRefresh();

		try
		{
			long currTime = System.currentTimeMillis();
			// 300000 ms is five minutes. Example: last sync at t, pull at t + 120000. The gap
			// 120000 < 300000 and forceRefresh is false, so nothing is synced and only the spinner
			// timer is reset.
			if (currTime - lastRefreshTime < 300000 && !forceRefresh)
			{
				handler.removeCallbacks(refreshDoneRunnable);
				handler.postDelayed(refreshDoneRunnable, 2500);
				return;
			}

			lastRefreshTime = currTime;
			// forceRefresh is passed on and then cleared, so a single refreshShelf(true) forces at
			// most one sync.
			presenter.syncBookshelf(forceRefresh);
			forceRefresh = false;

			handler.removeCallbacks(refreshDoneRunnable);
			handler.postDelayed(refreshDoneRunnable, 2500);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reacts to event bus messages by key: reload, hide the empty view, refresh on return to the
	 * foreground, simulate a shelf click, or refresh after login.
	 */
	@Override
	protected void handleEvent(EventMessage event)
	{
		String key = event.getKey();
		if ("refresh_shelf_book".equals(key))
		{
			reloadShelf();
		}
		else if ("CHECK_SHELF_BOOK_EMPTY_KEY".equals(key))
		{
			// The empty view is hidden only once books have been added to the shelf; otherwise
			// this message changes nothing.
			if (PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false))
			{
				if (emptyLayout != null)
				{
					emptyLayout.setVisibility(View.GONE);
				}
			}
		}
		else if ("SWITCH_FOREGROUND_KEY".equals(key))
		{
			// The payload must be a Boolean, or the cast throws. The refresh is unforced, so the
			// five-minute throttle in onRefresh still applies.
			boolean inForeground = (Boolean) event.getData();
			if (inForeground && shelfAdapter != null && shelfAdapter.getCount() > 0)
			{
				if (!recyclerView.getPtrClassicFrameLayout().isRefreshing())
				{
					refreshShelf(false);
				}
			}
		}
		else if (AppConstants.SHELF_CLICK_KEY.equals(key))
		{
			// Simulates a click at position 3 in list mode and 0 in grid mode, the indexes where
			// updateTopItems puts the placeholders.
			if (listMode)
			{
				onItemClick(3);
			}
			else
			{
				onItemClick(0);
			}
		}
		else if ("login_action".equals(key))
		{
			// The first argument must be a Boolean. Only true starts a refresh, and that refresh
			// is forced.
			boolean add = (Boolean) event.getArgs()[0];
			if (add)
			{
				refreshShelf(add);
			}
		}
	}

	/**
	 * Re-reads the shelf through the presenter once books have been added, hiding the empty view.
	 * Otherwise it ends at the empty view.
	 */
	private void reloadShelf()
	{
		if (PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false))
		{
			presenter.showCollectBooks();

			if (emptyLayout != null)
			{
				emptyLayout.setVisibility(View.GONE);
			}

			return;
		}

		String ids = "";
		if (!TextUtils.isEmpty(ids))
		{
			String[] bookIds = ids.split(",");
			if (bookIds.length > 0)
			{
				addDefaultBooks(bookIds);
				return;
			}
		}

		showEmptyView();
	}

	/**
	 * Adds the shelf ad as a list header only when addLocal is true and the ad configuration
	 * enables it. The ad view is loaded once, and the header is added only while the adapter has
	 * no header, so repeated calls do not stack headers.
	 */
	private void updateAdHeader(boolean addLocal)
	{
		if (AdConfigManager.getInstance().isShelfTxtOrBannerShelfShown())
		{
			if (addLocal)
			{
				if (adView == null)
				{
					loadShelfAd();
				}

				if (shelfAdapter != null && shelfAdapter.getHeaderCount() == 0)
				{
					// The header returns the same adView instance each time instead of inflating
					// one, so the loaded ad content is reused.
					headerHolder = new RecyclerArrayAdapter.ItemView() {
						@Override
						public View onCreateView(ViewGroup parent) {
							return adView;
						}

						@Override
						public void onBindView(View headerView) {

						}
					};
					shelfAdapter.addHeader(headerHolder);
				}
			}
		}
	}

	/**
	 * Fetches info for each id in the background and adds every book that parses to the shelf,
	 * with a progress message shown meanwhile.
	 */
	private void addDefaultBooks(final String[] ids)
	{
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return fetchDefaultBooks(params);
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				handleAddResult(success);
			}

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				showProgress(ResourceUtils.getString(getActivity(), R.string.main_bookshelf_add_defult_book));
			}

			// One success is enough. Example: three ids where two requests return null JSON still
			// yields true, so the shelf is shown rather than the empty view.
			protected Boolean fetchDefaultBooks(Void... params)
			{
				boolean success = false;
				for (String id : ids)
				{
					JSONObject json = HttpRequests.parseJson(ApiUrls.getInfoPageUrl(id), true, false, true);
					if (json != null)
					{
						Book book = GsonDataHelper.formBook(json);
						if (book != null)
						{
							presenter.addBookToShelf(book);
							success = true;
						}
					}
				}
				return success;
			}

			// Runs on the main thread and swaps the progress view for either the loaded books or
			// the empty view.
			protected void handleAddResult(Boolean success)
			{
				super.onPostExecute(success);
				hideProgress();
				if (success)
				{
					presenter.showCollectBooks();
				}
				else
				{
					showEmptyView();
				}
			}
		}.execute();
	}

	/**
	 * Inflates the progress ViewStub on first use only. A ViewStub can be inflated once, so the
	 * result is cached along with its message view and container.
	 */
	private void ensureProgressView()
	{
		if (progressDialog == null)
		{
			progressDialog = ((ViewStub) getView().findViewById(
					R.id.fragment_shelf_progressdialog)).inflate();
			loadingMessage = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
			
			progressContainer = progressDialog.findViewById(R.id.progress_layout);
		}
	}

	/**
	 * The stub is inflated only once; the click listeners are set again on each call.
	 * Pull-to-refresh is turned off while the empty view is shown, and showBooks turns it back
	 * on.
	 */
	private void showEmptyView()
	{
		if (emptyLayout == null)
		{
			emptyLayout = ((ViewStub) getView().findViewById(
					R.id.fragment_book_shelf_empty_layout)).inflate();
		}
		emptyLayout.findViewById(R.id.fragment_book_shelf_recommend_choiceness)
				.setOnClickListener(shelfClickListener);
		emptyLayout.findViewById(R.id.fragment_book_shelf_recommend_rank)
				.setOnClickListener(shelfClickListener);
		emptyLayout.findViewById(R.id.fragment_book_shelf_recommend_category)
				.setOnClickListener(shelfClickListener);
		emptyLayout.findViewById(R.id.fragment_book_shelf_recommend_search)
				.setOnClickListener(shelfClickListener);

		emptyLayout.setVisibility(View.VISIBLE);

		recyclerView.getPtrClassicFrameLayout().setEnabled(false);
	}

	/**
	 * Starts the spinner and records whether the coming onRefresh should bypass the throttle. It
	 * does nothing while a mode change is in progress.
	 */
	public void refreshShelf(boolean force)
	{
		if (!SampleApplicationLike.getAppClient().tempChangeMode)
		{
			forceRefresh = force;
			refreshing = true;
			recyclerView.setRefreshing(true);
		}
	}

	/**
	 * Estimates the scroll offset so it can be restored after a layout-mode change. It assumes all
	 * items have the height of the first visible one. Example: first visible position 5, height
	 * 200, top -40 gives 5 * 200 - (-40) = 1040 px. Any failure is caught and leaves the saved
	 * value unchanged.
	 */
	public void saveScrollPosition()
	{
		try
		{
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager(getActivity());
			int position = layoutManager.findFirstVisibleItemPosition();
			View firstVisibleChildView = layoutManager.findViewByPosition(position);
			int itemHeight = firstVisibleChildView.getHeight();
			int top = firstVisibleChildView.getTop();
			SampleApplicationLike.getAppClient().tempScrollY = (position * itemHeight) - top;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the adapter contents with the presenter's list. A null list leaves the contents as
	 * they are, but pull-to-refresh is re-enabled in either case.
	 */
	@Override
	public void showBooks(List<CollectBook> books)
	{
		try
		{
			if (books != null)
			{
				shelfAdapter.clear();
				shelfAdapter.addAll(books);
				// clear() removed any placeholder, so both flags are reset before updateTopItems
				// decides whether to insert one again.
				topBookAdded = false;
				secondBookAdded = false;
				updateTopItems();
				refreshAdapter();
			}
			onDataLoaded();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		recyclerView.getPtrClassicFrameLayout().setEnabled(true);
	}

	/**
	 * Inserts or removes the current mode's placeholder so that it appears only when there are
	 * enough real books and the ad is enabled. It is synchronized on the fragment together with
	 * the other adapter-changing methods.
	 */
	private synchronized void updateTopItems()
	{
		if (listMode)
		{
			if (topBookTip != null)
			{
				// Real books are the count minus the placeholder if present. Example: 3 books and
				// no placeholder gives 3 >= 3, so topBookTip goes in at position 3 and the count
				// becomes 4. After deleting down to 2 books, 3 - 1 = 2 < 3 removes it.
				if (shelfAdapter.getCount() - (topBookAdded ? 1 : 0) >= 3 && AdConfigManager.getInstance().isShelfNativeShown())
				{
					if (!topBookAdded)
					{
						topBookAdded = true;
						shelfAdapter.addTop(3, topBookTip);
					}
				}
				else
				{
					if (topBookAdded)
					{
						topBookAdded = false;
						// Removes the placeholder itself, wherever deletions above it moved it.
						shelfAdapter.remove(topBookTip);
					}
				}
			}
		}
		else
		{
			if (secondBookTip != null)
			{
				// In grid mode a single real book is enough: 1 - 0 > 0 puts secondBookTip at
				// position 0.
				if (shelfAdapter.getCount() - (secondBookAdded ? 1 : 0) > 0 && AdConfigManager.getInstance().isCoverShown())
				{
					if (!secondBookAdded)
					{
						secondBookAdded = true;
						shelfAdapter.addTop(0, secondBookTip);
					}
				}
				else
				{
					if (secondBookAdded)
					{
						secondBookAdded = false;
						shelfAdapter.remove(secondBookTip);
					}
				}
			}
		}

	}
	
	/**
	 * Removes the current mode's placeholder when the user closes or deletes it, and marks that ad
	 * closed in AdConfigManager. It acts only when the entry at the expected index carries the
	 * reserved id.
	 */
	private synchronized void removeSpecialItem()
	{
		if (listMode)
		{
			if (!topBookAdded)
			{
				return;
			}
			// Checking the id at index 3 keeps a real book from being removed if the placeholder
			// is no longer at that index.
			if (shelfAdapter.getCount() > 3 && AppConstants.TOP_BOOK_ID.equals(shelfAdapter.getItem(3).getCollectId()))
			{
				topBookAdded = false;
				shelfAdapter.remove(3);
				refreshAdapter();
				AdConfigManager.getInstance().shelfNativeClosed = true;
			}
		}
		else
		{
			if (!secondBookAdded)
			{
				return;
			}
			if (shelfAdapter.getCount() > 0 && AppConstants.SECOND_BOOK_ID.equals(shelfAdapter.getItem(0).getCollectId()))
			{
				secondBookAdded = false;
				shelfAdapter.remove(0);
				refreshAdapter();
				AdConfigManager.getInstance().coverClosed = true;
			}
		}
	}

	private synchronized void refreshAdapter()
	{
		shelfAdapter.notifyDataSetChanged();
	}

	private void onDataLoaded()
	{

	}

	/**
	 * Called by the presenter with the display mode. It configures the item layout and layout
	 * manager, refills the adapter from the presenter, restores scroll or starts a refresh, and
	 * updates the ad header. The adapter is created on the first call and only has its display
	 * mode changed on later calls.
	 */
	@Override
	public synchronized void setBookcaseMode(boolean isListMode)
	{
		// Read before anything else; the same value later gates the auto-refresh and the ad
		// header.
		boolean add = PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false);
		listMode = isListMode;
		if (isListMode)
		{
			try
			{
				// Shelf mode 0 uses the large list layout; any other value seen in list mode uses
				// the small one.
				int shelfMode = BookManager.getInstance().getShelfMode();
				if (shelfMode == 0)
				{
					itemLayoutRes = R.layout.item_book_shlef_list;
				}
				else
				{
					itemLayoutRes = R.layout.item_book_shlef_list_small;
				}

				if (shelfAdapter == null)
				{
					shelfAdapter = new CollectBookAdapter(getActivity(), itemLayoutRes, isListMode);
				}
				shelfAdapter.setDisplayMode(itemLayoutRes, isListMode);

				recyclerView.setAutoAddItem(true);
				recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
				initRecyclerView(recyclerView, shelfAdapter, true, false);

				// Refilling drops any placeholder, so the list flag is reset before updateTopItems
				// runs.
				shelfAdapter.clear();
				shelfAdapter.addAll(presenter.getCollectBooks());
				
				topBookAdded = false;
				updateTopItems();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			try
			{
				int columns;
				int mode = BookManager.getInstance().getShelfMode();
				// Mode 2 gives 3 columns with the larger grid layout; any other grid value gives 4
				// columns with the small layout.
				if (mode == 2)
				{
					itemLayoutRes = R.layout.include_book_shelf_grid;
					columns = 3;
				}
				else
				{
					itemLayoutRes = R.layout.include_book_shelf_grid_small;
					columns = 4;
				}

				if (shelfAdapter == null)
				{
					shelfAdapter = new CollectBookAdapter(getActivity(), itemLayoutRes, isListMode);
				}
				shelfAdapter.setDisplayMode(itemLayoutRes, isListMode);

				recyclerView.setAutoAddItem(false);
				StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columns,
						StaggeredGridLayoutManager.VERTICAL);
				recyclerView.setLayoutManager(layoutManager);

				shelfAdapter.clear();
				shelfAdapter.addAll(presenter.getCollectBooks());
				
				secondBookAdded = false;
				updateTopItems();

				initRecyclerView(recyclerView, shelfAdapter, true, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// tempChangeMode marks a layout switch in progress. The saved offset from
		// saveScrollPosition is restored instead of refreshing, and a zero offset is skipped.
		if (SampleApplicationLike.getAppClient().tempChangeMode)
		{
			if (SampleApplicationLike.getAppClient().tempScrollY != 0)
			{
				final RecyclerView scrollView = recyclerView.getRecyclerView();
				// Posted so the scroll runs after the new layout manager has laid out its items.
				scrollView.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							scrollView.scrollBy(0, SampleApplicationLike.getAppClient().tempScrollY);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
			}
		}
		else
		{
			// Refresh is allowed when there is no user object at all, or when the user is logged
			// in.
			boolean canRefresh = UserManager.getInstance().getUser() == null ? true : UserManager.getInstance().isLoggedIn();
			// Auto-refresh needs books added to the shelf, no refresh already running, and a
			// non-empty adapter.
			if (add && !refreshing && shelfAdapter.getCount() > 0 && canRefresh)
			{
				refreshing = true;
				recyclerView.setRefreshing(true);
			}
		}

		updateAdHeader(add);
	}

	/**
	 * Clicks and long clicks on the item body and the card layout both go to onItemClick and
	 * onItemLongClick. The delete view handles the list-mode placeholder separately from real
	 * books.
	 */
	private void setupAdapterListeners()
	{
		shelfAdapter.setOnItemClickListener(this);
		shelfAdapter.setOnItemLongClickListener(this);
		shelfAdapter.setOnInViewClickListener(R.id.item_book_shelf_layout,
				new BaseRecyclerAdapter.OnInViewClickListener() {

					@Override
					public void onInViewClick(View v, View clickedView,
							Integer position) {
						onItemClick(position);
					}
				});
		shelfAdapter.setOnInViewLongClickListener(R.id.item_book_shelf_layout,
				new BaseRecyclerAdapter.OnInViewLongClickListener() {

					@Override
					public void onInViewLongClick(View v, View clickedView,
							Integer position) {
						onItemLongClick(position);
					}
				});

		shelfAdapter.setOnInViewClickListener(R.id.item_book_shelf_delete,
				new BaseRecyclerAdapter.OnInViewClickListener() {
					@Override
					public void onInViewClick(View v, View clickedView,
											  Integer position) {
						CollectBook collectBook = shelfAdapter.getItem(position);
						// The top placeholder is closed locally through removeSpecialItem instead
						// of going through the deletion task.
						if (AppConstants.TOP_BOOK_ID.equals(collectBook.getCollectId()))
						{
							removeSpecialItem();
							return;
						}

						List<CollectBook> books = new ArrayList<CollectBook>();
						books.add(shelfAdapter.getItem(position.intValue()));
						deleteBooks(books);
					}
				});
	}
	
	/**
	 * Prefers the text-link shelf ad and falls back to the shelf banner. If neither configuration
	 * has items, adView stays null. Each helper is created once and reused.
	 */
	private void loadShelfAd()
	{
		JSONObject json = AdConfigManager.getInstance().getShelfTxtLink();
		if(AdConfigManager.getInstance().hasAdItems(json))
		{
			adView = View.inflate(getActivity(),
					R.layout.view_shelf_ad_layout, null);
			if(shelfAdHelper == null){ shelfAdHelper = new ShelfAdView(); }
			shelfAdHelper.show(adView, getActivity(), json, adCallback);
			return;
		}
		
		json = AdConfigManager.getInstance().getBannerShelf();
		if(AdConfigManager.getInstance().hasAdItems(json))
		{
			adView = View.inflate(getActivity(),
					R.layout.view_shelf_ad_layout, null);
			if(bannerAdHelper == null){ bannerAdHelper = new AdBannerView(); }
			bannerAdHelper.show(adView, getActivity(), json, adCallback);
		}
	}
	
	/**
	 * Ad ids 40 and 41 are handled the same way: the shelf banner is marked closed, the header is
	 * removed, and both ad helpers are released. Other ids are ignored.
	 */
	private AdConfigManager.AdCloseListener adCallback = new AdConfigManager.AdCloseListener() {
		@Override public void onClosed(int adId) {
			switch(adId){
			case 40:
			case 41:
				AdConfigManager.getInstance().bannerShelfClosed = true;
				if(adView != null){
					shelfAdapter.removeHeader(headerHolder);
				}
				if(shelfAdHelper != null){ shelfAdHelper.release(); }
				if(bannerAdHelper != null){ bannerAdHelper.destroy(); }
				break;
			}
		}
	};

	/**
	 * Switches the adapter into or out of selection mode. On entry it shows the action popup with
	 * zero selected and, if position is 0 or more, pre-selects that item. Pull-to-refresh and the
	 * swipe listener are turned off while editing and restored on exit.
	 */
	public void setEditMode(boolean edit, int position)
	{
		shelfAdapter.setEditMode(edit);

		if (edit)
		{
			showEditPopup();
			if (position >= 0)
			{
				ensureEditPopup();
				// toggleSelection's return value is passed to the popup as the selected count.
				editPopup.setSelectedCount(shelfAdapter.toggleSelection(position));
			}
			recyclerView.getPtrClassicFrameLayout().setEnabled(false);
		}
		else
		{
			recyclerView.getPtrClassicFrameLayout().setEnabled(true);
			hideEditPopup();
		}

		updateToolbarMenu();
		onDataLoaded();

		// Removing the swipe touch listener stops items from being swiped open while they are
		// being selected.
		if (swipeListener != null)
		{
			if (edit)
			{
				recyclerView.removeOnItemTouchListener(swipeListener);
			}
			else
			{
				recyclerView.addOnItemTouchListener(swipeListener);
			}
		}
	}

	/**
	 * May be called off the main thread, so the tip is posted to the UI thread. It returns early
	 * when the activity is missing or finishing.
	 */
	@Override
	public void showMessage(final String msg)
	{
		try
		{
			if (getActivity() == null || getActivity().isFinishing())
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						TipUtil.show(getActivity(), msg);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same body as showProgress. It shows the progress view with its message area visible and sets
	 * the text on the UI thread.
	 */
	@Override
	public void updateProgress(final String msg)
	{
		try
		{
			if (getActivity() == null || getActivity().isFinishing())
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					ensureProgressView();
					progressContainer.setVisibility(View.VISIBLE);
					progressDialog.setVisibility(View.VISIBLE);
					loadingMessage.setText(msg);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void showProgress(final String title)
	{
		try
		{
			if (getActivity() == null || getActivity().isFinishing())
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					ensureProgressView();
					progressContainer.setVisibility(View.VISIBLE);
					progressDialog.setVisibility(View.VISIBLE);
					loadingMessage.setText(title);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Hides only the outer progress view; progressContainer keeps its visibility until the next
	 * show.
	 */
	@Override
	public void hideProgress()
	{
		try
		{
			if (getActivity() == null || getActivity().isFinishing())
			{
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					ensureProgressView();
					progressDialog.setVisibility(View.GONE);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Hides search and more and shows the done action while editing, and the reverse otherwise. It
	 * also posts an event telling the main screen whether its header should be visible.
	 */
	private void updateToolbarMenu()
	{
		EventMessage mainMsg = new EventMessage();
		mainMsg.setKey("main_headview_is_visible");
		if (shelfAdapter.isEditMode())
		{
			mainMsg.setData(false);
			toolbar.getMenu().findItem(R.id.book_shelf_action_search).setVisible(false);
			toolbar.getMenu().findItem(R.id.book_shelf_action_more).setVisible(false);
			toolbar.getMenu().findItem(R.id.book_shelf_action_edit_ok).setVisible(true);
		}
		else
		{
			mainMsg.setData(true);
			toolbar.getMenu().findItem(R.id.book_shelf_action_search).setVisible(true);
			toolbar.getMenu().findItem(R.id.book_shelf_action_more).setVisible(true);
			toolbar.getMenu().findItem(R.id.book_shelf_action_edit_ok).setVisible(false);
		}
		EventBus.getDefault().post(mainMsg);
	}

	private void ensureEditPopup()
	{
		if (editPopup == null)
		{
			editPopup = new EditActionPopup(getActivity(), editClickListener);
		}
	}

	/**
	 * Anchored to the bottom via the toolbar's window. It resets the count to zero and announces
	 * the edit bar on the event bus.
	 */
	private void showEditPopup()
	{
		ensureEditPopup();
		editPopup.showAtLocation(toolbar, Gravity.BOTTOM, 0, 0);
		editPopup.setSelectedCount(0);
		postEditBarEvent(true);
	}

	private void hideEditPopup()
	{
		ensureEditPopup();
		if (editPopup != null)
		{
			editPopup.dismiss();
		}
		postEditBarEvent(false);
	}

	private void postEditBarEvent(boolean visible)
	{
		EventMessage barMsg = new EventMessage();
		barMsg.setKey(AppConstants.EDIT_BAR_VISIBLE_KEY);
		barMsg.setData(visible);
		EventBus.getDefault().post(barMsg);
	}

	/**
	 * Returns false before the adapter exists rather than throwing.
	 */
	public boolean isEditMode()
	{
		return shelfAdapter != null ? shelfAdapter.isEditMode() : false;
	}

	/**
	 * fileType 1 entries get ownBook false, which gives them the shorter menu in ItemMenuListener;
	 * every other entry gets ownBook true.
	 */
	private void showItemMenu(int position)
	{
		final CollectBook collectBook = shelfAdapter.getItem(position);
		ItemMenuListener menuListener;
		
		if (collectBook.getFileType() == 1)
		{
			menuListener = new ItemMenuListener(collectBook, false);
		}
		else
		{
			menuListener = new ItemMenuListener(collectBook, true);
		}
		
		itemMenuDialog = new BookMenuDialog(getActivity(), collectBook, menuListener);
		itemMenuDialog.show();
	}

	/**
	 * In edit mode a click toggles selection, including on a placeholder. Otherwise placeholders
	 * are ignored, a book with no first chapter id opens the detail page by id, and any other book
	 * opens the reader with the whole CollectBook.
	 */
	@Override
	public void onItemClick(int position)
	{
		try
		{
			CollectBook collectBook = shelfAdapter.getItem(position);
			if (collectBook == null)
			{
				return;
			}

			if (shelfAdapter.isEditMode())
			{
				ensureEditPopup();
				editPopup.setSelectedCount(shelfAdapter.toggleSelection(position));
			}
			else
			{
				if (AppConstants.TOP_BOOK_ID.equals(collectBook.getCollectId()) || AppConstants.SECOND_BOOK_ID.equals(collectBook.getCollectId()))
				{
					return;
				}
				
				if (TextUtils.isEmpty(collectBook.getFirstChapterId()))
				{
					Book book = new Book();
					book.setId(collectBook.getCollectId());
					Intent intent = new Intent(getActivity(), BookDetailActivity.class);
					intent.putExtra("book", book);
					ActivityNavigator.getInstance().open(getActivity(), intent);
				}
				else
				{
					Intent intent = new Intent(getActivity(), BookReadActivity.class);
					intent.putExtra("collectBook", collectBook);
					ActivityNavigator.getInstance().open(getActivity(), intent);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Always returns true so the long press is consumed. The menu opens only outside edit mode and
	 * never for placeholder entries.
	 */
	@Override
	public boolean onItemLongClick(int position)
	{
		try
		{
			String id = shelfAdapter.getItem(position).getCollectId();
			if (AppConstants.TOP_BOOK_ID.equals(id) || AppConstants.SECOND_BOOK_ID.equals(id))
			{
				return true;
			}
			if (!shelfAdapter.isEditMode())
			{
				showItemMenu(position);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Asks before deleting the book's downloaded content; only the confirm button acts.
	 */
	private void confirmDeleteDownload(final CollectBook collectBook)
	{
		final String bookId = collectBook.getCollectId();
		showTipsDialog(getContext(), getActivity().getString(R.string.download_is_delete_txt, collectBook.getName()),
				new DialogTips.ConfirmListener() {
					@Override
					public void onConfirm()
					{
						AppCleanupManager.getInstance().deleteDownload(getActivity(), bookId, collectBook.getName());
					}
				}, null, false);
	}

	/**
	 * Asks before removing a single book, then reuses the multi-book deleteBooks task with a
	 * one-element list.
	 */
	private void confirmDeleteBook(final CollectBook collectBook)
	{
		DialogTips dialog = new DialogTips(getActivity());
		dialog.setMessage(ResourceUtils.getString(getActivity(),
				R.string.main_delete_if_affirm));
		dialog.setConfirmListener(new DialogTips.ConfirmListener() {
			@Override
			public void onConfirm()
			{
				List<CollectBook> books = new ArrayList<CollectBook>();
				books.add(collectBook);
				deleteBooks(books);
			}
		});
		dialog.setCancelListener(null);
		dialog.show();
	}

	/**
	 * Pins or unpins a book. An empty stickTime gets the current time in milliseconds; otherwise
	 * it is cleared and saveTime is set to now. Every stored row with this collectId is updated,
	 * then the shelf is re-read through reloadShelf.
	 */
	private void toggleStick(CollectBook collectBook)
	{
		try
		{
			ContentValues values = new ContentValues();
			if (TextUtils.isEmpty(collectBook.getStickTime()))
			{
				values.put("stickTime", String.valueOf(System.currentTimeMillis()));
			}
			else
			{
				values.put("stickTime", "");
				values.put("saveTime", String.valueOf(System.currentTimeMillis()));
			}

			DataSupport.updateAll(CollectBook.class, values, "collectId = ?", collectBook.getCollectId());
			reloadShelf();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Copies the fields the directory screen needs from the shelf record into a new Book.
	 */
	private Book toBook(CollectBook collectBook)
	{
		Book book = new Book();
		book.setId(collectBook.getCollectId());
		book.setName(collectBook.getName());
		book.setImg(collectBook.getIcon());
		book.setCName(collectBook.getBookType());
		book.setAuthor(collectBook.getAuthor());
		book.setDesc(collectBook.getDesc());
		book.setLastChapterId(collectBook.getLastCapterId());
		book.setFirstChapterId(collectBook.getFirstChapterId());
		return book;
	}

	/**
	 * Search opens the search screen, more shows the drop-down menu under moreTagView, and done
	 * leaves edit mode.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.book_shelf_action_search:
				ImmersiveHelper.openSearch(getActivity());
				break;
			case R.id.book_shelf_action_more:
				try
				{
					MoreMenuPopup morePopup = new MoreMenuPopup(getActivity(), editClickListener);
					morePopup.showAsDropDown(moreTagView);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			case R.id.book_shelf_action_edit_ok:
				setEditMode(false, -1);
				break;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Offers a shortcut to the system network settings; cancel just closes the dialog.
	 */
	private void showNetworkTips()
	{
		DialogTips dialog = new DialogTips(getActivity());
		dialog.setTitle(ResourceUtils.getString(getActivity(), R.string.cache_tips_title_txt));
		dialog.setMessage(ResourceUtils.getString(getActivity(),
				R.string.cache_tips_no_network_txt));
		dialog.setPositiveButton(
				ResourceUtils.getString(getActivity(), R.string.cache_setting_network_txt),
				new DialogTips.ConfirmListener() {
					@Override
					public void onConfirm()
					{
						ResourceUtils.openNetworkSettings(getActivity());
					}
				});
		dialog.setNegativeButton(ResourceUtils.getString(getActivity(), R.string.main_cancel),
				null);
		dialog.show();
		dialog.setOnDismissListener(null);
	}

	/**
	 * Deletes the given books in the background, showing the progress view with its message area
	 * hidden, then removes them from the adapter on success. It runs on the thread-pool executor,
	 * so it does not queue behind tasks started with execute() such as addDefaultBooks.
	 */
	private void deleteBooks(final List<CollectBook> books)
	{
		AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params)
			{
				return deleteInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				handleDeleteResult(success);
			}

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				ensureProgressView();
				progressContainer.setVisibility(View.GONE);
				progressDialog.setVisibility(View.VISIBLE);
			}

			// Splits the books three ways: local files (fileType 1) by id, placeholder ids, and
			// all others as remote ids. Only the remote deletion's result sets success; local
			// deletion does not change it.
			protected Boolean deleteInBackground(Void... params)
			{
				boolean success = true;
				try
				{
					List<CollectBook> localBooks = new ArrayList<CollectBook>();
					List<String> specialBooks = new ArrayList<String>();

					List<String> remoteIds = new ArrayList<String>();
					for (int i = 0, size = books.size(); i < size; i++)
					{
						CollectBook collectBook = books.get(i);
						if (collectBook.getFileType() == 1)
						{
							localBooks.add(collectBook);
						}
						else
						{
							String id = collectBook.getCollectId();
							if (id.equals(AppConstants.TOP_BOOK_ID) || id.equals(AppConstants.SECOND_BOOK_ID))
							{
								specialBooks.add(id);
							}
							else
							{
								remoteIds.add(id);
							}
						}
					}

					if (remoteIds.size() > 0)
					{
						String[] ids = new String[remoteIds.size()];
						for (int i = 0; i < ids.length; i++)
						{
							ids[i] = remoteIds.get(i);
						}
						success = presenter.deleteBooks(ids);
					}

					if (localBooks.size() > 0)
					{
						String[] localIds = new String[localBooks.size()];
						for (int i = 0; i < localIds.length; i++)
						{
							localIds[i] = localBooks.get(i).getCollectId();
						}
						presenter.deleteBooksLocal(localIds);
					}

					if (specialBooks.size() > 0)
					{
						// removeSpecialItem changes the adapter, so it is posted to the main
						// thread instead of running on this worker thread.
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeSpecialItem();
							}
						});
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return success;
			}

			// On success each book is removed by object, the selection and popup count are reset,
			// and the placeholder is re-evaluated. On failure only a toast is shown.
			protected void handleDeleteResult(Boolean success)
			{
				super.onPostExecute(success);
				try
				{
					ensureProgressView();
					progressDialog.setVisibility(View.GONE);
					if (success)
					{
						ToastUtils.showToast(getActivity(), R.string.main_delete_success_txt);
						for (CollectBook collectBook : books)
						{
							shelfAdapter.remove(collectBook);
						}

						refreshAdapter();
						shelfAdapter.clearSelection();
						ensureEditPopup();
						editPopup.setSelectedCount(0);

						// Edit mode ends once no real books remain. Example: one book plus the top
						// placeholder leaves a count of 1 - 1 = 0, so setEditMode(false) runs.
						if (shelfAdapter.getCount() - (topBookAdded || secondBookAdded ? 1 : 0) == 0)
						{
							setEditMode(false, -1);
						}
						
						// Re-checked after removal, so a placeholder whose book threshold is no
						// longer met is removed.
						updateTopItems();

						onDataLoaded();
					}
					else
					{
						ToastUtils.showToast(getActivity(), R.string.main_delete_failed_txt);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Shared by the edit popup and the more-menu popup, and dispatched on the clicked view's id.
	 */
	private OnSingleClickListener editClickListener = new OnSingleClickListener()
	{

		@Override
		protected void onSingleClick(View v)
		{
			switch (v.getId())
			{
				case R.id.main_more_wifi_import_book:
				{
					Intent intent = new Intent(getActivity(), WifiBookActivity.class);
					ActivityNavigator.getInstance().open(getActivity(), intent);
				}
				break;
				case R.id.main_more_local_book:
				{
					Intent intent = new Intent(getActivity(), ImportFileActivity.class);
					ActivityNavigator.getInstance().open(getActivity(), intent);
				}
				break;
				case R.id.edit_delete_bt:
				{
					// The selected list is captured now and passed to deleteBooks only if the user
					// confirms.
					final List<CollectBook> selectedBooks = shelfAdapter.getSelectedBooks();
					if (selectedBooks.size() > 0)
					{
						DialogTips dialog = new DialogTips(getActivity());
						dialog.setMessage(ResourceUtils.getString(getActivity(),
								R.string.main_delete_if_affirm));
						dialog.setConfirmListener(new DialogTips.ConfirmListener() {
							@Override
							public void onConfirm()
							{
								deleteBooks(selectedBooks);
							}
						});
						dialog.setCancelListener(null);
						dialog.show();
					}
					else
					{
						// With nothing selected, the toast text depends on publishEnabled: a
						// literal string when set, otherwise a string resource.
						if (AdConfigManager.getInstance().publishEnabled)
						{
							ToastUtils.showToast(getActivity(), "\u8BF7\u9009\u62E9");
						}
						else
						{
							ToastUtils.showToast(getActivity(), R.string.main_please_select_book);
						}
					}
				}
				break;
				case R.id.edit_select_all_bt:
				{
					// selectAll's return value is passed to the popup as both of its counts.
					int size = shelfAdapter.selectAll();
					ensureEditPopup();
					editPopup.updateButtons(size, size);
				}
				break;
				case R.id.main_more_menu_edit:
				{
					// Edit mode opens only after books were added to the shelf and the adapter
					// holds at least one entry.
					if (PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false))
					{
						if (shelfAdapter.getCount() == 0)
						{
							return;
						}
						setEditMode(true, -1);
					}
				}
				break;
				
				case R.id.main_more_menu_mode:
				{
					if (PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false))
					{
						List<String> modes = new ArrayList<String>();
						modes.add(ResourceUtils.getString(getActivity(),
								R.string.main_list_mode_small));
						modes.add(ResourceUtils.getString(getActivity(),
								R.string.main_list_mode_big));
						modes.add(ResourceUtils.getString(getActivity(),
								R.string.main_grid_mode_small));
						modes.add(ResourceUtils.getString(getActivity(),
								R.string.main_grid_mode_big));
						
						// The dialog's position is stored directly as the shelf mode (0 to 3), and
						// the presenter is asked to apply it, which leads back to setBookcaseMode.
						ShelfModeDialog dialog = new ShelfModeDialog(getActivity(), modes, BookManager.getInstance().getShelfMode(), new BaseRecyclerAdapter.OnItemClickListener() {
							@Override
							public void onItemClick(View view, int position) {
								switch (position)
								{
									case 0:
										BookManager.getInstance().setShelfMode(0);
										presenter.updateBookcaseMode();
										break;
									case 1:
										BookManager.getInstance().setShelfMode(1);
										presenter.updateBookcaseMode();
										break;
									case 2:
										BookManager.getInstance().setShelfMode(2);
										presenter.updateBookcaseMode();
										break;
									case 3:
										BookManager.getInstance().setShelfMode(3);
										presenter.updateBookcaseMode();
										break;
								}
							}
						});
						dialog.show();
					}
				}
				break;
				
				case R.id.main_more_upload_progress:
				{
					// Both sync actions need a network connection, otherwise a settings tip is
					// shown. A logged-out user is sent to the login screen. The sync itself runs
					// only after books were added to the shelf.
					if (ResourceUtils.isNetworkAvailable(getActivity()))
					{
						if (!UserManager.getInstance().isLoggedIn())
						{
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							ActivityNavigator.getInstance().open(getActivity(), intent);
							return;
						}
						
						if (PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false))
						{
							presenter.uploadReadingRecords();
						}
					}
					else
					{
						showNetworkTips();
					}
				}
				break;
				case R.id.main_more_download_progress:
				{
					if (ResourceUtils.isNetworkAvailable(getActivity()))
					{
						if (!UserManager.getInstance().isLoggedIn())
						{
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							ActivityNavigator.getInstance().open(getActivity(), intent);
							return;
						}
						
						if (PreferenceHelper.getInstance().getBoolean("IS_ADDBOOK_TO_SHELF", false))
						{
							presenter.downloadReadingProgress();
						}
					}
					else
					{
						showNetworkTips();
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Handles the empty view's four shortcuts and the download button. The recommend and rank
	 * shortcuts pass "man" or "lady" depending on the gender mode.
	 */
	private OnSingleClickListener shelfClickListener = new OnSingleClickListener()
	{
		@Override
		protected void onSingleClick(View v)
		{
			switch (v.getId())
			{
				case R.id.fragment_book_shelf_recommend_choiceness:
					if (BookManager.getInstance().isMaleMode())
					{
						openRankList(
								ResourceUtils.getString(getActivity(),
										R.string.rank_category_recommend),
								"man", "commend");
					}
					else
					{
						openRankList(
								ResourceUtils.getString(getActivity(),
										R.string.rank_category_recommend),
								"lady", "commend");
					}
					break;
				case R.id.fragment_book_shelf_recommend_rank:
					if (BookManager.getInstance().isMaleMode())
					{
						openRankList(
								ResourceUtils.getString(getActivity(),
										R.string.rank_category_hot),
								"man", "hot");
					}
					else
					{
						openRankList(
								ResourceUtils.getString(getActivity(),
										R.string.rank_category_hot),
								"lady", "hot");
					}
					break;
				case R.id.fragment_book_shelf_recommend_category:
				{
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("type", 1003);
					startActivity(intent);
				}
				break;
				case R.id.fragment_book_shelf_recommend_search:
					ImmersiveHelper.openSearch(getActivity());
					break;
				case R.id.fragment_book_shelf_download_bt:
				{
					Intent intent = new Intent(getActivity(), DownloadManagerActivity.class);
					ActivityNavigator.getInstance().open(getActivity(), intent);
				}
				break;
			}
		}
	};
	
	/**
	 * Opens the weekly rank list with the given title, gender value and list id.
	 */
	private void openRankList(String titleName, String sex, String bid)
	{
		AppHelper.openRankListWeek(getActivity(), titleName, sex, bid);
	}

	/**
	 * Redraws the items without changing the data; safe to call before the adapter exists.
	 */
	public void refreshList()
	{
		if (shelfAdapter != null)
		{
			shelfAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Ad resume and pause are skipped during a mode change, when tempChangeMode is set.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (!SampleApplicationLike.getAppClient().tempChangeMode)
		{
			if(bannerAdHelper != null){ bannerAdHelper.resume(); }
			if(shelfAdapter != null){ shelfAdapter.resumeAds(); }
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if (!SampleApplicationLike.getAppClient().tempChangeMode)
		{
			if(bannerAdHelper != null){ bannerAdHelper.pause(); }
			if(shelfAdapter != null){ shelfAdapter.pauseAds(); }
		}
		// Closes any open item menu so it does not stay attached across the pause.
		if (itemMenuDialog != null)
		{
			itemMenuDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears every pending runnable on the shared handler, including the refresh-done timer
		// and posted removeSpecialItem calls.
		handler.removeCallbacksAndMessages(null);
		if(shelfAdHelper != null){ shelfAdHelper.release(); }
		if(bannerAdHelper != null){ bannerAdHelper.destroy(); }
		if(shelfAdapter != null){ shelfAdapter.releaseAds(); }
	}

	/**
	 * Dispatches item-menu positions, whose meaning depends on ownBook. When ownBook is true, 0 to
	 * 7 are detail, directory, comments, cache, pin, delete, delete download and share. When it is
	 * false, 0 to 3 are pin, directory, delete and share. Positions 4 to 7 act the same in both
	 * cases.
	 */
	private class ItemMenuListener implements BaseRecyclerAdapter.OnItemClickListener {

		private CollectBook collectBook;
		private boolean ownBook;

		public ItemMenuListener(CollectBook collectBook, boolean ownBook)
		{
			this.collectBook = collectBook;
			this.ownBook = ownBook;
		}
		
		@Override
		public void onItemClick(View v, int position) {
			switch (position) {
				case 0:
					if (ownBook)
					{
						Book book = new Book();
						book.setId(collectBook.getCollectId());
						Intent intent = new Intent(getActivity(),
								BookDetailActivity.class);
						intent.putExtra("book", book);
						ActivityNavigator.getInstance().open(getActivity(), intent);
					}
					else
					{
						toggleStick(collectBook);
					}
					break;
				case 1:
				{
					try
					{
						Book book = toBook(collectBook);
						if (book != null)
						{
							Intent dirIntent = new Intent(getActivity(), BookNovelDirActivity.class);
							dirIntent.putExtra("book", book);
							startActivity(dirIntent);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				case 2:
				{
					if (ownBook)
					{
						Intent intent = new Intent(getContext(), CommentActivity.class);
						intent.putExtra("id", collectBook.getCollectId());
						intent.putExtra("title", collectBook.getName());
						ActivityNavigator.getInstance().open(getContext(), intent);
					}
					else
					{
						confirmDeleteBook(collectBook);
					}
					break;
				}
				case 3:
				{
					if (ownBook)
					{
						AppCleanupManager.getInstance().cacheBook(getContext(),
								String.valueOf(collectBook.getCollectId()), collectBook.getName(), true, null);
					}
					else
					{
						AppHelper.shareBook(getContext(), collectBook.getName(), 2);
					}
					break;
				}
				case 4:
				{
					toggleStick(collectBook);
					break;
				}
				case 5:
					confirmDeleteBook(collectBook);
					break;
				case 6:
					confirmDeleteDownload(collectBook);
					break;
				case 7:
					AppHelper.shareBook(getContext(), collectBook.getName(), 2);
			}
		}
	}
}
