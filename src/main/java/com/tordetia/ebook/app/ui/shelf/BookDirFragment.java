/*
 * init stores the book, the reading chapter and the tabs flag, and onCreateView then wires the
 * tabs and calls refresh. refresh loads chapters and bookmarks on a background thread and hands
 * them to showChapters and showBookMarks on the main thread. Both lists, the sort order and the
 * bookMarkTab flag are shared with the inner adapter. showList redraws whichever list the flag
 * selects. init has to run before onCreateView, because the tabs row and refresh both read what it
 * stores.
 */
package com.tordetia.ebook.app.ui.shelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.bean.BookMark;
import com.tordetia.ebook.app.bean.ChapterBean;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.contract.ChapterView;
import com.tordetia.ebook.app.helper.ChapterManager;
import com.tordetia.ebook.app.ui.book.BookReadActivity;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A book's catalogue: its chapters (volume names as headers, the chapter being read marked) and,
 * when asked for, its bookmarks under a second tab. Sort order 0 lists the chapters from the
 * first, 1 from the last. A tap opens the chapter (or bookmark's page): the reader that opened the
 * catalogue gets it back as the result "chapterId"/"page"; otherwise the reader is started there.
 * A long tap on a bookmark removes it.
 */
public class BookDirFragment extends Fragment implements ChapterView {

    /**
     * Read only in onCreateView to show or hide the tabs row; bookmarks are loaded either way.
     */
    private boolean showBookMarks;
    private Book book;
    /**
     * Compared with each chapter's oid to mark the row being read and to pick the scroll target.
     */
    private String readChapterId;
    /**
     * 0 or 1; chapters is always held in the current order, so a change of order reverses it in
     * place.
     */
    private int sortOrder;
    /**
     * Decides which list DirAdapter draws, its view type and its item count.
     */
    private boolean bookMarkTab;

    private final List<ChapterBean> chapters = new ArrayList<>();
    private final List<BookMark> bookMarks = new ArrayList<>();

    private RecyclerView recyclerView;
    private TextView emptyText;
    private View progress;
    private TextView chapterTab;
    private TextView markTab;
    /**
     * Built with the fragment, so showList can notify it even before the view exists.
     */
    private DirAdapter adapter = new DirAdapter();

    public BookDirFragment() {
    }

    /** Called before the fragment is attached. */
    public void init(boolean flag, Book book, String readChapterId) {
        // Later calls do not redraw anything: the tabs row has already been set and refresh must
        // be called again.
        this.showBookMarks = flag;
        this.book = book;
        this.readChapterId = readChapterId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_dir, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.book_dir_recyclerview);
        emptyText = (TextView) view.findViewById(R.id.book_dir_empty_txt);
        progress = view.findViewById(R.id.book_dir_progress);
        chapterTab = (TextView) view.findViewById(R.id.book_dir_tab_chapter);
        markTab = (TextView) view.findViewById(R.id.book_dir_tab_mark);
        // With the row gone, only the chapters tab (selected just below) can be seen.
        view.findViewById(R.id.book_dir_tabs).setVisibility(showBookMarks ? View.VISIBLE : View.GONE);
        chapterTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(false);
            }
        });
        markTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(true);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Starts on the chapters tab before loading, so the first result is drawn as chapters.
        selectTab(false);
        refresh();
        return view;
    }

    /** Reads the chapters and bookmarks again. */
    public void refresh() {
        // Before onCreateView the views do not exist, so this is a no-op; onCreateView calls
        // refresh itself.
        if (book == null || recyclerView == null) {
            return;
        }
        // While the progress view is visible, showList keeps the empty text hidden.
        showLoading();
        final String bookId = book.getId();
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void... params) {
                List<ChapterBean> list = DataSupport.where("novelId = ?", bookId).find(ChapterBean.class);
                // Falls back only when no chapter rows are stored for this book; any other book
                // has its list fetched through BookReadActivity.fetchChapterList.
                if (list.isEmpty()) {
                    // A local file (fileType 1, its path as icon) is split as the reader splits it.
                    CollectBook local = DataSupport.where("collectId = ?", bookId).findFirst(CollectBook.class);
                    list = local != null && local.getFileType() == 1
                            ? ChapterManager.getInstance().loadChapters(bookId, local.getIcon(), local.getName(), BookReadActivity.LOCAL_SYNC_THRESHOLD)
                            : BookReadActivity.fetchChapterList(bookId);
                }
                // Bookmarks are ordered newest first by their time column.
                List<BookMark> marks = DataSupport.where("novelId = ?", bookId).order("time desc").find(BookMark.class);
                // AsyncTask has one result type, so index 0 carries the chapters and index 1 the
                // bookmarks; onPostExecute casts them in that order.
                return new Object[]{list, marks};
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void onPostExecute(Object[] result) {
                // If the fragment left its activity during the load, the result is dropped rather
                // than bound to gone views.
                if (!isAdded()) {
                    return;
                }
                // Progress is hidden first, so the showList calls that follow can show the empty
                // text when a list is empty.
                hideLoading();
                showChapters((List<ChapterBean>) result[0]);
                showBookMarks((List<BookMark>) result[1]);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same order is a no-op. Otherwise the held list is flipped: A,B,C at order 0 becomes C,B,A at
     * order 1.
     */
    public void setSortOrder(int order) {
        if (sortOrder != order) {
            sortOrder = order;
            Collections.reverse(chapters);
            showList();
        }
    }

    @Override
    public void showChapters(List<ChapterBean> list) {
        chapters.clear();
        if (list != null) {
            chapters.addAll(list);
        }
        // Incoming lists run from the first chapter, so order 1 reverses them here.
        if (sortOrder == 1) {
            Collections.reverse(chapters);
        }
        showList();
        // Scrolls only while the chapters tab is shown. The index is taken in the current order,
        // so with 10 chapters at order 1 the third chapter sits at index 7.
        if (!bookMarkTab) {
            for (int i = 0; i < chapters.size(); i++) {
                if (!TextUtils.isEmpty(readChapterId) && readChapterId.equals(chapters.get(i).getOid())) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(i, 0);
                    break;
                }
            }
        }
    }

    @Override
    public void showBookMarks(List<BookMark> list) {
        // A null list leaves the bookmarks empty.
        bookMarks.clear();
        if (list != null) {
            bookMarks.addAll(list);
        }
        showList();
    }

    @Override
    public void showLoading() {
        // Null until onCreateView has run.
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter's view type and count follow the flag, so showList's full notify rebinds every
     * row in the other layout.
     */
    private void selectTab(boolean marks) {
        bookMarkTab = marks;
        chapterTab.setSelected(!marks);
        markTab.setSelected(marks);
        showList();
    }

    private void showList() {
        // Without a view there is nothing to draw; the lists still hold the data.
        if (recyclerView == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        int count = bookMarkTab ? bookMarks.size() : chapters.size();
        emptyText.setText(bookMarkTab ? R.string.book_dir_no_mark_txt : R.string.book_dir_no_chapter_txt);
        // The empty text shows only for an empty list with no load running: 0 bookmarks after
        // loading shows the no-mark text, but not while progress is visible.
        emptyText.setVisibility(count == 0 && (progress == null || progress.getVisibility() != View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    /** Opens the reader at the chapter and page. */
    private void jump(String chapterId, int page) {
        Activity activity = getActivity();
        // A detached fragment or a bookmark without a chapter does nothing.
        if (activity == null || TextUtils.isEmpty(chapterId)) {
            return;
        }
        // getCallingActivity is non-null only when the host was started for a result, so the
        // chapter and page go back to that caller.
        if (activity.getCallingActivity() != null) {
            Intent data = new Intent();
            data.putExtra("chapterId", chapterId);
            data.putExtra("page", page);
            activity.setResult(Activity.RESULT_OK, data);
        } else {
            Intent intent = new Intent(activity, BookReadActivity.class);
            intent.putExtra("book", book);
            intent.putExtra("chapterId", chapterId);
            intent.putExtra("page", page);
            startActivity(intent);
        }
        // Closes the catalogue in both branches, after the result is set or the reader is started.
        activity.finish();
    }

    private void removeBookMark(BookMark mark) {
        // LitePal takes string arguments, hence the page as text; every row with the same book,
        // chapter and page is deleted, not just this one.
        DataSupport.deleteAll(BookMark.class, "novelId = ? and chapterId = ? and page = ?",
                mark.getNovelId(), mark.getChapterId(), String.valueOf(mark.getPage()));
        // Drops the tapped object from the list shown here without querying again.
        bookMarks.remove(mark);
        showList();
        ToastUtils.show(getContext(), ResourceUtils.getString(getContext(), R.string.book_read_mark_removed_txt));
        // Posts the "refresh_bookmark_tablayout" action on the default EventBus for its
        // subscribers.
        EventMessage<String> msg = new EventMessage<>();
        msg.setAction("refresh_bookmark_tablayout");
        EventBus.getDefault().post(msg);
    }

    private class DirAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The type is the same for every position, so each tab's rows use their own layout.
         */
        @Override
        public int getItemViewType(int position) {
            return bookMarkTab ? 1 : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 1 ? R.layout.item_book_dir_mark : R.layout.item_book_dir_chapter;
            View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            // ViewHolder is abstract, so an empty subclass holds the view, and views are looked up
            // at bind time.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            if (bookMarkTab) {
                // Bookmark rows show the chapter name, the text and the time formatted as
                // yyyy-MM-dd HH:mm; listeners are set again on each bind because rows are
                // recycled.
                final BookMark mark = bookMarks.get(position);
                ((TextView) view.findViewById(R.id.item_dir_mark_chapter_txt)).setText(mark.getChapterName());
                ((TextView) view.findViewById(R.id.item_dir_mark_content_txt)).setText(mark.getContent());
                ((TextView) view.findViewById(R.id.item_dir_mark_time_txt)).setText(
                        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(mark.getTime())));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jump(mark.getChapterId(), mark.getPage());
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Returning true consumes the long press, so no click follows it.
                        removeBookMark(mark);
                        return true;
                    }
                });
                return;
            }
            final ChapterBean chapter = chapters.get(position);
            TextView name = (TextView) view.findViewById(R.id.item_dir_chapter_name_txt);
            name.setText(chapter.getName());
            // A row whose url is this marker is a volume header: bold, in the volume color and not
            // tappable.
            boolean volume = "ROLLNAME_LAYOUT_KEY".equals(chapter.getUrl());
            boolean reading = !TextUtils.isEmpty(readChapterId) && readChapterId.equals(chapter.getOid());
            name.setTypeface(volume || reading ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // The reading color wins over the volume color when a row is both.
            name.setTextColor(ContextCompat.getColor(view.getContext(),
                    reading ? R.color.book_dir_reading_color : volume ? R.color.book_dir_volume_color : R.color.book_dir_chapter_color));
            view.findViewById(R.id.item_dir_chapter_reading_txt).setVisibility(reading ? View.VISIBLE : View.GONE);
            // Chapter rows have no long-tap action.
            view.setOnLongClickListener(null);
            // Headers get no click listener; chapters open at page 1.
            view.setOnClickListener(volume ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jump(chapter.getOid(), 1);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts only the list of the tab being shown.
            return bookMarkTab ? bookMarks.size() : chapters.size();
        }
    }
}
