/*
 * The event carried on the bus. Six setter names all write one name string, and the payload is
 * stored both as data and as the args array.
 */
package com.tordetia.ebook.app.utils;

/**
 * EventBus 的唯一事件类型：一个事件名加一份数据。事件名的各种写法（key、action、tag、command、
 * type、code）是同一个字段；数据的各种读法（getData、getValue、getArgs）是同一份数据。
 */
public class EventMessage<T> {

    private String key;
    private T data;
    private Object[] args;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAction() {
        return key;
    }

    public void setAction(String action) {
        this.key = action;
    }

    public String getTag() {
        return key;
    }

    public void setTag(String tag) {
        this.key = tag;
    }

    public void setCommand(String command) {
        this.key = command;
    }

    public void setType(String type) {
        this.key = type;
    }

    public void setCode(String code) {
        this.key = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        // Keeps args in step with data, so getArgs after setData(x) returns a one-element array
        // holding x.
        this.args = new Object[]{data};
    }

    /**
     * 多个值的数据；第一个值也是 getData/getValue 的结果。
     */
    @SuppressWarnings("unchecked")
    public void setData(Object... args) {
        this.args = args;
        // The first element becomes data, and a null or empty array leaves data null; for example,
        // setData("1", 2) makes getData() return "1".
        this.data = args != null && args.length > 0 ? (T) args[0] : null;
    }

    public Object getValue() {
        return data;
    }

    public Object[] getArgs() {
        return args;
    }
}
