package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 用户新建书单的草稿（表 CreateBookList）；退出登录时整表清空。
 * One row per book of a draft: the draft's listId (that of its "my_draftBox" BookElement), the
 * book as CreateBookListActivity shows it, and the note written for it.
 */
public class CreateBookList extends DataSupport {
    private String listId;
    private String bookId;
    private String name;
    private String img;
    private String author;
    private String cName;
    private String lastChapter;
    private String note;

    public CreateBookList() {
    }

    public CreateBookList(String listId, Book book, String note) {
        this.listId = listId;
        this.bookId = book.getId();
        this.name = book.getName();
        this.img = book.getImg();
        this.author = book.getAuthor();
        this.cName = book.getCName();
        this.lastChapter = book.getLastChapter();
        this.note = note;
    }

    public String getBookId() {
        return bookId;
    }

    public String getNote() {
        return note;
    }

    public Book toBook() {
        Book book = new Book();
        book.setId(bookId);
        book.setName(name);
        book.setImg(img);
        book.setAuthor(author);
        book.setCName(cName);
        book.setLastChapter(lastChapter);
        return book;
    }
}
