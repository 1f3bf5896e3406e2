/*
 * A single-method interface, so it can be implemented with a lambda.
 */
package com.tordetia.ebook.app.callback;

import com.tordetia.ebook.app.bean.Rank;

import java.util.List;

/**
 * 排行榜列表的结果；失败时为 null。
 */
public interface RankCallback {
    void onResult(List<Rank> ranks);
}
