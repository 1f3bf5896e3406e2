/*
 * A LitePal row for the signed-in account. Name and pwd can be read and written, while userid is
 * write-only here, and avatar has no setter, so it stays null unless loaded from the database.
 */
package com.tordetia.ebook.app.bean;

import org.litepal.crud.DataSupport;

/**
 * 保存的登录用户（表 User，只保留一行）。
 */
public class User extends DataSupport {
    private String name;
    private String pwd;
    private String userid;
    private String avatar;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAvatar() {
        return avatar;
    }
}
