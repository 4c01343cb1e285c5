/*
 * Screen that checks a password change locally and then sends it through AccountManagement.
 * onResume registers this activity as the account listener and onPause removes it, so the reply to
 * resetUserPassword reaches onUserLoginStatus only while the screen is in front. A click validates
 * the three fields in a fixed order and shows the first problem in tv_error. Only when every check
 * passes does it send the request with the stored access token and show a blocking progress
 * dialog, which the reply closes.
 */
package com.jalbebex.loop.ui.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.service.account.AccountManagement;
import com.jalbebex.framework.service.account.AccountMgrListener;
import com.jalbebex.framework.service.account.UserPasswordInfo;
import com.jalbebex.loop.R;
import com.jalbebex.loop.util.Log;

/**
 * Opened from Settings: the signed-in user gives the current password and a new one twice. The
 * new password follows the registration rule.
 */
public class ChangePasswordActivity extends Activity implements View.OnClickListener, AccountMgrListener {
    private static final String TAG = "LoopUI." + ChangePasswordActivity.class.getSimpleName();

    private EditText et_current, et_new, et_confirm;
    private TextView tv_error;
    private ProgressDialog mProgressDialog;
    /**
     * Created once on the first resume and kept for the activity's life. onPause relies on it
     * being set, which onResume always does first.
     */
    private AccountManagement accountManagement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(R.string.change_password_title);
        et_current = (EditText) findViewById(R.id.et_current_password);
        et_new = (EditText) findViewById(R.id.et_new_password);
        et_confirm = (EditText) findViewById(R.id.et_confirm_new_password);
        tv_error = (TextView) findViewById(R.id.tv_change_password_err);
        findViewById(R.id.btn_change_password).setOnClickListener(this);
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
        // The current password is used as typed, while the new one and its confirmation are
        // trimmed, so "abc " and "abc" match as new values.
        String current = et_current.getText().toString();
        String newPassword = et_new.getText().toString().trim();
        String confirm = et_confirm.getText().toString().trim();
        // Checks run in this order: empty field, the rule on the new password, mismatch with the
        // confirmation, then connectivity. Only the first failing check is reported.
        if (current.length() == 0 || newPassword.length() == 0 || confirm.length() == 0) {
            showError(getString(R.string.reg_msg_please_fill_all_required_fields));
        } else if (!RegisterActivity.PASSWORD_RULE.matcher(newPassword).find()) {
            showError(getString(R.string.reg_msg_password_hint));
        } else if (!newPassword.equals(confirm)) {
            showError(getString(R.string.reg_msg_confirm_password));
        } else if (!new NetworkDetector(this).isConnectingToInternet()) {
            Toast.makeText(this, R.string.enable_internet_connection, Toast.LENGTH_SHORT).show();
        } else {
            tv_error.setVisibility(View.GONE);
            UserPasswordInfo info = new UserPasswordInfo();
            // The token is whatever the sign-in flow saved under "api_key"; if none is stored,
            // null is sent.
            info.setAccesstoken(getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE)
                    .getString("api_key", null));
            info.setCurrentPassword(current);
            info.setNewPassword(newPassword);
            info.setConfirmpassword(confirm);
            accountManagement.resetUserPassword(info);
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.please_wait));
            // The dialog is not cancelable, so the user cannot leave it until a reply arrives and
            // onUserLoginStatus dismisses it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    @Override
    public void onUserLoginStatus(accountMgmtEvent event, String result) {
        Log.d(TAG, "onUserLoginStatus " + event);
        // Any event closes the dialog first. Events other than the two handled below leave the
        // screen open with no message.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (event == accountMgmtEvent.USER_CHANGEPASSWORD_SUCCESS) {
            Toast.makeText(this, R.string.change_password_done, Toast.LENGTH_SHORT).show();
            finish();
        } else if (event == accountMgmtEvent.USER_CHANGEPASSSWORD_FAILURE) {
            // Shows the server's "message" field when the body has one, and otherwise the generic
            // failure text.
            showError(LoginActivity.serverMessage(result, getString(R.string.change_password_failed)));
        }
    }

    private void showError(String message) {
        tv_error.setText(message);
        tv_error.setVisibility(View.VISIBLE);
    }
}
