/*
 * Used both as a Gson target for server book lists and as a LitePal row saved locally under a
 * type. compareTo orders by updateTime so that sorting a list puts the newest first.
 */
package com.tordetia.ebook.app.bean;

import com.google.gson.annotations.SerializedName;

import org.litepal.crud.DataSupport;

import java.io.Serializable;

/**
 * 书单。服务器的书单用首字母大写的键（ListId、Title、Cover/ImgUrl、Description…），由 Gson 解析；
 * 本地按 type 保存："my_release"、"my_draftBox"、"my_collect"。自然顺序是更新时间从新到旧。
 */
public class BookElement extends DataSupport implements Serializable, Comparable<BookElement> {
    /**
     * Gson reads the primary name or any alternate when parsing, but writes only the primary name,
     * such as "ListId", when serializing.
     */
    @SerializedName(value = "ListId", alternate = {"listId", "listid"})
    private String listId;
    @SerializedName(value = "Title", alternate = {"title"})
    private String title;
    @SerializedName(value = "Description", alternate = {"description"})
    private String description;
    /**
     * A server list that sends its image as "ImgUrl" still fills cover.
     */
    @SerializedName(value = "Cover", alternate = {"ImgUrl", "cover"})
    private String cover;
    @SerializedName(value = "BookCount", alternate = {"bookCount"})
    private int bookCount;
    @SerializedName(value = "CommendImage", alternate = {"commendImage"})
    private String commendImage;
    @SerializedName(value = "UserName", alternate = {"userName"})
    private String userName;
    @SerializedName(value = "ForMan", alternate = {"forMan"})
    private boolean forMan;
    @SerializedName(value = "AddTime", alternate = {"addTime"})
    private String addTime;
    @SerializedName(value = "UpdateTime", alternate = {"updateTime"})
    private String updateTime;
    /**
     * Has no SerializedName, so Gson uses the key "type"; it is mainly set locally through
     * setType.
     */
    private String type;

    public String getListId() {
        return listId;
    }

    public void setListId(String listId) {
        this.listId = listId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public int getBookCount() {
        return bookCount;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public String getCommendImage() {
        return commendImage;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setForMan(boolean forMan) {
        this.forMan = forMan;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int compareTo(BookElement other) {
        // A null updateTime is treated as "", which puts such elements after all others; for
        // example, with mine "" and theirs "x", the result is positive.
        String mine = updateTime == null ? "" : updateTime;
        String theirs = other.updateTime == null ? "" : other.updateTime;
        // Arguments are reversed for descending order: for A "b" and B "a", A.compareTo(B) is
        // "a".compareTo("b"), which is negative, so A sorts first. Plain string order matches time
        // order only for fixed-width text; "9:00" sorts after "10:00".
        return theirs.compareTo(mine);
    }
}
