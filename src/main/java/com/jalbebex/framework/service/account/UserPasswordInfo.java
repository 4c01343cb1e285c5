/*
 * Holds the inputs for AccountManagement's password operations. resetUserPassword reads the token
 * and all three passwords, while updateUserPassword reads only the user name.
 */
package com.jalbebex.framework.service.account;

public class UserPasswordInfo {
    /**
     * Fields are package-private, so classes in this package can read them without the getters;
     * all start as null.
     */
    String confirmpassword;
    String currpassword;
    String newpassword;
    String accesstoken;
    String userName;

    public void setCurrentPassword(String currentPassword){
        currpassword = currentPassword;
    }
    public String getCurrpassword(){
        return currpassword;
    }

    public void setNewPassword(String newPassword){
        newpassword = newPassword;
    }
    public String getNewpassword(){
        return newpassword;
    }
    public void setConfirmpassword(String confirmPassword){
        confirmpassword = confirmPassword;
    }
    public String getConfirmpassword(){
        return confirmpassword;
    }

    public void setAccesstoken(String token){
        accesstoken = token;
    }
    public String getAccesstoken(){
        return accesstoken;
    }

    public void setUserName(String name){
        userName = name;
    }
    public String getUserName(){
        return userName;
    }
}
