/*
 * Plain holder of the four registration fields, filled through setters; the fields are
 * package-private, so classes in this package can read them directly.
 */
package com.jalbebex.framework.service.account;

/**
 * What the user typed on the registration screen. AccountManagement.registerUser reads it.
 */
public class UserRegInfo {
    String userName;
    String email;
    String password;
    String confirmpassword;

    public void setUserName(String name) {
        userName = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setEmail(String mail) {
        email = mail;
    }

    public String getEmail() {
        return email;
    }

    public void setPassword(String pwd) {
        password = pwd;
    }

    public String getPassword() {
        return password;
    }

    /**
     * There is no getter for the confirmation; it is reachable only through the package-private
     * field.
     */
    public void setConfirmpassword(String confirmPassword) {
        confirmpassword = confirmPassword;
    }
}
