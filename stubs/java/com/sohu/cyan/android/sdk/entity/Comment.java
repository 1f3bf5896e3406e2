/*
 * Stand-in for the Sohu Cyan (Changyan) comment SDK's Comment (the SDK is not served): one
 * comment of a topic. create_time is in milliseconds.
 */
package com.sohu.cyan.android.sdk.entity;

public class Comment {
    public long comment_id;
    public String content;
    public long create_time;
    public int support_count;
    public Passport passport;
}
