/*
 * Sign-in screen that sends either a login or a password-reset request through AccountManagement
 * and reacts to the reply in onUserLoginStatus. The listener is registered in onResume and removed
 * in onPause, so only a foreground screen gets replies. Each request opens a non-cancelable
 * progress dialog, which the next reply dismisses. A successful login must carry a non-empty
 * auth-token in its JSON body; the token goes to SignInUtil and the launcher replaces this screen.
 * serverMessage is shared with the change-password screen for reading error bodies.
 */
package com.jalbebex.loop.ui.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.service.account.AccountManagement;
import com.jalbebex.framework.service.account.AccountMgrListener;
import com.jalbebex.framework.service.account.UserLoginInfo;
import com.jalbebex.framework.service.account.UserPasswordInfo;
import com.jalbebex.loop.R;
import com.jalbebex.loop.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen: user name or e-mail and password, a "forgot password" link that mails a reset
 * for the typed login, and a link to the registration screen.
 */
public class LoginActivity extends Activity implements View.OnClickListener, AccountMgrListener {
    private static final String TAG = "LoopUI." + LoginActivity.class.getSimpleName();

    private EditText et_login, et_password;
    private TextView tv_loginerr;
    private ProgressDialog mProgressDialog;
    private NetworkDetector networkDetector;
    private AccountManagement accountManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_login = (EditText) findViewById(R.id.et_login_username);
        et_password = (EditText) findViewById(R.id.et_login_password);
        tv_loginerr = (TextView) findViewById(R.id.tv_loginerr);
        ((Button) findViewById(R.id.btn_login)).setOnClickListener(this);
        findViewById(R.id.tv_forgot_password).setOnClickListener(this);
        findViewById(R.id.tv_signup).setOnClickListener(this);
        // Built on the application context, so it does not hold on to this activity.
        networkDetector = new NetworkDetector(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (accountManagement == null) {
            accountManagement = new AccountManagement();
        }
        accountManagement.registerCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        accountManagement.unRegisterCallback();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            String login = et_login.getText().toString().trim();
            // The login is trimmed but the password is not, so leading or trailing spaces are sent
            // as part of the password.
            String password = et_password.getText().toString();
            if (login.length() == 0 || password.length() == 0) {
                Toast.makeText(this, R.string.reg_msg_please_fill_all_required_fields, Toast.LENGTH_SHORT).show();
                return;
            }
            // Connectivity is checked only after the fields, so an empty form gets the fill-in
            // message even when offline.
            if (!networkDetector.isConnectingToInternet()) {
                Toast.makeText(this, R.string.enable_internet_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            tv_loginerr.setVisibility(View.GONE);
            UserLoginInfo info = new UserLoginInfo();
            info.setUserName(login);
            info.setPassword(password);
            accountManagement.userlogin(getApplicationContext(), info);
            showProgress(R.string.signing_in);
        } else if (id == R.id.tv_forgot_password) {
            String login = et_login.getText().toString().trim();
            if (login.length() == 0) {
                Toast.makeText(this, R.string.forgot_password_enter_login, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!networkDetector.isConnectingToInternet()) {
                Toast.makeText(this, R.string.enable_internet_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            UserPasswordInfo info = new UserPasswordInfo();
            // Only the user name is filled in, so the reset is requested for the login as
            // currently typed.
            info.setUserName(login);
            accountManagement.updateUserPassword(info);
            showProgress(R.string.please_wait);
        } else if (id == R.id.tv_signup) {
            startActivity(new Intent(this, RegisterActivity.class));
            // Finishing removes this screen, so Back from registration does not return here.
            finish();
        }
    }

    @Override
    public void onUserLoginStatus(accountMgmtEvent event, String result) {
        // Every event dismisses the dialog first, including events this switch ignores.
        dismissProgress();
        Log.d(TAG, "onUserLoginStatus " + event);
        switch (event) {
            case USER_LOGIN_SUCESS: {
                String authToken = null;
                try {
                    // AuthResponse gives "{ auth-token: <token>, unique_registration_id:<id> }".
                    authToken = new JSONObject(result).getString("auth-token");
                } catch (JSONException | NullPointerException e) {
                    Log.e(TAG, "No token in login response");
                }
                // A result that is null, not JSON, or without auth-token ends here with the
                // generic failure, and the user stays signed out.
                if (TextUtils.isEmpty(authToken)) {
                    showError(getString(R.string.err_login_failed));
                    return;
                }
                // The name is re-read from the field at reply time. commit writes synchronously,
                // so it is stored before the launcher starts.
                getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE).edit()
                        .putString("user_name", et_login.getText().toString().trim()).commit();
                SignInUtil.signInCompleted(this, authToken);
                startActivity(new Intent(this, LauncherActivity.class));
                finish();
                break;
            }
            case USER_LOGIN_FAILURE:
            case USER_LOGIN_FORBIDDEN:
                showError(serverMessage(result, getString(R.string.err_login_failed)));
                break;
            case USER_FORGETPASSWORD_SUCCESS:
                Toast.makeText(this, R.string.forgot_password_sent, Toast.LENGTH_LONG).show();
                break;
            case USER_FORGETPASSWORD_FAILURE:
                Toast.makeText(this, R.string.forgot_password_failed, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * The server's "message" from an error body, or the fallback when there is none.
     */
    static String serverMessage(String result, String fallback) {
        try {
            // optString returns "" for a missing key. {"message":"Wrong password"} gives "Wrong
            // password", while {"code":401} and a non-JSON body such as "oops" both give the
            // fallback.
            String message = new JSONObject(result).optString("message");
            return TextUtils.isEmpty(message) ? fallback : message;
        } catch (JSONException | NullPointerException e) {
            return fallback;
        }
    }

    private void showError(String message) {
        tv_loginerr.setText(message);
        tv_loginerr.setVisibility(View.VISIBLE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showProgress(int messageRes) {
        // Any earlier dialog is closed first, so mProgressDialog tracks at most one.
        dismissProgress();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(messageRes));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void dismissProgress() {
        // Skipped once the activity is finishing or destroyed, because the dialog's window belongs
        // to the activity's window.
        if (!isFinishing() && !isDestroyed() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After super's default handling, Back opens the launch screen instead of leaving the app
        // at whatever lay below.
        startActivity(new Intent(this, LaunchScreenActivity.class));
        finish();
    }
}
