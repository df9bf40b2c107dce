/*
 * Runs sign-up, login, email verification and password reset against one HTTP endpoint, showing
 * one of four panels at a time. switchForm picks the visible panel, and each action posts a form
 * through Volley.doPostRequest. Its callback reads a result string from Volley.getResult(): short
 * codes such as "0", "1", "2" and "3", or JSON on login. A successful login stores username,
 * display name and fromFb in Realm metadata and then notifies the host through OnServerResponse.
 * Three fields link the steps: fromSignUp picks which email and password fields to send, resetOtp
 * routes a finished OTP, and rpStep drives the reset panel's submit button.
 */
package dev.velsalio.lumawiptv.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import dev.velsalio.lumawiptv.Constant;
import dev.velsalio.lumawiptv.R;
import dev.velsalio.lumawiptv.utils.Dialog;
import dev.velsalio.lumawiptv.utils.Login;
import dev.velsalio.lumawiptv.utils.RealmCommands;
import dev.velsalio.lumawiptv.utils.Volley;

import io.realm.Realm;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles every button and both OTP inputs, so onClick and onOtpCompleted must tell
 * the cases apart by view id and by the resetOtp flag.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, OnOtpCompletionListener {

    /**
     * Panel index handed to switchForm when the view is built: 0 sign up, 1 login, 2 verification,
     * 3 password reset.
     */
    private int defaultForm;

    private LinearLayout loginParent;
    private LinearLayout signUpParent;
    private LinearLayout verificationParent;
    private LinearLayout rpParent;

    private EditText email;
    private EditText displayName;
    private EditText password;
    private EditText retypePassword;
    private EditText lEmail;
    private EditText lPassword;
    private EditText rEmail;
    private EditText rPassword;
    private EditText rRetypePassword;

    private Button loginBtn;
    private Button signupBtn;
    private Button rpBtn;

    private TextView resend;
    private TextView openSignup;
    private TextView openLogin;
    private TextView verifyNotice;
    private TextView rpChangeEmail;
    private TextView rpResend;
    private TextView resetPassword;
    private TextView loginInsteadBtn;

    private OtpView verificationCode;
    private OtpView rpCode;

    /**
     * Set true by switchForm(0) and false by switchForm(1); panels 2 and 3 leave it alone.
     * Verification after sign-up therefore still sends the sign-up fields.
     */
    private boolean fromSignUp;

    private OnServerResponse mListener;
    private Dialog dialog;

    /**
     * Opened in onCreate and closed in onDestroy, so any use between those two calls has an open
     * instance.
     */
    Realm realm;

    /**
     * Both OtpViews report to the same listener, so this flag decides the route. sendRPCode sets
     * it true, which sends the code to reset-code checking. sendVerificationCode sets it false,
     * which sends the code to email verification.
     */
    private boolean resetOtp;
    /**
     * Current reset step as set by resetPasswordForm: 0 email entry, 1 code entry, 2 new password;
     * the submit button's action depends on it.
     */
    private int rpStep;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * The chosen panel travels in the arguments bundle under "defaultForm"; for example,
     * newInstance(1) opens on the login panel.
     */
    public static LoginFragment newInstance(int form) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putInt("defaultForm",form);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives 0, the sign-up panel; with no arguments at all the field keeps
            // its default of 0 as well.
            defaultForm = getArguments().getInt("defaultForm",0);
        }
        // Realm must be initialised with a context before the default instance can be fetched.
        Realm.init(getContext());
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        loginParent = view.findViewById(R.id.loginParent);
        signUpParent = view.findViewById(R.id.signUpParent);
        verificationParent = view.findViewById(R.id.verificationParent);
        rpParent = view.findViewById(R.id.resetPaswordParent);

        lEmail = view.findViewById(R.id.emailInput);
        lPassword = view.findViewById(R.id.passwordInput);

        email = view.findViewById(R.id.signUpEmailInput);

        displayName = view.findViewById(R.id.signUpDisplayNameInput);

        password = view.findViewById(R.id.signUpPasswordInput);

        retypePassword = view.findViewById(R.id.signUpRetypePasswordInput);

        rEmail = view.findViewById(R.id.rpEmailInput);

        rPassword = view.findViewById(R.id.rpPasswordInput);

        rRetypePassword = view.findViewById(R.id.rpReTypePasswordInput);

        loginBtn = view.findViewById(R.id.doLoginBtn);
        signupBtn = view.findViewById(R.id.doSignUpBtn);
        resend = view.findViewById(R.id.doResendBtn);
        rpBtn = view.findViewById(R.id.rpSubmitBtn);
        openSignup = view.findViewById(R.id.openSignUpBtn);
        openLogin = view.findViewById(R.id.openLoginBtn);
        verifyNotice = view.findViewById(R.id.verificationCodeNotice);
        rpChangeEmail = view.findViewById(R.id.rpChangeEmail);
        rpResend = view.findViewById(R.id.doRpCodeResendBtn);
        resetPassword = view.findViewById(R.id.resetPassword);
        loginInsteadBtn = view.findViewById(R.id.loginInsteadBtn);
        verificationCode = view.findViewById(R.id.verificationCodeInput);
        rpCode = view.findViewById(R.id.rpCodeInput);

        loginBtn.setOnClickListener(this);
        signupBtn.setOnClickListener(this);
        resend.setOnClickListener(this);
        openSignup.setOnClickListener(this);
        openLogin.setOnClickListener(this);
        rpResend.setOnClickListener(this);
        rpChangeEmail.setOnClickListener(this);
        rpBtn.setOnClickListener(this);
        resetPassword.setOnClickListener(this);
        loginInsteadBtn.setOnClickListener(this);

        verificationCode.setOtpCompletionListener(this);
        rpCode.setOtpCompletionListener(this);

        // Runs only after all the view fields are assigned, since every branch of switchForm
        // changes their visibility. Form 3 also reads realm, which onCreate has already opened.
        switchForm(defaultForm);
        dialog = new Dialog(getFragmentManager());

        // A stored username means a user is already signed in on this device, so the shortcut back
        // to login is hidden.
        if(RealmCommands.hasMeta(realm,"username"))
            loginInsteadBtn.setVisibility(View.GONE);

        return view;
    }

    /**
     * Hides three panels and shows the fourth. Any value outside 0 to 3 changes nothing, so the
     * layout's own visibility stays in place.
     */
    private void switchForm(int form) {
        switch (form) {
            case 0:
                fromSignUp = true;
                loginParent.setVisibility(View.GONE);
                verificationParent.setVisibility(View.GONE);
                rpParent.setVisibility(View.GONE);
                signUpParent.setVisibility(View.VISIBLE);
                break;
            case 1:
                fromSignUp = false;
                signUpParent.setVisibility(View.GONE);
                verificationParent.setVisibility(View.GONE);
                rpParent.setVisibility(View.GONE);
                loginParent.setVisibility(View.VISIBLE);
                break;
            case 2:
                signUpParent.setVisibility(View.GONE);
                loginParent.setVisibility(View.GONE);
                rpParent.setVisibility(View.GONE);
                verificationParent.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Opening the reset panel always restarts at the email step, whatever step was
                // shown last.
                resetPasswordForm(0);
                signUpParent.setVisibility(View.GONE);
                loginParent.setVisibility(View.GONE);
                verificationParent.setVisibility(View.GONE);
                rpParent.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Records the step, then shows only the controls for that step. In step 1 the submit button is
     * hidden because a finished OTP, not a click, moves the flow on.
     */
    private void resetPasswordForm(int step) {
        this.rpStep = step;
        switch (step) {
            case 0:
                rEmail.setVisibility(View.VISIBLE);
                // Prefill order: the stored username comes first, then the login email if it
                // passes Login.isEmailValid. Any address typed earlier is overwritten when either
                // source exists.
                if(RealmCommands.hasMeta(realm,"username"))
                    rEmail.setText(RealmCommands.getMeta(realm,"username"));
                else if(Login.isEmailValid(lEmail.getText().toString().trim()))
                    rEmail.setText(lEmail.getText().toString().trim());

                rpBtn.setVisibility(View.VISIBLE);
                rpBtn.setText(getResources().getString(R.string.next));
                rPassword.setVisibility(View.GONE);
                rRetypePassword.setVisibility(View.GONE);
                rpCode.setVisibility(View.GONE);
                rpChangeEmail.setVisibility(View.GONE);
                rpResend.setVisibility(View.GONE);
                break;
            case 1:
                rEmail.setVisibility(View.GONE);
                rpBtn.setVisibility(View.GONE);
                rPassword.setVisibility(View.GONE);
                rRetypePassword.setVisibility(View.GONE);
                rpCode.setVisibility(View.VISIBLE);
                rpChangeEmail.setVisibility(View.VISIBLE);
                rpResend.setVisibility(View.VISIBLE);
                break;
            case 2:
                rEmail.setVisibility(View.GONE);
                rpBtn.setText(getResources().getString(R.string.set_new_password));
                rpBtn.setVisibility(View.VISIBLE);
                rPassword.setVisibility(View.VISIBLE);
                rRetypePassword.setVisibility(View.VISIBLE);
                rpCode.setVisibility(View.GONE);
                rpChangeEmail.setVisibility(View.GONE);
                rpResend.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with getDefaultInstance in onCreate; callbacks that return after this point stop
        // at their isAdded check.
        realm.close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener is set only when the host activity implements OnServerResponse; the login and
        // reset callbacks call it without a null check.
        if (context instanceof OnServerResponse) {
            mListener = (OnServerResponse) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Checks run in order and stop at the first failure with its alert. The email is trimmed but
     * the password is tested as typed.
     */
    private boolean verifyLoginInputs() {
        if (!Login.isEmailValid(lEmail.getText().toString().trim())) {
            dialog.alert(getResources().getString(R.string.email_invalid));
            return false;
        }

        if (!Login.isPasswordValid(lPassword.getText().toString())) {
            dialog.alert(getResources().getString(R.string.password_length));
            return false;
        }

        return true;
    }

    /**
     * Order of checks: email format, password rule, matching retype, non-empty display name. Only
     * the first failing message is shown.
     */
    private boolean verifySignUpInputs() {
        if (!Login.isEmailValid(email.getText().toString().trim())) {
            dialog.alert(getResources().getString(R.string.email_invalid));
            return false;
        }


        if (!Login.isPasswordValid(password.getText().toString())) {
            dialog.alert(getResources().getString(R.string.password_length));
            return false;
        }

        if (!password.getText().toString().equals(retypePassword.getText().toString())) {
            dialog.alert(getResources().getString(R.string.both_password_should_be_same));
            return false;
        }

        if (displayName.getText().toString().isEmpty()) {
            dialog.alert(getResources().getString(R.string.display_name_required));
            return false;
        }

        return true;
    }

    /**
     * Sends the login action. Result "2" means the email is not yet verified, "0" means failure,
     * and any other string is parsed as a JSON user record.
     */
    private void doLogin() {
        dialog.alertLoading(getResources().getString(R.string.logining));

        final HashMap<String, String> params = new HashMap<>();
        params.put("action", "login");

        // After sign-up and verification the credentials still sit in the sign-up fields, which is
        // why fromSignUp selects the source.
        if (fromSignUp) {
            params.put("username", email.getText().toString().trim());
            params.put("password", password.getText().toString());
        } else {
            params.put("username", lEmail.getText().toString().trim());
            params.put("password", lPassword.getText().toString());
        }

        Volley.doPostRequest(getActivity(), Constant.API_ENDPOINT, params, new Runnable() {
            @Override
            public void run() {
                // A screen left while the request was out shows nothing
                if (!isAdded()) return;
                // The loading dialog from alertLoading is closed before any result alert replaces
                // it.
                dialog.dialogFragment.dismiss();
                if (Volley.getResult().equals("2")) {
                    dialog.alertWithOption("", getResources().getString(R.string.email_verification_pending), getResources().getString(R.string.verify_now), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The verify-now option reads the login email field, then switches to
                            // the verification panel while the code request is in flight.
                            sendVerificationCode(lEmail.getText().toString().trim());
                            switchForm(2);
                        }
                    });
                } else if (!Volley.getResult().equals("0")) {
                    try {
                        JSONObject resultObj = new JSONObject(Volley.getResult());
                        // Each insert happens before the next key is read, so if "displayName" or
                        // "fromFb" is missing the earlier values are already stored when the
                        // JSONException lands in the catch.
                        RealmCommands.insertMetaData(realm,"username",resultObj.getString("username"));
                        RealmCommands.insertMetaData(realm,"display_name",resultObj.getString("displayName"));
                        RealmCommands.insertMetaData(realm,"fromFb",resultObj.getString("fromFb"));
                        // Reached only after all three metadata entries are written.
                        mListener.onLoginSuccessfully();
                    } catch (JSONException e) {
                        dialog.alert(getResources().getString(R.string.something_went_wrong));
                        e.printStackTrace();
                    }
                } else {
                    dialog.alert(getResources().getString(R.string.failed_to_login));
                    // A "0" result shows the alert and also tells the host.
                    mListener.onLoginFailed();
                }
            }
        });
    }

    /**
     * Registers with from_fb fixed to "0". Results "1" and "2" lead to verification, "3" offers a
     * login with the same credentials, and anything else shows a generic error.
     */
    private void doSignUp() {
        dialog.alertLoading(getResources().getString(R.string.creating_account));

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "register");
        params.put("username", email.getText().toString().trim());
        params.put("password", password.getText().toString());
        params.put("display_name", displayName.getText().toString().trim());
        params.put("from_fb", "0");
        Volley.doPostRequest(getActivity(), Constant.API_ENDPOINT, params, new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                dialog.dialogFragment.dismiss();
                switch (Volley.getResult()) {

                    //fall through as both results are handled the same way
                    // > send code and redirect to verification screen
                    case "2"://email_verification_pending
                    case "1": //registration_success
                        dialog.alert(getResources().getString(R.string.email_verification_pending));
                        // The negative button gets no click handler; sending the code and
                        // switching panels happen in the dismiss listener set next.
                        dialog.progressBuilder.setNegative(getResources().getString(R.string.send_verification_code), null);

                        dialog.progressBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                sendVerificationCode(email.getText().toString().trim());
                                switchForm(2);
                            }
                        });
                        break;
                    case "3"://email_exist
                        dialog.alertWithOption(getResources().getString(R.string.account_exist_already), getResources().getString(R.string.want_to_login_with_same_credentials), getResources().getString(R.string.login), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // switchForm(1) runs first so fromSignUp is false and doLogin
                                // reads the login fields just copied from the sign-up form.
                                switchForm(1);
                                lEmail.setText(email.getText().toString().trim());
                                lPassword.setText(password.getText().toString());
                                doLogin();
                            }
                        });
                        break;
                    //unexpected
                    default:
                        dialog.alert(getResources().getString(R.string.something_went_wrong));
                }
            }
        });
    }

    /**
     * Clearing resetOtp first means the next completed OTP is checked as an email-verification
     * code. On "1" the notice shows which address the code went to.
     */
    private void sendVerificationCode(final String email) {
        resetOtp = false;
        dialog.alertLoading(getResources().getString(R.string.sending_verification_code));

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "send_verification_code");
        params.put("username", email);
        Volley.doPostRequest(getActivity(), Constant.API_ENDPOINT, params, new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                dialog.dialogFragment.dismiss();
                if (Volley.getResult().equals("1"))
                    verifyNotice.setText(String.format(getResources().getString(R.string.email_sent), email));
                else
                    dialog.alert(getResources().getString(R.string.something_went_wrong));
            }
        });
    }

    /**
     * Two requests are chained: action "ue" must answer "1" before "reset_password" is sent.
     * resetOtp is set at the start, even when the account check fails.
     */
    private void sendRPCode(final String email) {
        resetOtp = true;
        dialog.alertLoading(getResources().getString(R.string.checking));

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "ue");
        params.put("username", email);
        Volley.doPostRequest(getActivity(), Constant.API_ENDPOINT, params, new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;

                if(Volley.getResult().equals("1")) {
                    // Closes the checking dialog so the sending-email dialog can take its place.
                    dialog.dialogFragment.dismiss();
                    dialog.alertLoading(getResources().getString(R.string.sending_email));

                    // This map shadows the outer params and carries only the second request.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("action", "reset_password");
                    params.put("username", email);
                    Volley.doPostRequest(getActivity(), Constant.API_ENDPOINT, params, new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) return;
                            dialog.dialogFragment.dismiss();
                            if (Volley.getResult().equals("1")) {
                                dialog.alert(String.format(getResources().getString(R.string.reset_password_email_sent), email));
                                // The change-email link shows the target address, then step 1
                                // reveals the code input.
                                rpChangeEmail.setText(String.format(getResources().getString(R.string.change), email));
                                resetPasswordForm(1);
                            }
                            else
                                dialog.alert(getResources().getString(R.string.something_went_wrong));
                        }
                    });
                }
                else {
                    // Any result other than "1" from the existence check is treated as an unknown
                    // user.
                    dialog.dialogFragment.dismiss();
                    dialog.alert(getResources().getString(R.string.user_not_exist));
                }

            }
        });
    }

    /**
     * Uses the same fromSignUp choice as doLogin, so a verified account logs in with the fields it
     * was verified with.
     */
    private void doVerification() {
        final String email = fromSignUp ? this.email.getText().toString().trim() : lEmail.getText().toString().trim();
        dialog.alertLoading(getResources().getString(R.string.checking));

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "verify_email");
        params.put("username", email);
        // The code is read from the verification OtpView, not from the value passed to
        // onOtpCompleted.
        params.put("verification_code", verificationCode.getText().toString());
        Volley.doPostRequest(getActivity(), Constant.API_ENDPOINT, params, new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                dialog.dialogFragment.dismiss();
                // Result "1" means the code matched, and login follows at once; anything else is
                // reported as an incorrect code.
                if (Volley.getResult().equals("1"))
                    doLogin();
                else
                    dialog.alert(getResources().getString(R.string.incorrect_code));
            }
        });
    }

    /**
     * Checks the reset code for the address in the reset email field; result "1" moves to step 2,
     * where the new password is entered.
     */
    private void doResetPasswordCodeVerification() {
        final String email = rEmail.getText().toString().trim();
        dialog.alertLoading(getResources().getString(R.string.checking));

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "verify_reset_password_code");
        params.put("username", email);
        params.put("rpcode", rpCode.getText().toString());
        Volley.doPostRequest(getActivity(), Constant.API_ENDPOINT, params, new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                dialog.dialogFragment.dismiss();
                if (Volley.getResult().equals("1"))
                    resetPasswordForm(2);
                else
                    dialog.alert(getResources().getString(R.string.incorrect_code));
            }
        });
    }

    /**
     * Saves the new password for the reset email. A signed-in user is handed back to the host;
     * otherwise an automatic login is offered.
     */
    private void setNewPassword() {
        final String email = rEmail.getText().toString().trim();
        dialog.alertLoading(getResources().getString(R.string.loading));

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "save_info");
        params.put("username", email);
        params.put("password", rPassword.getText().toString());
        Volley.doPostRequest(getActivity(), Constant.API_ENDPOINT, params, new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) return;
                dialog.dialogFragment.dismiss();
                if (Volley.getResult().equals("1"))
                    if(RealmCommands.hasMeta(realm,"username")){
                        rEmail.setText(RealmCommands.getMeta(realm,"username"));
                        mListener.onPasswordChanged();
                    }
                    else{
                        dialog.alertWithOption(getResources().getString(R.string.password_updated),
                                getResources().getString(R.string.wanna_auto_login),
                                getResources().getString(R.string.yes),
                                new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The reset credentials are copied into the login fields, and
                                // switchForm(1) runs before doLogin so fromSignUp is false and
                                // those fields are sent.
                                lEmail.setText(rEmail.getText().toString().trim());
                                lPassword.setText(rPassword.getText().toString());
                                switchForm(1);
                                doLogin();
                            }
                        });
                    }

                else
                    dialog.alert(getResources().getString(R.string.incorrect_code));
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; every clickable view registered in onCreateView has a case here.
        switch (v.getId()) {
            case R.id.doLoginBtn:
                if (verifyLoginInputs()) doLogin();
                break;
            case R.id.doSignUpBtn:
                if (verifySignUpInputs()) doSignUp();
                break;
            case R.id.doResendBtn:
                // Resends to the same address that doVerification would check, chosen by
                // fromSignUp.
                sendVerificationCode(fromSignUp ? email.getText().toString().trim() : lEmail.getText().toString().trim());
                break;
            case R.id.openSignUpBtn:
                switchForm(0);
                break;
            case R.id.openLoginBtn:
                switchForm(1);
                break;
            case R.id.doRpCodeResendBtn:
                // A resend repeats the whole account-check and send chain, which also sets
                // resetOtp to true again.
                sendRPCode(rEmail.getText().toString().trim());
                break;
            case R.id.rpChangeEmail:
                // Going back to step 0 runs the prefill again, which can replace the typed address
                // with the stored username or the login email.
                resetPasswordForm(0);
                break;
            case R.id.resetPassword:
                switchForm(3);
                break;
            case R.id.rpSubmitBtn:
                // Step 1 has no case because the button is hidden then; the OTP input drives that
                // step.
                switch (rpStep) {
                    case 0:
                       // An address that fails Login.isEmailValid sends nothing and shows no
                       // alert.
                       if(Login.isEmailValid(rEmail.getText().toString().trim()))
                           sendRPCode(rEmail.getText().toString().trim());
                        break;
                    case 2:
                        // Checks in order: empty, then Login.isPasswordValid, then a matching
                        // retype. Only a password passing all three reaches setNewPassword.
                        if (rPassword.getText().toString().isEmpty()) {
                            dialog.alert(getResources().getString(R.string.password_required));
                        } else if (!Login.isPasswordValid(rPassword.getText().toString())) {
                            dialog.alert(getResources().getString(R.string.password_length));
                        } else if (!rPassword.getText().toString().equals(rRetypePassword.getText().toString())) {
                            dialog.alert(getResources().getString(R.string.both_password_should_be_same));
                        } else {
                            setNewPassword();
                        }
                        break;
                }
                break;
            case R.id.loginInsteadBtn:
                switchForm(1);
                break;
        }
    }

    @Override
    public void onOtpCompleted(String otp) {
        if(resetOtp)
            doResetPasswordCodeVerification();
        else
            doVerification();
    }

    /**
     * Implemented by the host activity and picked up in onAttach. Calls come from the login and
     * reset callbacks, after the Realm metadata writes where login succeeds.
     */
    public interface OnServerResponse {
        void onLoginSuccessfully();
        void onLoginFailed();
        void onPasswordChanged();
    }
}
