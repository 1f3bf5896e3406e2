/*
 * Lets a user rate a book with a star bar and sends the rating to the server. The star value is
 * doubled and truncated to an integer score, which a text line shows as it changes. Confirm needs
 * a logged-in user and a non-zero score before it posts. Without a login it opens the login screen
 * and leaves the dialog open. The dialog closes on cancel, or when the post request succeeds or
 * fails.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.CoverLoader;
import com.tordetia.ebook.app.bean.Book;
import com.tordetia.ebook.app.helper.UserManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.ui.activity.LoginActivity;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BookScoreDialog extends AppCompatDialog {

    private TextView scoreText;
    private StarBar starBar;
    /**
     * Kept so submitScore can send the book id.
     */
    private Book book;

    public BookScoreDialog(Context context, Book book) {
        super(context, R.style.signin_dialog_style);
        this.book = book;
        bindBook(book);
    }

    private void bindBook(Book book) {
        setContentView(R.layout.dialog_start_view);
        // The width is written straight into the window's attributes object to fill the parent
        // width.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        TextView titleText = (TextView) findViewById(R.id.dialog_star_title);
        BookImageView imageView = (BookImageView) findViewById(R.id.dialog_star_image);
        scoreText = (TextView) findViewById(R.id.dialog_star_value);
        // The score line starts at "0" until the star bar reports a change.
        scoreText.setText(ResourceUtils.getString(getContext(), R.string.book_detail_dialog_score_txt, "0"));

        starBar = (StarBar) findViewById(R.id.dialog_star_view);
        starBar.setOnStarChangeListener(new StarBar.OnStarChangeListener() {
            @Override
            public void onStarChange(float rating) {
                // The rating is doubled and cast to int, which truncates. For example, 3.5 stars
                // gives 7, and 2.25 stars gives 4.5, cut to 4.
                scoreText.setText(ResourceUtils.getString(getContext(), R.string.book_detail_dialog_score_txt, String.valueOf((int) (rating * 2))));
            }
        });

        titleText.setText(book.getName());
        CoverLoader.loadCover(book.getImg(), imageView);

        Button okButton = (Button) findViewById(R.id.dialog_star_ok);
        okButton.setSelected(true);
        okButton.setOnClickListener(clickHandler);
        findViewById(R.id.dialog_star_cancel).setOnClickListener(clickHandler);

    }

    private OnSingleClickListener clickHandler = new OnSingleClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_star_ok:
                    // Not logged in: the login activity is started through ActivityNavigator and
                    // nothing is submitted, so the dialog stays open.
                    if (!UserManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        ActivityNavigator.getInstance().startActivity(getContext(), intent);
                    } else {
                        // Uses the same doubling as the display. A score of 0 sends nothing and
                        // leaves the dialog open.
                        int score = (int) (starBar.getStarMark() * 2);
                        if (score != 0) {
                            submitScore(score);
                        }
                    }
                    break;
                case R.id.dialog_star_cancel:
                    dismiss();
                    break;
            }
        }
    };

    /**
     * Sends an asynchronous POST with form fields to the book action URL. The dialog closes only
     * from the callbacks below.
     */
    private void submitScore(int score) {
        Map<String, String> params = new HashMap<>();
        // The request body carries the action, the book id and the score.
        params.put("action", "vote");
        params.put("bookid", book.getId());
        params.put("score", String.valueOf(score));
        HttpRequests.newRequest(getContext(), HttpRequests.HttpMethod.post)
                .setAsync(true).url(ApiUrls.getBookActionUrl()).params(params)
                .execute(new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // The toast text comes from the top-level info field. Any exception
                            // while reading the response is printed, and the dialog still closes
                            // below.
                            JSONObject data = response.optJSONObject("data");
                            data.optInt("result");
                            String info = response.optString("info");
                            ToastUtils.show(getContext(), info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        dismiss();
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // On failure a fixed grade-failed string is shown instead of a server
                        // message, then the dialog closes.
                        ToastUtils.show(getContext(), ResourceUtils.getString(getContext(), R.string.book_detail_dialog_grade_failed_txt));
                        dismiss();
                    }
                });
    }
}
