package com.jalbebex.framework.networkinterface.user;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.jalbebex.framework.common.util.HubbleLog;
import com.jalbebex.framework.networkinterface.v1.pojo.HubbleRequest;
import com.jalbebex.framework.networkinterface.volley.GsonRequest;
import com.jalbebex.framework.networkinterface.volley.NetworkManager;
import com.jalbebex.framework.service.cloudclient.Config;
import com.jalbebex.framework.service.cloudclient.user.pojo.request.Authentication;
import com.jalbebex.framework.service.cloudclient.user.pojo.request.ChangePassword;
import com.jalbebex.framework.service.cloudclient.user.pojo.request.ForgetPassword;
import com.jalbebex.framework.service.cloudclient.user.pojo.request.Register;
import com.jalbebex.framework.service.cloudclient.user.pojo.response.AuthResponse;
import com.jalbebex.framework.service.cloudclient.user.pojo.response.UpdatedUserDetails;
import com.jalbebex.framework.service.cloudclient.user.pojo.response.UserDetails;
import com.jalbebex.framework.service.cloudclient.user.pojo.response.UserReqStatusDetails;
import com.jalbebex.framework.service.configuration.AppSDKConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class will be responsible for user account related operations such as register, authentication etc.
 */
public class AccountManager {

    /**
     * Created once; every later getInstance call returns this instance, whatever context it
     * passes.
     */
    private static AccountManager mInstance;
    private NetworkManager mNetworkManager;
    private Map<String, String> mHeaders;
    private final Gson mGSON = new Gson();
    private Context mContext;

    /**
     * Constructor - created only using getInstance method
     *
     * @param context - context for this manager
     */
    private AccountManager(Context context) {
        // The first caller's context is kept for the life of the process and is used for every
        // configuration lookup below.
        mContext = context;
        mNetworkManager = NetworkManager.getInstance(mContext);
        // Shared by every request this manager builds. ConcurrentHashMap rejects null keys and
        // values, so no header may be put with a null value.
        mHeaders = new ConcurrentHashMap<String, String>();
        Map<String,String> httpHeaders = AppSDKConfiguration.getInstance(mContext).getAppHttpHeader();
        if(httpHeaders!=null){
            mHeaders.putAll(httpHeaders);
        }
        // Set last, so it replaces any Content-Type from the app's configured headers.
        mHeaders.put("Content-Type", "application/json; charset=UTF-8");
    }

    /**
     * This method will be used to get the singleton instance for this manager which internally maintains
     * the context.
     *
     * @param context - context for this manager
     * @return instance of this manager.
     */
    public static synchronized AccountManager getInstance(Context context) {
        // The first context passed wins; later calls ignore their argument.
        if (mInstance == null) {
            mInstance = new AccountManager(context);
        }
        return mInstance;
    }

    /**
     * Method to call the Registration API of USER SERVICE.
     *
     * @param register - information needed to create the request object.
     * @param listener - listener which will receive the response object asynchronously.
     * @param errorListener - listener which will report any error.
     */
    public void registerRequest(Register register, Response.Listener<UserDetails> listener,
                                Response.ErrorListener errorListener){
        // Email verification selects the v4 endpoint; otherwise v1 is used.
        String urlRegister=Config.getApiServerUrl();
        if (AppSDKConfiguration.getInstance(mContext).getEmailVerificationStatus())
            urlRegister+="/v4/users/register"; //V4 for newer API
        else
            urlRegister+="/v1/users/register.json";

        String jsonRequest = null;
        try {
            jsonRequest = mGSON.toJson(register);
        } catch (Exception e) {
            HubbleLog.e(e.getMessage());
        }

        // Content-Length stays in the shared map between calls, so it is cleared first. If
        // serialization fails, no length is left over from an earlier body.
        mHeaders.remove("Content-Length");
        if (jsonRequest != null) {
            // Counted in bytes, not characters. For example, "é" counts as 2 in UTF-8, so
            // {"n":"é"} is 9 characters but 10 bytes.
            mHeaders.put("Content-Length", String.valueOf((jsonRequest.getBytes().length)));
        }

        // GsonRequest copies the headers when it is built, so later changes to mHeaders do not
        // alter this queued request.
        GsonRequest<UserDetails> registrationRequest = new GsonRequest<UserDetails>(
                Request.Method.POST, urlRegister, jsonRequest, UserDetails.class, mHeaders, listener, errorListener);

        // 10 s timeout and 0 retries: a registration POST that times out is reported as an error
        // and is not sent again.
        registrationRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mNetworkManager.getRequestQueue().add(registrationRequest);
    }

    /**
     * Method to call the Authentication API of USER SERVICE.
     *
     * @param authentication - information needed to create the request object.
     * @param listener - listener which will receive the response object asynchronously.
     * @param errorListener - listener which will report any error.
     */
    public void authenticationRequest(Authentication authentication, Response.Listener<AuthResponse> listener,
                                      Response.ErrorListener errorListener){
        String urlAuth=Config.getApiServerUrl();
        // Email verification is checked first. If it is set, the token-refresh endpoint is not
        // used even when that option is also on.
        if (AppSDKConfiguration.getInstance(mContext).getEmailVerificationStatus())
            urlAuth+="/v4/users/authentication_token"; //V4 for newer API
        else if (AppSDKConfiguration.getInstance(mContext).getAPITokenRefresh()) {
            urlAuth+="/v6/user_sessions/login"; //session management API.
            mHeaders.put("X-Auth-Tenant","hubble");
            mHeaders.put("X-Application-Id","YOUR_APP_ID");
            // getLogin() and getPassword() must not be null here, because the ConcurrentHashMap
            // would throw.
            mHeaders.put("X-Auth-Username",authentication.getLogin());
            mHeaders.put("X-Auth-Password",authentication.getPassword());
        }
        else
            urlAuth+="/v1/users/authentication_token.json";

        String jsonRequest = null;
        try {
            jsonRequest = mGSON.toJson(authentication);
        } catch (Exception e) {
            HubbleLog.e(e.getMessage());
        }

        mHeaders.remove("Content-Length");
        if (jsonRequest != null) {
            mHeaders.put("Content-Length", String.valueOf((jsonRequest.getBytes().length)));
        }

        GsonRequest<AuthResponse> authenticationRequest = new GsonRequest<AuthResponse>(
                Request.Method.POST, urlAuth, jsonRequest, AuthResponse.class, mHeaders, listener, errorListener);

        // 5 s timeout and 0 retries, so a failed login goes to errorListener once and is not
        // re-posted.
        authenticationRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mNetworkManager.getRequestQueue().add(authenticationRequest);
    }


    /**
     * Method fro getting user details which in return gives user id.
     * @param request the request object that has api_key set.
     * @param listener will be notified on response sync.
     * @param errorListener will be used to notify the errors.
     */
    public void getUserRequest(HubbleRequest request, Response.Listener<UserDetails> listener,
                               Response.ErrorListener errorListener){
        String urlAuth=Config.getApiServerUrl();
        urlAuth += "/v1/users/me.json";
        // With a null request the URL carries no api_key query.
        if(request != null){
            urlAuth += String.format("?api_key=%s", request.getAuthToken());
        }

        // This is a GET with no body, so a length left from an earlier POST must not be sent.
        mHeaders.remove("Content-Length");
        GsonRequest<UserDetails> getUserDetailsRequest = new GsonRequest<UserDetails>(
                urlAuth, UserDetails.class, mHeaders, listener, errorListener);
        mNetworkManager.getRequestQueue().add(getUserDetailsRequest);
    }

    /**
     * Method for changing the user's password.
     * @param password the request object that has api_key set.
     * @param listener will be notified on response sync.
     * @param errorListener will be used to notify the errors.
     */
    public void changePasswordRequest(ChangePassword password, Response.Listener<UpdatedUserDetails> listener,
                               Response.ErrorListener errorListener){
        String urlAuth=Config.getApiServerUrl();
        // The token travels as a query parameter; String.format fills the single %s.
        urlAuth += "/v1/users/me/change_password.json?api_key=%s";
        if(password != null){
            urlAuth = String.format(urlAuth, password.getAuthToken());
        }

        // Clears the token on the caller's object so it is not serialized into the body as api_key
        // (Gson omits null fields by default). It must run after the URL is built.
        password.setAuthToken(null);
        String jsonRequest = null;
        try {
            jsonRequest = mGSON.toJson(password);
        } catch (Exception e) {
            HubbleLog.e(e.getMessage());
        }

        mHeaders.remove("Content-Length");
        if (jsonRequest != null) {
            mHeaders.put("Content-Length", String.valueOf((jsonRequest.getBytes().length)));
        }

        GsonRequest<UpdatedUserDetails> changePwdUserDetailsRequest = new GsonRequest<UpdatedUserDetails>(
                Request.Method.POST, urlAuth, jsonRequest, UpdatedUserDetails.class, mHeaders, listener, errorListener);
        mNetworkManager.getRequestQueue().add(changePwdUserDetailsRequest);

    }

    /**
     * Method for requesting a forgotten password.
     * @param forgetpwd the request object that holds the user's login.
     * @param listener will be notified on response sync.
     * @param errorListener will be used to notify the errors.
     */
    public void ForgetPasswordRequest(ForgetPassword forgetpwd, Response.Listener<UserReqStatusDetails> listener,
                                      Response.ErrorListener errorListener){
        String urlAuth=Config.getApiServerUrl();
        urlAuth += "/v1/users/forgot_password.json";

        String jsonRequest = null;
        try {
            jsonRequest = mGSON.toJson(forgetpwd);
        } catch (Exception e) {
            HubbleLog.e(e.getMessage());
        }

        // Same rule as above: clear any stale length, then set it only when a body exists.
        mHeaders.remove("Content-Length");
        if (jsonRequest != null) {
            mHeaders.put("Content-Length", String.valueOf((jsonRequest.getBytes().length)));
        }

        GsonRequest<UserReqStatusDetails> ForgetPasswordRequest = new GsonRequest<UserReqStatusDetails>(
                Request.Method.POST, urlAuth, jsonRequest,UserReqStatusDetails.class, mHeaders, listener, errorListener);

        mNetworkManager.getRequestQueue().add(ForgetPasswordRequest);
    }

}
