/*
 * Shows a screen-wide dialog at the bottom of the screen listing shelf display modes as text rows,
 * with the current mode marked selected. The constructor stores the context, selected index and
 * listener before calling initViews and then fillAdapter. fillAdapter needs the RecyclerView that
 * initViews finds. Tapping a row passes the view and position to the optional listener and
 * dismisses; cancel only dismisses.
 */
package com.tordetia.ebook.app.widget;

import android.content.Context;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.adapter.base.BaseRecyclerAdapter;
import com.tordetia.ebook.app.adapter.base.BaseViewHolder;
import com.tordetia.ebook.app.utils.OnSingleClickListener;

import java.util.List;

/**
 * 选择书架样式的弹窗
 */
public class ShelfModeDialog extends AppCompatDialog {
    private Context context;
    private RecyclerView recyclerView;
    /**
     * Index into modeList of the row drawn as selected. A value outside the list, such as -1,
     * marks no row. It stays fixed while the dialog is open.
     */
    private int selectedPosition;
    private BaseRecyclerAdapter.OnItemClickListener itemClickListener;

    public ShelfModeDialog(Context context,List<String> modeList,int selectedPosition,
                           BaseRecyclerAdapter.OnItemClickListener itemClickListener) {
        super(context, R.style.signin_dialog_style);

        setContentView(R.layout.dialog_select_shelf_mode);

        Window window = getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        //设置宽度
        params.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(params);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.anim_popup_dir_icon);
        // These fields are set before initViews and fillAdapter run, because the adapter is built
        // with context and its rows read selectedPosition when bound.
        this.context = context;
        this.selectedPosition = selectedPosition;
        this.itemClickListener = itemClickListener;

        initViews();
        fillAdapter(modeList);
    }

    private void initViews() {
        recyclerView = (RecyclerView)findViewById(R.id.dialog_select_shelf_list_mode_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        findViewById(R.id.dialog_cancel).setOnClickListener(cancelListener);
    }

    private void fillAdapter(List<String> modeList){
        ShelfModeAdapter adapter = new ShelfModeAdapter(context);
        adapter.addAll(modeList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // With a null listener a row tap only closes the dialog.
                if(itemClickListener != null){
                    itemClickListener.onItemClick(view,pos);
                }
                dismiss();
            }
        });
    }

    /**
     * The switch acts only on dialog_cancel. Any other view this handler is attached to does
     * nothing.
     */
    private OnSingleClickListener cancelListener = new OnSingleClickListener(){
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()){
                case R.id.dialog_cancel:
                    dismiss();
                    break;
            }
        }
    };

    public class ShelfModeAdapter extends BaseRecyclerAdapter<String> {

        public ShelfModeAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemLayoutId(int viewType) {
            return R.layout.item_textview_layout;
        }

        @Override
        public void convert(BaseViewHolder holder, int position, String item) {
            TextView textView = holder.getView(R.id.item_simple_txt);
            textView.setText(item);
            // Selection is compared per row at bind time. With selectedPosition 1, row 1 is
            // selected and rows 0 and 2 are not. Setting false explicitly clears a selected state
            // left on a recycled view.
            textView.setSelected(selectedPosition == position);
        }
    }
}
