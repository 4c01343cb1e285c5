/*
 * Turns app-level account actions into AccountManager calls and reports each outcome to one
 * registered AccountMgrListener as an event plus a string. Each account action builds a request
 * object, queues it and returns at once. Its success or error callback later picks the event and
 * builds the string, which is JSON content, a response's toString, or the raw server error body.
 * The listener is read only when a callback runs, so registerCallback must come before the action,
 * and unRegisterCallback before the reply suppresses the report.
 */
package com.jalbebex.framework.service.account;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.common.BaseContext;
import com.jalbebex.framework.networkinterface.user.AccountManager;
import com.jalbebex.framework.service.cloudclient.user.pojo.request.Authentication;
import com.jalbebex.framework.service.cloudclient.user.pojo.request.ChangePassword;
import com.jalbebex.framework.service.cloudclient.user.pojo.request.ForgetPassword;
import com.jalbebex.framework.service.cloudclient.user.pojo.request.Register;
import com.jalbebex.framework.service.cloudclient.user.pojo.response.AuthResponse;
import com.jalbebex.framework.service.cloudclient.user.pojo.response.UpdatedUserDetails;
import com.jalbebex.framework.service.cloudclient.user.pojo.response.UserDetails;
import com.jalbebex.framework.service.cloudclient.user.pojo.response.UserReqStatusDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagement {
    /**
     * Only one listener is held; registering again replaces the previous one.
     */
    private AccountMgrListener mListener;

    /**
     * Forwards name, email, password and confirmation as a Register object. ctx only matters if
     * this is the first call that creates the AccountManager singleton.
     */
    public void registerUser(Context ctx, UserRegInfo regEntity) {
        Register newUser = new Register();

        newUser.setName(regEntity.getUserName());
        newUser.setEmail(regEntity.getEmail());
        newUser.setPassword(regEntity.getPassword());
        newUser.setConfirmPassword(regEntity.confirmpassword);

        AccountManager.getInstance(ctx).registerRequest(newUser, new Response.Listener<UserDetails>() {
            @Override
            public void onResponse(UserDetails response) {
                JSONObject response_content = new JSONObject();
                try {
                    // Chooses the reported JSON by what the response carries. A registration
                    // number gives {"registration_id":...}. Otherwise an auth token gives
                    // {"auth_token":...,"id":"42"}, with the id turned into a string. A null
                    // response, or one with neither value, reports both keys as empty strings.
                    if(response != null && response.getUniqueRegistrationNumber() != null) {
                        response_content.put("registration_id", response.getUniqueRegistrationNumber());
                    }else if(response != null && response.getAuthToken() != null){
                        response_content.put("auth_token", response.getAuthToken());
                        response_content.put("id", response.getId()+"");
                    } else {
                        response_content.put("registration_id", "");
                        response_content.put("auth_token", "");
                    }
                } catch (JSONException e) {
                    // A JSONException is only logged; the listener still gets whatever keys were
                    // added before it.
                    e.printStackTrace();
                }
                if (mListener != null) {
                    mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_REGISTERATION_SUCESS, response_content.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // When the error has no network response, such as after a timeout or lost
                    // connection, error.networkResponse is null. The resulting
                    // NullPointerException lands in the catch below, and the listener gets "Error
                    // without reason".
                    VolleyError errorResponse = new VolleyError(new String(error.networkResponse.data));
                    Log.d("ErrorResponse","Registration error response ="+errorResponse);
                    // The server body itself, e.g. {"status":422,"message":"x"}, which the
                    // listener parses as JSON.
                    String errorString = errorResponse.getMessage();
                    if (mListener != null) {
                        mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_REGISTRATION_FAILURE, errorString);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    if(mListener != null)
                    {
                        mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_REGISTRATION_FAILURE, "Error without reason");
                    }
                }
            }
        });
    }

    /**
     * Sends the login name and password; AccountManager picks the endpoint from configuration.
     */
    public void userlogin(Context ctx, UserLoginInfo loginInfo) {

        Authentication user = new Authentication(loginInfo.getUserName(), loginInfo.getPassword());

        AccountManager.getInstance(ctx).authenticationRequest(user,
                new Response.Listener<AuthResponse>() {
                    @Override
                    public void onResponse(AuthResponse response) {
                        if (mListener != null) {
                            mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_LOGIN_SUCESS, response.toString());
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            String errorString = new VolleyError(new String(error.networkResponse.data)).getMessage();
                            int responseCode = error.networkResponse.statusCode;
                            Log.d("Login Response","Status code  ="+responseCode);
                            // Status 403 is reported as USER_LOGIN_FORBIDDEN, and every other HTTP
                            // error status, such as 401 or 500, as USER_LOGIN_FAILURE. Both carry
                            // the raw response body as text.
                            if(responseCode == 403 ){
                                if (mListener != null) {
                                    mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_LOGIN_FORBIDDEN, errorString);
                                }
                            }
                            else {
                                if (mListener != null) {
                                    mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_LOGIN_FAILURE, errorString);
                                }
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                            if(mListener != null)
                            {
                                mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_LOGIN_FAILURE, "Error without reason");
                            }
                        }
                    }
                }
        );
    }

    /**
     * Sends a forgotten-password request built from the user name only; no other field of
     * passswordInfo is read. Uses the application-wide context from BaseContext rather than one
     * from the caller.
     */
    public void updateUserPassword(UserPasswordInfo passswordInfo){
        ForgetPassword forgetpwd = new ForgetPassword();
        forgetpwd.setLogin(passswordInfo.getUserName());
        AccountManager.getInstance(BaseContext.getBaseContext()).ForgetPasswordRequest(forgetpwd, new Response.Listener<UserReqStatusDetails>() {
            @Override
            public void onResponse(UserReqStatusDetails response) {
                if(mListener!=null) {
                    mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_FORGETPASSWORD_SUCCESS, response.toString());
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                if(mListener!=null){
                    // Unlike the other error paths, this one reports error.toString() instead of
                    // the server body, so it needs no network response to produce text.
                    mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_FORGETPASSWORD_FAILURE, error.toString());
                }

            }
        });
    }

    public void resetUserPassword(UserPasswordInfo passswordInfo){
        // Argument order matters: access token, current password, new password, confirmation.
        // AccountManager puts the token in the URL and clears it from the object before
        // serializing the rest.
        ChangePassword passwordExpired = new ChangePassword(passswordInfo.getAccesstoken(),passswordInfo.getCurrpassword(),passswordInfo.getNewpassword(),passswordInfo.getConfirmpassword());

        AccountManager.getInstance(BaseContext.getBaseContext()).changePasswordRequest(passwordExpired, new Response.Listener<UpdatedUserDetails>() {
            @Override
            public void onResponse(UpdatedUserDetails response) {
                if(mListener!=null) {
                    mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_CHANGEPASSWORD_SUCCESS, response.toString());
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                try {
                    // Same pattern as login: the server body becomes the message, and a missing
                    // network response falls through to the catch.
                    String errorString = new VolleyError(new String(error.networkResponse.data)).getMessage();
                    if(mListener!=null)
                    {
                        mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_CHANGEPASSSWORD_FAILURE, errorString);
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    if(mListener != null)
                    {
                        mListener.onUserLoginStatus(AccountMgrListener.accountMgmtEvent.USER_CHANGEPASSSWORD_FAILURE, "Error without reason");
                    }
                }


            }
        });
    }

    public void registerCallback(AccountMgrListener connectionListener) {
        mListener = connectionListener;
    }

    public void unRegisterCallback() {
        // Callbacks already queued still run, but they find no listener and report nothing.
        mListener = null;
    }

}
