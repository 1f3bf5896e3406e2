/*
 * Funnels the typed rank result into one untyped abstract handler.
 */
package com.tordetia.ebook.app.callback;

import com.tordetia.ebook.app.bean.Rank;

import java.util.List;

/**
 * 通用的结果回调；作为 RankCallback 传入时，把排行榜列表（或失败时的 null）交给 onResult(Object)。
 */
public abstract class ResultCallback implements RankCallback {

    public abstract void onResult(Object result);

    @Override
    public void onResult(List<Rank> ranks) {
        // Casting selects onResult(Object); without the cast, the call would bind to this same
        // overload and recurse forever.
        onResult((Object) ranks);
    }
}
