/*
 * Plain data object filled by Gson. Several fields have only getters: bookStatus, lastTime,
 * updateTime, categoryType, bookVote and both related-book lists, so only parsing sets them. Every
 * nested class also implements Serializable, because Java serialization of the "book" extra fails
 * if any field's type is not serializable.
 */
package com.tordetia.ebook.app.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 服务器上的书（详情、列表、排行），由 Gson 解析，字段名即 JSON 的键；作为 "book" 附加数据在
 * 界面间传递。书城首页也用它表示一个分类（id、name），categoryType 是行的样式。
 */
public class Book implements Serializable {
    private String id;
    private String name;
    private String img;
    private String author;
    /**
     * Gson matches the field name, so the JSON key is "cName"; the accessor names getCName and
     * setCName have no effect on parsing.
     */
    private String cName;
    private String desc;
    private String bookStatus;
    private String firstChapterId;
    private String lastChapterId;
    private String lastChapter;
    private String lastTime;
    private String updateTime;
    /**
     * A second score, separate from bookVote's score. This one also has a setter, while the vote's
     * score can only come from parsing.
     */
    private float score;
    /**
     * An int, so it reads 0 when the JSON has no categoryType key.
     */
    private int categoryType;
    private BookVoteBean bookVote;
    /**
     * Gson leaves these lists null when their keys are missing, so an absent list and an empty one
     * differ.
     */
    private List<SameCategoryBooksNameBean> sameCategoryBooks;
    private List<SameUserBooksNameBean> sameUserBooks;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getCName() {
        return cName;
    }

    public void setCName(String cName) {
        this.cName = cName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public String getFirstChapterId() {
        return firstChapterId;
    }

    public void setFirstChapterId(String firstChapterId) {
        this.firstChapterId = firstChapterId;
    }

    public String getLastChapterId() {
        return lastChapterId;
    }

    public void setLastChapterId(String lastChapterId) {
        this.lastChapterId = lastChapterId;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public String getLastTime() {
        return lastTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public BookVoteBean getBookVote() {
        return bookVote;
    }

    public List<SameCategoryBooksNameBean> getSameCategoryBooks() {
        return sameCategoryBooks;
    }

    public List<SameUserBooksNameBean> getSameUserBooks() {
        return sameUserBooks;
    }

    /**
     * 评分（满分 10）。
     */
    public static class BookVoteBean implements Serializable {
        /**
         * Defaults to 0 when the vote object has no score key.
         */
        private float score;

        public float getScore() {
            return score;
        }
    }

    /**
     * 同类书籍。
     */
    public static class SameCategoryBooksNameBean implements Serializable {
        private String id;
        private String name;
        private String img;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImg() {
            return img;
        }
    }

    /**
     * 同作者书籍。
     */
    public static class SameUserBooksNameBean implements Serializable {
        /**
         * Same-author entries also carry the author and the latest chapter name, which
         * same-category entries do not.
         */
        private String id;
        private String name;
        private String img;
        private String author;
        private String lastChapter;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImg() {
            return img;
        }

        public String getAuthor() {
            return author;
        }

        public String getLastChapter() {
            return lastChapter;
        }
    }
}
