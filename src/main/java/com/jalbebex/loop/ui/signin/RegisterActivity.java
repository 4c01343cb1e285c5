/*
 * Runs the sign-up screen. It collects a username, an email, a password and its confirmation, and
 * checks each field as the user types or leaves it. When the name or email field loses focus while
 * online, it asks the API server whether that value is already taken. Tapping create account runs
 * validate, which repeats the local checks in a fixed order and also honours the server's last
 * taken-flags, then hands a UserRegInfo to AccountManagement and shows a blocking progress dialog.
 * The outcome comes back through onUserLoginStatus, which is registered only between onResume and
 * onPause. Shared preferences carry the stored username, api key and consent flags between these
 * steps.
 */
package com.jalbebex.loop.ui.signin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalbebex.framework.common.util.URLSpanNoUnderline;
import com.jalbebex.framework.networkinterface.volley.NetworkManager;
import com.jalbebex.framework.service.account.AccountManagement;
import com.jalbebex.framework.service.account.AccountMgrListener;
import com.jalbebex.framework.service.account.UserRegInfo;
import com.jalbebex.framework.service.cloudclient.Config;
import com.jalbebex.loop.DeviceList;
import com.jalbebex.loop.UpdateWidgetService;
import com.jalbebex.loop.plugin.miscplugin.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener, AccountMgrListener {
    private static final String TAG = "LoopUI." + RegisterActivity.class.getSimpleName();
    /**
     * Each lookahead scans from the match start, so a match needs a digit, a lowercase and an
     * uppercase ASCII letter plus at least eight characters: "Abcdefg1" passes, while "abcdefg1"
     * fails for lack of an uppercase letter.
     */
    static final Pattern PASSWORD_RULE = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,255})");

    private EditText et_email, et_name, et_password, et_confirmpassword;
    /**
     * Track whether each password field is currently shown as plain text, so the next tap on its
     * toggle knows which way to switch; both start false, matching the masked default.
     */
    private boolean isPasswordClicked, isConfirmPasswordClicked;
    private Button btn_createaccount;
    private TextView tv_reg_confirmpassworderr;
    private TextView tv_reg_nameerr;

    private LinearLayout ll_signup_showpassword, ll_signup_showconfpassword;
    private CheckBox checkTerms;
    private TextView tv_reg_passworderr, tv_reg_emailerror;
    private ImageView img_showpassword, img_showconfirmpassword;
    private TextView tv_signin;
    private TextView mtermsandconditions;

    /**
     * The editor and the preferences both point at the same private "sharedPreference_verve" file;
     * writes through mEditor are committed synchronously at each use.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;
    private ProgressDialog mProgressDialog;
    private NetworkManager mNetworkManager;
    Context context;
    NetworkDetector networkDetector;
    AccountManagement accountManagement;

    private ImageView mValidUserNameIv, mValidEmailIv;

    /**
     * Results of the last server existence check for the current text; the text watchers reset
     * them to false whenever the field changes, because an old answer no longer applies.
     */
    private boolean isEmailExist = false;
    private boolean isUserNameExist = false;
    /**
     * Set as a side effect of validatePassword, so it reflects the name and password as they were
     * at the last password check.
     */
    private boolean isSameUsernameAndPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, otherwise the window feature
        // cannot be changed.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.new_activity_register);
        context = getApplicationContext();
        et_email = (EditText) findViewById(R.id.et_reg_emailid);
        et_name = (EditText) findViewById(R.id.et_reg_username);
        et_password = (EditText) findViewById(R.id.et_reg_password);
        et_confirmpassword = (EditText) findViewById(R.id.et_reg_confirmpassword);
        btn_createaccount = (Button) findViewById(R.id.btn_reg_createaccount);

        tv_reg_confirmpassworderr = (TextView) findViewById(R.id.tv_reg_confirmpassworderr);
        tv_reg_nameerr = (TextView) findViewById(R.id.tv_reg_nusernameerr);
        tv_reg_emailerror = (TextView) findViewById(R.id.tv_reg_emailerr);
        tv_reg_passworderr = (TextView) findViewById(R.id.tv_reg_passworderr);
        ll_signup_showpassword = (LinearLayout) findViewById(R.id.ll_signup_showpassword);
        ll_signup_showconfpassword = (LinearLayout) findViewById(R.id.ll_signup_showconfpassword);
        img_showpassword = (ImageView) findViewById(R.id.img_showpassword);
        img_showconfirmpassword = (ImageView) findViewById(R.id.img_showconfirmpassword);
        tv_signin = (TextView) findViewById(R.id.tv_signin);
        checkTerms = (CheckBox) findViewById(R.id.cb_reg_termsandconditions);

        mtermsandconditions = (TextView) findViewById(R.id.tv_reg_termsandconditions);

        mValidUserNameIv = (ImageView) findViewById(R.id.iv_username_valid);
        mValidEmailIv = (ImageView) findViewById(R.id.iv_email_valid);

        mtermsandconditions.setMovementMethod(LinkMovementMethod.getInstance());

        // Shared Volley queue holder, used by both the existence check and the consent post.
        mNetworkManager = NetworkManager.getInstance(getApplicationContext());
        img_showpassword.setImageResource(R.drawable.ic_view);
        img_showconfirmpassword.setImageResource(R.drawable.ic_view);

        // Replace the link spans so the terms link is shown without underline
        Spannable text = new SpannableString(mtermsandconditions.getText());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            text.setSpan(span, start, end, 0);
        }
        mtermsandconditions.setText(text);

        img_showconfirmpassword.setOnClickListener(this);
        tv_signin.setOnClickListener(this);
        img_showpassword.setOnClickListener(this);
        ll_signup_showpassword.setOnClickListener(this);
        ll_signup_showconfpassword.setOnClickListener(this);
        btn_createaccount.setOnClickListener(this);

        // The editor is created once here and reused for every later write in this activity.
        mSharedPreferences = getApplicationContext().getSharedPreferences("sharedPreference_verve", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        isPasswordClicked = false;
        isConfirmPasswordClicked = false;
        networkDetector = new NetworkDetector(getApplicationContext());

        // On gaining focus the error label is hidden and its text is reset to the generic
        // invalid-user message, because a server reply may have replaced it with the
        // already-exists text. On losing focus, the server is queried only when the name passes
        // both local checks and a connection is present.
        et_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "Name EditText Focus Change :" + hasFocus);
                if (hasFocus) {
                    if (tv_reg_nameerr.getVisibility() == View.VISIBLE) {
                        tv_reg_nameerr.setVisibility(View.GONE);
                        tv_reg_nameerr.setText(getResources().getString(R.string.invaliduser));
                    }
                } else {//lost focus
                    // validateName alone returns true for a name of valid length even when its
                    // characters are wrong, which is why the format check is repeated here before
                    // spending a network call.
                    if (validateName() && checkUserNameFormat()) {
                        if(networkDetector.isConnectingToInternet()) {
                            userNameValidation(et_name.getText().toString(), true);
                        }
                    }
                }
            }
        });

        // onTextChanged runs before afterTextChanged for each edit, so the error is first hidden
        // and then re-shown by validateName only if the new text still fails.
        et_name.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateName();
                // The tick or cross from a previous server check is cleared, because the name it
                // was for has just changed.
                mValidUserNameIv.setVisibility(View.GONE);
                isUserNameExist = false;
            }


            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (tv_reg_nameerr.getVisibility() == View.VISIBLE) {
                    tv_reg_nameerr.setVisibility(View.GONE);

                }
            }

        });


        // Mirrors the name field: focus gain hides the error and restores the generic
        // invalid-email text, and focus loss asks the server whether a locally valid address is
        // already registered.
        et_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "Email EditText Focus Change :" + hasFocus);
                if (hasFocus) {
                    if (tv_reg_emailerror.getVisibility() == View.VISIBLE) {
                        tv_reg_emailerror.setVisibility(View.GONE);
                        tv_reg_emailerror.setText(getResources().getString(R.string.reg_invalidemail));
                    }
                } else {//lost focus
                    if (validateEmail()) {
                        if(networkDetector.isConnectingToInternet()){
                            // Passing false tells the shared response handler to update the email
                            // flag and icon instead of the username ones.
                            userNameValidation(et_email.getText().toString(), false);
                        }
                    }
                }
            }
        });

        et_email.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateEmail();
                mValidEmailIv.setVisibility(View.GONE);
                isEmailExist = false;
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tv_reg_emailerror.getVisibility() == View.VISIBLE) {
                    tv_reg_emailerror.setVisibility(View.GONE);
                }
            }

        });

        // The password is rechecked on every edit, which also refreshes isSameUsernameAndPassword;
        // editing the name afterwards does not rerun this check.
        et_password.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validatePassword();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tv_reg_passworderr.getVisibility() == View.VISIBLE) {
                    tv_reg_passworderr.setVisibility(View.GONE);
                }
            }

        });

        // Only edits to the confirmation field trigger this comparison, so changing the first
        // password later leaves the confirmation label as it was until validate runs.
        et_confirmpassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateConfirmPassword();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (tv_reg_confirmpassworderr.getVisibility() == View.VISIBLE) {
                    tv_reg_confirmpassworderr.setVisibility(View.GONE);
                }
            }

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The manager is built once and then reused; the callback is attached on every resume so
        // registration results reach this activity only while it is in the foreground.
        if (accountManagement == null) {
            accountManagement = new AccountManagement();
        }
        accountManagement.registerCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This assumes onResume has already created accountManagement, which the activity
        // lifecycle guarantees before any onPause.
        accountManagement.unRegisterCallback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_reg_createaccount: {

                // validate shows its own toast and shake animation for the first failing rule, so
                // nothing more is needed here.
                if (!validate()) {
                    return;
                }

                if (networkDetector.isConnectingToInternet()) {
                    // The stored name is the untrimmed text, while the value sent to the server
                    // below is trimmed, so "bob " is saved with its space but registered as "bob".
                    mEditor.putString("user_name", et_name.getText().toString()).commit();
                    UserRegInfo mUserRegInfo = new UserRegInfo();
                    mUserRegInfo.setUserName(et_name.getText().toString().trim());
                    mUserRegInfo.setEmail(et_email.getText().toString().trim());
                    mUserRegInfo.setPassword(et_password.getText().toString().trim());
                    mUserRegInfo.setConfirmpassword(et_confirmpassword.getText().toString().trim());
                    // Registration runs through AccountManagement, and its result arrives later in
                    // onUserLoginStatus, which dismisses the dialog shown next.
                    accountManagement.registerUser(getBaseContext(), mUserRegInfo);
                    displayProgressDialog();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.enable_internet_connection, Toast.LENGTH_SHORT).show();
                }

                break;
            }
            case R.id.tv_signin: {
                Intent openSignIn = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(openSignIn);
                // Finishing here keeps the register screen out of the back stack once the user
                // switches to sign-in.
                finish();

                break;
            }
            case R.id.ll_signup_showconfpassword: {
                // The toggle only acts on a non-empty field; otherwise it prompts for input and
                // leaves both the flag and the icon unchanged.
                if (et_confirmpassword.getText().toString().length() > 0) {
                    if (!isConfirmPasswordClicked) {
                        // show password
                        et_confirmpassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isConfirmPasswordClicked = true;
                        img_showconfirmpassword.setImageResource(R.drawable.ic_hide);
                    } else {
                        // hide password
                        et_confirmpassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isConfirmPasswordClicked = false;
                        img_showconfirmpassword.setImageResource(R.drawable.ic_view);

                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.reg_msg_enter_confirm_password), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.ll_signup_showpassword: {
                // Same toggle logic as the confirmation field, with its own flag, so the two
                // fields can be shown or hidden independently.
                if (et_password.getText().toString().length() > 0) {
                    if (!isPasswordClicked) {
                        // show password
                        et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        isPasswordClicked = true;
                        img_showpassword.setImageResource(R.drawable.ic_hide);
                    } else {
                        // hide password
                        et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        isPasswordClicked = false;
                        img_showpassword.setImageResource(R.drawable.ic_view);

                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.reg_msg_enter_password), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void displayProgressDialog() {
        // Any dialog still showing is dismissed before the reference is replaced, so a second tap
        // cannot leave an earlier dialog on screen with nothing to close it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.creating_user));
        // Not cancelable, so the user waits for the registration callback instead of backing out
        // while the request is pending.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    private void dismissDialog() {
        // Dismissing a dialog whose activity window is finishing or destroyed can throw, so the
        // result callback only dismisses while this activity is alive.
        if (!isFinishing() && !isDestroyed()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; the launch screen is then started
        // explicitly so back goes there whatever the back stack holds.
        super.onBackPressed();
        Intent localApLauncher = new Intent(this, LaunchScreenActivity.class);
        startActivity(localApLauncher);
        finish();
    }

    private boolean validateName() {
        // Length is counted after trimming and must be 3 to 25 inclusive: "  ab " trims to 2
        // characters and fails, and "abc" passes.
        if (et_name.getText().toString().trim().length() < 3 || et_name.getText().toString().trim().length() > 25) {
            tv_reg_nameerr.setVisibility(View.VISIBLE);
            mValidUserNameIv.setVisibility(View.GONE);
            return false;
        } else {
            // A length-valid name returns true even when its characters fail the format; the label
            // still shows the error, and callers that need the format check it separately.
            if (!checkUserNameFormat()) {
                tv_reg_nameerr.setVisibility(View.VISIBLE);
                mValidUserNameIv.setVisibility(View.GONE);
            } else {
                tv_reg_nameerr.setVisibility(View.GONE);
            }
            return true;
        }
    }

    private boolean checkUserNameFormat() {

        // Anchored at both ends, so find must cover the whole trimmed name: "john.doe_1" passes,
        // while "john doe" fails on the space. The star would accept an empty string, but
        // validateName's length rule runs first.
        Pattern pattern = Pattern.compile("^[0-9a-zA-Z\\.\\-\\_]*$");
        Matcher matcher = pattern.matcher(et_name.getText().toString().trim());
        return matcher.find();
    }

    private boolean validatePassword() {
        Matcher matcher = PASSWORD_RULE.matcher(et_password.getText().toString().trim());
        boolean gotValidPassword = matcher.find();
        // The comparison ignores case and is not trimmed, so name "Alice1" and password "alice1"
        // count as the same.
        isSameUsernameAndPassword = et_name.getText().toString().equalsIgnoreCase(et_password.getText().toString());
        if (!gotValidPassword || isSameUsernameAndPassword) {
            tv_reg_passworderr.setVisibility(View.VISIBLE);
            if (isSameUsernameAndPassword) {
                tv_reg_passworderr.setText(getResources().getText(R.string.invalidpasswordsusername));
            } else {
                tv_reg_passworderr.setText(getResources().getText(R.string.invalidpassword));
            }
        } else {
            tv_reg_passworderr.setVisibility(View.GONE);
        }
        // Only the pattern result is returned; the same-as-username case is reported through the
        // label and the isSameUsernameAndPassword field rather than through this value.
        return gotValidPassword;
    }

    private boolean validateConfirmPassword() {
        // Both sides are trimmed before comparing, so "Secret12 " and "Secret12" count as
        // matching.
        if (!et_confirmpassword.getText().toString().trim().equals(et_password.getText().toString().trim())) {
            tv_reg_confirmpassworderr.setVisibility(View.VISIBLE);
            return false;
        } else {
            tv_reg_confirmpassworderr.setVisibility(View.GONE);
            return true;
        }
    }

    private boolean validateEmail() {
        // The platform email pattern must match the whole untrimmed text, so a trailing space
        // makes the address invalid.
        if (!Patterns.EMAIL_ADDRESS.matcher(et_email.getText().toString()).matches()) {
            tv_reg_emailerror.setVisibility(View.VISIBLE);
            // The server result icon is hidden whenever the address stops being valid, so a stale
            // tick cannot remain beside an invalid address.
            mValidEmailIv.setVisibility(View.GONE);
        } else {
            tv_reg_emailerror.setVisibility(View.GONE);
        }
        return Patterns.EMAIL_ADDRESS.matcher(et_email.getText().toString()).matches();
    }

    //This is the overall validation before going to server
    private boolean validate() {

        // The first rule that fails decides the toast and the return value, and later rules are
        // not evaluated. Only the name is trimmed in this emptiness test, so a name of only spaces
        // counts as missing, while a password of only spaces passes this step.
        if ((et_email.getText().toString().length() == 0) || (et_name.getText().toString().trim().length() == 0)
                || (et_password.getText().toString().length() == 0) || (et_confirmpassword.getText().toString().length() == 0)) {

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.reg_msg_please_fill_all_required_fields), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!validateName()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_userset_min_chars), Toast.LENGTH_SHORT).show();
            et_name.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            return false;
        } else if (!checkUserNameFormat()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invaliduser), Toast.LENGTH_SHORT).show();
            et_name.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            return false;
        } else if (!validateEmail()) {
            et_email.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.reg_msg_please_enter_valid_email), Toast.LENGTH_SHORT).show();
            return false;
        } else if (et_name.getText().toString().equalsIgnoreCase(et_password.getText().toString())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalidpasswordsusername), Toast.LENGTH_SHORT).show();
            et_password.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            return false;
        } else if (!validatePassword()) {
            et_password.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.reg_msg_password_hint), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!validateConfirmPassword()) {
            et_confirmpassword.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.reg_msg_confirm_password), Toast.LENGTH_SHORT).show();
            return false;
        } else if (!checkTerms.isChecked()) {
            // Terms acceptance is checked only after every field is valid, so an unchecked box is
            // reported last among the local problems.
            Toast.makeText(getApplicationContext(), R.string.terms_and_conditions_accept_msg, Toast.LENGTH_SHORT).show();
            return false;
        } else if (isUserNameExist) {
            et_name.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            tv_reg_nameerr.setText( getResources().getString(R.string.user_already_exist));
            tv_reg_nameerr.setVisibility(View.VISIBLE);
            return false;
        } else if (isEmailExist) {
            et_email.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            tv_reg_emailerror.setText( getResources().getString(R.string.email_already_exist));
            tv_reg_emailerror.setVisibility(View.VISIBLE);
            return false;
        } else if (isSameUsernameAndPassword) {
            et_password.startAnimation(AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.shake));
            tv_reg_passworderr.setText(getResources().getString(R.string.invalidpasswordsusername));
            tv_reg_passworderr.setVisibility(View.VISIBLE);
            return false;
        } else {
            return true;
        }
    }

    private void postGDPRConsentFromServer () {
        // The consent body is an array holding one object that marks the terms-of-service feature
        // as accepted.
        JSONObject termsConsent = new JSONObject();
        try {
            termsConsent.put("feature", "VERVELIFE_TermsOfService");
            termsConsent.put("consent", true);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(termsConsent);
        // The api key is read back from preferences, so it must have been stored before this runs;
        // it both authenticates the request and prefixes the stored flag name.
        final String mApikey = mSharedPreferences.getString("api_key", null);

        // The base URL can be overridden through the "loop.consent_server_url" system property,
        // and the built-in host is used when that property is not set.
        String url = System.getProperty("loop.consent_server_url", "https://api.vendor.example") + "/v6/user_consents" + "?api_key=" + mApikey;
        JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.POST, url, jsonArray, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The flag is set to true only for a non-null, non-empty reply; an empty array
                // leaves the stored flag unchanged.
                if((response != null) && ((response == null) || (response.length() != 0))){
                    mEditor.putBoolean(mApikey + "is_gdpr_update_state", true).commit();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a failed post the flag is stored as false under the same key as the success
                // case.
                mEditor.putBoolean(mApikey + "is_gdpr_update_state", false).commit();
            }
        });
        mNetworkManager.getRequestQueue().add(jsObjRequest);
    }

    private void userNameValidation(String aValidationString, final boolean isUserNameValidation) {
        Log.d(TAG, "Checking User Name/email validation");
        // One endpoint serves both checks: the text goes in the login query parameter, and the
        // caller's flag decides which field the reply updates.
        String url = Config.getApiServerUrl() + "/v4/users/exist";
        if (aValidationString != null) {
            url += String.format("?login=%s", Uri.encode(aValidationString));
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "user name validation response from server :: " + response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    String status = jsonObject.getString("status");
                    // getString turns a JSON boolean into text, so a data value of true or "true"
                    // both mean the login is taken; an empty data value leaves all flags and icons
                    // untouched.
                    String data = jsonObject.getString("data");
                    if (! TextUtils.isEmpty(data)) {
                        if(isUserNameValidation) {
                            if (data.equalsIgnoreCase("true")) {
                                isUserNameExist = true;
                                tv_reg_nameerr.setText(getResources().getString(R.string.user_already_exist));
                                tv_reg_nameerr.setVisibility(View.VISIBLE);
                                // For a taken username the icon is shown with the invalid image,
                                // while a free one gets the valid image.
                                mValidUserNameIv.setVisibility(View.VISIBLE);
                                mValidUserNameIv.setImageResource(R.drawable.ic_invalid);
                            } else {
                                mValidUserNameIv.setVisibility(View.VISIBLE);
                                mValidUserNameIv.setImageResource(R.drawable.ic_valid);
                                isUserNameExist = false;
                            }
                        } else {
                            if (data.equalsIgnoreCase("true")) {
                                isEmailExist = true;
                                tv_reg_emailerror.setText(getResources().getString(R.string.email_already_exist));
                                tv_reg_emailerror.setVisibility(View.VISIBLE);
                                // For email, a taken address hides the icon and shows the error
                                // label instead; a free address shows the icon with whatever image
                                // it already holds.
                                mValidEmailIv.setVisibility(View.GONE);
                            } else {
                                mValidEmailIv.setVisibility(View.VISIBLE);
                                isEmailExist = false;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged, so the existence flags keep their previous
                // values.
                Log.d(TAG, "user name validation response error from server :: " + error.toString());
            }
        });
        mNetworkManager.getRequestQueue().add(jsObjRequest);
    }

    @Override
    public void onUserLoginStatus(accountMgmtEvent accountMgmtEvent, String result) {
        // The dialog is closed first, so every branch below starts with the progress dialog
        // dismissed.
        dismissDialog();
        if (accountMgmtEvent.equals(accountMgmtEvent.USER_REGISTERATION_SUCESS)) {
            String authToken = null;
            try {
                JSONObject jsonObj = new JSONObject(result);
                // If the reply has no "auth_token", the parse error is printed and the success
                // path continues with a null token.
                authToken = jsonObj.getString("auth_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, LauncherActivity.class);
            startActivity(intent);
            mEditor.putString("register_success", "success").commit();
            // signInCompleted writes api_key before postGDPRConsentFromServer runs, because that
            // method reads the token back from preferences to build its URL.
            SignInUtil.signInCompleted(this, authToken);
            mEditor.putBoolean(authToken + "is_gdpr_consent_state", true).commit();
            postGDPRConsentFromServer();
            // The widget service is asked to refresh only when a widget is on the home screen, so
            // it can pick up the newly signed-in account.
            if(DeviceList.getInstance().isWidgetAdded()) {
                Intent widgetIntent = new Intent(getApplicationContext(), UpdateWidgetService.class);
                UpdateWidgetService.enqueueWork(getApplicationContext(), widgetIntent);
            }
            finish();
        } else if (accountMgmtEvent.equals(accountMgmtEvent.USER_REGISTRATION_FAILURE)) {
            try {
                JSONObject jsonObject = new JSONObject(result.toString());
                String status = jsonObject.getString("status");
                String message = jsonObject.getString("message");
                Log.d(TAG, "onErrorResponse Status code  =" + "message =" + message);
                // Only these three status codes are read as validation errors; the message is then
                // matched by substring, and a message matching none of the three phrases produces
                // no feedback. Any other status gets the generic failure toast.
                if (status.equals("422") || status.equals("409") || status.equals("400")) {
                    if (message != null) {
                        if (message.contains("username already exists")) {
                            tv_reg_nameerr.setText( getResources().getString(R.string.user_already_exist));
                            tv_reg_nameerr.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.user_already_exist), Toast.LENGTH_SHORT).show();
                        } else if (message.contains("email already exists")) {
                            tv_reg_emailerror.setText(getResources().getString(R.string.email_already_exist));
                            tv_reg_emailerror.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.email_already_exist), Toast.LENGTH_SHORT).show();
                        } else if (message.contains("should not be same")) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalidpasswordsusername), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_register_failed), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e1) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_register_failed), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Events other than the two registration outcomes also fall back to the generic
            // failure toast.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_register_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
