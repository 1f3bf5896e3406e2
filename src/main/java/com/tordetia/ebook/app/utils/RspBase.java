package com.tordetia.ebook.app.utils;

/**
 * 服务器响应的外壳 {status, code, info, data}，由 Gson 解析。
 */
public class RspBase<T> {
    private int status;
    private int code;
    private String info;
    private T data;

    public T getData() {
        return data;
    }
}
