package com.jalbebex.framework.service.account;

/**
 * define the interface for account manager. APP to define the interface here and internally SDK
 * will call this interface whenever AccountManger receive any events.
 *
 */
public interface AccountMgrListener {

    /**
     * Hold the events related to user Account
     *
     */
    public enum accountMgmtEvent {
        /**
         * Constant names keep their spelling as is; callers match on these exact identifiers.
         */
        USER_REGISTERATION_SUCESS,
        USER_REGISTRATION_FAILURE,
        USER_LOGIN_SUCESS,
        USER_LOGIN_FAILURE,
        USER_LOGOUT_SUCCESS,
        USER_LOGOUT_FAILURE,
        /**
         * Raised when login returns HTTP 403.
         */
        USER_LOGIN_FORBIDDEN,
        USER_FETCH_SESSIONS_SUCCESS,
        USER_FETCH_SESSIONS_FAIL,
        USER_RENEW_SESSION_SUCCESS,
        USER_RENEW_SESSION_FAIL,
        USER_DELETE_SESSION_SUCCESS,
        USER_DELETE_SESSION_FAIL,
        USER_ACCOUNT_STATUS_UPDATE,
        USER_CHANGEPASSWORD_SUCCESS,
        USER_CHANGEPASSSWORD_FAILURE,
        USER_FORGETPASSWORD_SUCCESS,
        USER_FORGETPASSWORD_FAILURE,
        USER_OFFER_AVAILABLE,
        USER_OFFER_NOT_AVAILABLE,
        USER_NAME_EXIST,
        USER_NAME_NOT_EXIST,
        USER_EMAIL_EXIST,
        USER_EMAIL_NOT_EXIST,

    };

    /**
     * received the events when user login to the server.
     *
     * @param event
     * @param response
     */
    public void onUserLoginStatus(accountMgmtEvent event, String response);
}
