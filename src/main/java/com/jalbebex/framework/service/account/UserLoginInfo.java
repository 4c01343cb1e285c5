package com.jalbebex.framework.service.account;

/**
 * Login name (user name or e-mail) and password given on the log-in screen.
 */
public class UserLoginInfo {
    String userName;
    String password;

    public void setUserName(String name) {
        userName = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassword(String pwd) {
        password = pwd;
    }

    public String getPassword() {
        return password;
    }
}
