/*
 * Plain holder for a user's session fields, with a login flag that is false until set.
 */
package com.su.music.model;

/**
 * 用户信息（登录状态）
 */
public class UserInfo {
    public String sid;
    public String nickname;
    public String avatar;
    public String uid;
    public boolean isLoggedIn = false;
}
