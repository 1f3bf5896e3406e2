/*
 * Reader settings screen for choosing one of five screen-off modes and switching four on/off
 * options. In onCreate each control reads its starting state from BookManager, or from
 * ImmersiveHelper for immersion. Each click writes the new value straight back. Changes to
 * immersion or fullscreen also hand an EventMessage to the default EventBus. The highlighted mode
 * is always rebuilt from BookManager.getScreenOffMode() by refreshModeSelection.
 */
package com.tordetia.ebook.app.ui.book;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.helper.ImmersiveHelper;
import com.tordetia.ebook.app.ui.BaseActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.tordetia.ebook.app.utils.ResourceUtils;

/**
 * 更多设置界面
 */
public class BookMoreSetActivity extends BaseActivity {

	/**
	 * Five mutually exclusive mode views, matching stored modes 0, 1, 2, 3 and 4 in that order.
	 */
	private TextView systemModeView;
	private TextView oneModeView;
	private TextView twoModeView;
	private TextView threeModeView;
	private TextView keepModeView;

	/**
	 * Toggle images whose selected state means the option is on.
	 */
	private ImageView volumeFlipBox;
	private ImageView immersionBox;
	private ImageView fullscreenNextBox;
	private ImageView fullscreenBox;

	private OnSingleClickListener clickListener = new OnSingleClickListener() {
		@Override
		protected void onSingleClick(View v) {
			switch (v.getId()) {
				case R.id.activity_screen_close_mode_system: {
					// Clicking the mode that is already selected writes nothing. Otherwise the
					// mode number is stored, and the highlight is rebuilt from the stored value.
					if (!systemModeView.isSelected()) {
						BookManager.getInstance().setScreenOffMode(0);
						refreshModeSelection();
					}
					break;
				}
				case R.id.activity_screen_close_mode_one: {
					if (!oneModeView.isSelected()) {
						BookManager.getInstance().setScreenOffMode(1);
						refreshModeSelection();
					}
					break;
				}
				case R.id.activity_screen_close_mode_two: {
					if (!twoModeView.isSelected()) {
						BookManager.getInstance().setScreenOffMode(2);
						refreshModeSelection();
					}
					break;
				}
				case R.id.activity_screen_close_mode_three: {
					if (!threeModeView.isSelected()) {
						BookManager.getInstance().setScreenOffMode(3);
						refreshModeSelection();
					}
					break;
				}
				case R.id.activity_screen_close_mode_keep: {
					if (!keepModeView.isSelected()) {
						BookManager.getInstance().setScreenOffMode(4);
						refreshModeSelection();
					}
					break;
				}
				// The row layout and the image itself toggle the same option, so a tap on either
				// one behaves the same.
				case R.id.activity_volume_flip_page_layout:
				case R.id.cb_volume_flip_page: {
					// Flips the selected state first, then stores the new state. Storage therefore
					// always matches what is shown, for example selected false→true stores true.
					volumeFlipBox.setSelected(volumeFlipBox.isSelected()
							? false : true);
					BookManager.getInstance().setVolumeFlipPage(volumeFlipBox.isSelected());
					break;
				}
				case R.id.activity_immersion_read_layout:
				case R.id.cb_immersion_read: {
					immersionBox.setSelected(immersionBox.isSelected()
							? false : true);

					// Immersion is stored through ImmersiveHelper rather than BookManager.
					ImmersiveHelper.setImmersive(immersionBox.isSelected());
					//通知阅读界面更新沉浸模式
					EventMessage msg = new EventMessage<>();
					// The immersion and fullscreen messages share this action string. Only the
					// data value, EVENT_IMMERSION_READ or EVENT_FULLSCREEN, tells them apart.
					msg.setAction("BOOKREAD_IMMERSION_READ");
					msg.setData(AppConstants.EVENT_IMMERSION_READ);
					org.greenrobot.eventbus.EventBus.getDefault().post(msg);
					break;
				}
				case R.id.activity_fullscreen_click_next_layout:
				case R.id.cb_fullscreen_click_next: {
					fullscreenNextBox.setSelected(fullscreenNextBox.isSelected()
							? false : true);
					BookManager.getInstance().setFullscreenClickNext(fullscreenNextBox.isSelected());
					break;
				}
				case R.id.activity_fullscreen_layout:
				case R.id.cb_fullscreen_mode: {
					fullscreenBox.setSelected(fullscreenBox.isSelected()
							? false : true);
					BookManager.getInstance().setFullscreenMode(fullscreenBox.isSelected());

					//通知阅读界面更新全屏模式
					EventMessage msg = new EventMessage<>();
					msg.setAction("BOOKREAD_IMMERSION_READ");
					msg.setData(AppConstants.EVENT_FULLSCREEN);
					org.greenrobot.eventbus.EventBus.getDefault().post(msg);
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When BookManager reports landscape reading, this screen is locked to landscape and the
		// swipe-back gesture is switched off.
		if (!BookManager.getInstance().isPortrait()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getSwipeBackLayout().setEnableGesture(false);
		}

		// The layout must be set before initViews, because initViews looks every view up by id.
		setContentView(R.layout.activity_book_more_set);
		initViews();

		// Must come after initViews, because these fields are assigned there.
		immersionBox.setSelected(ImmersiveHelper.isImmersive());
		volumeFlipBox.setSelected(BookManager.getInstance().isVolumeFlipPage());
		fullscreenNextBox.setSelected(BookManager.getInstance().isFullscreenClickNext());
		fullscreenBox.setSelected(BookManager.getInstance().isFullscreenMode());
		refreshModeSelection();
	}

	private void initViews() {
		// The title comes from the menu string with every ">" character removed.
		initTopBarOnlyTitle(R.id.book_more_set_actionbar,
				ResourceUtils.getString(this, R.string.book_menu_more_set_txt)
						.replaceAll(">", ""));

		systemModeView = (TextView) findViewById(R.id.activity_screen_close_mode_system);
		oneModeView = (TextView) findViewById(R.id.activity_screen_close_mode_one);
		twoModeView = (TextView) findViewById(R.id.activity_screen_close_mode_two);
		threeModeView = (TextView) findViewById(R.id.activity_screen_close_mode_three);
		keepModeView = (TextView) findViewById(R.id.activity_screen_close_mode_keep);
		systemModeView.setOnClickListener(clickListener);
		oneModeView.setOnClickListener(clickListener);
		twoModeView.setOnClickListener(clickListener);
		threeModeView.setOnClickListener(clickListener);
		keepModeView.setOnClickListener(clickListener);

		volumeFlipBox = (ImageView) findViewById(R.id.cb_volume_flip_page);
		volumeFlipBox.setOnClickListener(clickListener);
		findViewById(R.id.activity_volume_flip_page_layout)
				.setOnClickListener(clickListener);

		immersionBox = (ImageView) findViewById(R.id.cb_immersion_read);
		immersionBox.setOnClickListener(clickListener);

		// The immersion row is shown, and its click wired, only when checkNavigationBar returns
		// true. The image's own listener is set either way.
		if (ImmersiveHelper.checkNavigationBar(this)) {
			findViewById(R.id.activity_immersion_read_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.activity_immersion_read_layout)
					.setOnClickListener(clickListener);
		}

		fullscreenNextBox = (ImageView) findViewById(R.id.cb_fullscreen_click_next);
		fullscreenNextBox.setOnClickListener(clickListener);
		findViewById(R.id.activity_fullscreen_click_next_layout)
				.setOnClickListener(clickListener);

		fullscreenBox = (ImageView) findViewById(R.id.cb_fullscreen_mode);
		fullscreenBox.setOnClickListener(clickListener);
		findViewById(R.id.activity_fullscreen_layout)
				.setOnClickListener(clickListener);
	}

	private void refreshModeSelection() {
		// Clears every mode view, then selects the one for the stored mode. A stored value outside
		// 0 to 4 leaves all five unselected.
		systemModeView.setSelected(false);
		oneModeView.setSelected(false);
		twoModeView.setSelected(false);
		threeModeView.setSelected(false);
		keepModeView.setSelected(false);
		switch (BookManager.getInstance().getScreenOffMode()) {
			case 0:
				systemModeView.setSelected(true);
				break;
			case 1:
				oneModeView.setSelected(true);
				break;
			case 2:
				twoModeView.setSelected(true);
				break;
			case 3:
				threeModeView.setSelected(true);
				break;
			case 4:
				keepModeView.setSelected(true);
				break;
			default:
				break;
		}
	}

	/**
	 * No menu items are handled.
	 */
	@Override
	protected void onItemMenuSelected(MenuItem item) {

	}

	@Override
	protected int getToolBarMenuView() {
		// Returns 0, so no toolbar menu resource id is supplied.
		return 0;
	}

	/**
	 * No event messages are handled by this screen.
	 */
	@Override
	protected void onEventCallback(EventMessage msg) {

	}
}
