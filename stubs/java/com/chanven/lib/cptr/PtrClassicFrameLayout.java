/*
 * Stand-in for the chanven pull-to-refresh library (com.chanven.lib:cptr), which is not served:
 * the "classic" layout, a PtrFrameLayout with a text header that tells the pull state and the
 * time of the last refresh. The time is kept per relate object class in SharedPreferences.
 */
package com.chanven.lib.cptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PtrClassicFrameLayout extends PtrFrameLayout {
    private final TextView headerText;
    private final SharedPreferences prefs;
    private String timeKey;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = context.getSharedPreferences("cptr_classic_last_update", Context.MODE_PRIVATE);
        headerText = new TextView(context);
        headerText.setGravity(Gravity.CENTER);
        headerText.setTextColor(0xFF666666);
        headerText.setTextSize(13);
        setHeaderView(headerText);
        onPositionChanged(0, false, false);
    }

    public void setLastUpdateTimeRelateObject(Object object) {
        timeKey = object.getClass().getName();
    }

    @Override
    protected void onPositionChanged(int offset, boolean overHeader, boolean refreshing) {
        String state = refreshing ? "正在刷新..." : overHeader ? "松开刷新" : "下拉刷新";
        long last = timeKey == null ? 0 : prefs.getLong(timeKey, 0);
        if (last > 0) {
            state += "\n上次更新：" + DateFormat.format("MM-dd HH:mm", last);
        }
        headerText.setText(state);
    }

    @Override
    protected void onRefreshComplete() {
        if (timeKey != null) prefs.edit().putLong(timeKey, System.currentTimeMillis()).apply();
    }
}
