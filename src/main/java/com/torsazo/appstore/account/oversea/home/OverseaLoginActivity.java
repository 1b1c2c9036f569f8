/*
 * Login screen that offers email and password, Facebook and Google sign-in. Every path sends a
 * request bean through AccountApi.request. On success it saves AccountInfo in AccountStore, opens
 * ProfileEntryActivity and finishes this activity; a failure shows a toast or tips text. onCreate
 * must bind the views before restoreSavedEmail fills them, and initLogin must run because it
 * creates the callbackManager that onActivityResult uses. A lazily built loading dialog is shown
 * before each request and dismissed in the callbacks, and a Handler runs the email login timeout.
 */
package com.torsazo.appstore.account.oversea.home;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.network.AccountApi;
import com.torsazo.appstore.account.network.NetworkCallbacks;
import com.torsazo.appstore.account.network.api.LoginResponseBean;
import com.torsazo.appstore.account.network.api.ThirdpartyLoginRequestBean;
import com.torsazo.appstore.account.oversea.network.api.LoginByMailBean;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.account.util.EmailValidator;
import com.torsazo.appstore.account.util.PasswordEncoder;
import com.torsazo.appstore.activity.LoadingDialog;
import com.torsazo.appstore.activity.ProfileEntryActivity;
import com.torsazo.appstore.activity.base.BaseActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.ui.view.RippleDrawableCompBat;
import com.torsazo.appstore.util.AppConfig;
import com.torsazo.appstore.util.AppLog;
import com.torsazo.assistant.account.data.info.AccountInfo;

import java.util.ArrayList;
import java.util.List;

public class OverseaLoginActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView tipsText;
	private EditText emailEdit, passwordEdit;
	private ImageButton mailClearButton, passwordClearButton;
	private TextView loginButton;
	/**
	 * Holds only the email login timeout, and both email callbacks clear it with
	 * removeCallbacksAndMessages(null).
	 */
	private Handler handler = new Handler();
	private LoadingDialog loadingDialog;

	private CallbackManager callbackManager;
	/**
	 * Static, and initGoogleClient builds it only while it is null, so later instances of this
	 * activity reuse the first client.
	 */
	static GoogleApiClient googleApiClient;

	/**
	 * Runs for both fields on every change, including setText from code, so the button state and
	 * clear icons follow the text.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1,
				int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1,
				int i2) {
			updateLoginButtonState();
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oversea_login);
		FacebookSdk.sdkInitialize(getApplicationContext());
		bindViews();
		// Needs bindViews first; filling the email field here fires the textWatcher.
		restoreSavedEmail();
		initLogin();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result goes to Facebook's CallbackManager first, which routes Facebook login
		// results to the callback registered in registerFacebookCallback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// Google sign-in request codes
		if (requestCode == 9001 || requestCode == 9002){
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleGoogleSignInResult(result);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleGoogleSignInResult(GoogleSignInResult result) {
		Log.d("", "handleSignInResult:" + result.isSuccess());
		if (result.isSuccess()) {
			GoogleSignInAccount account = result.getSignInAccount();
			Toast.makeText(this, getString(R.string.google_signed_in_fmt, account.getDisplayName()), Toast.LENGTH_SHORT).show();
			ThirdpartyLoginRequestBean bean = new ThirdpartyLoginRequestBean();
			bean.setThirdParty("gmail");
			// request_info becomes a JSON string such as
			// {"uid":"…","access_token":"…","device_id":"…"}, and the ID token is sent under
			// access_token.
			JSONObject requestObject = new JSONObject();
			requestObject.put("uid", account.getId());
			requestObject.put("access_token", account.getIdToken());
			requestObject.put("device_id", AppConfig.deviceId);

			bean.setRequestInfo(requestObject.toString());
			Log.i("auth_login", bean.getThirdParty());
			showLoadingDialog();
			// The login type is stored before the request is sent, whatever the outcome; the
			// Facebook path stores 4.
			AccountStore.getInstance(getApplicationContext()).setLoginType(5);
			AccountApi.request(this, bean, new NetworkCallbacks.ResponseCallback<LoginResponseBean>() {
				@Override
				public void onResponse(LoginResponseBean data, boolean isMainThread) {
					AppLog.log("google login:" + data);
					dismissLoadingDialog();
					if (isMainThread) {
						if (data.isSuccess()) {
							// After the parsed result is saved, finish() takes this screen off the
							// back stack, so Back from the profile does not return here.
							AccountStore.getInstance(OverseaLoginActivity.this).saveAccountInfo(AccountInfo.parseFrom(data.getResult()));
							openProfileEntry();
							finish();
						} else {
							Toast.makeText(OverseaLoginActivity.this, data.getErrorMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onError(VolleyError error, boolean isMainThread) {
					AppLog.log("google login:" + error);
					if (isMainThread) {
						Toast.makeText(OverseaLoginActivity.this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						dismissLoadingDialog();
					}
				}
			});
		} else {
			// A failed Google sign-in is only logged; no request or dialog is started on this
			// path.
			Log.i("log in", result.getStatus().toString());
		}
	}

	private void initLogin() {
		initFacebook();
		initGoogleClient();
	}

	private void initFacebook() {
		callbackManager = CallbackManager.Factory.create();
		registerFacebookCallback();
	}

	public void initGoogleClient() {
		// Asks for an ID token for the web client id; handleGoogleSignInResult later sends it as
		// access_token.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestIdToken(getString(R.string.default_web_client_id))
				.build();
		if (googleApiClient == null) {
			googleApiClient = new GoogleApiClient.Builder(this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.build();
		}
	}

	private void registerFacebookCallback() {
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// Facebook success arrives here through callbackManager once
						// onActivityResult forwards the result.
						handleFacebookLogin(loginResult);
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
						AppLog.log("facebook error:" + exception);
					}
				});
	}

	private void handleFacebookLogin(
			LoginResult loginResult) {
		// Works like the Google path but with "facebook", the Facebook user id and access token,
		// and login type 4.
		ThirdpartyLoginRequestBean bean = new ThirdpartyLoginRequestBean();
		bean.setThirdParty("facebook");
		JSONObject requestObject = new JSONObject();
		requestObject.put("uid", loginResult.getAccessToken().getUserId());
		requestObject.put("access_token", loginResult.getAccessToken().getToken());
		requestObject.put("device_id", AppConfig.deviceId);

		bean.setRequestInfo(requestObject.toString());
		Log.i("auth_login", bean.getThirdParty());
		showLoadingDialog();
		AccountStore.getInstance(getApplicationContext()).setLoginType(4);
		AccountApi.request(this, bean,
				new NetworkCallbacks.ResponseCallback<LoginResponseBean>() {
					@Override
					public void onResponse(
							LoginResponseBean data, boolean isMainThread) {
						if (isMainThread) {
							Log.i("auth_login",
									"facebook response " + JSON.toJSONString(data));
							if (data.isSuccess()) {
								AccountStore.getInstance(OverseaLoginActivity.this)
										.saveAccountInfo(AccountInfo.parseFrom(data.getResult()));
								openProfileEntry();
								finish();
							} else {
								Toast.makeText(OverseaLoginActivity.this,
										data.getErrorMsg(), Toast.LENGTH_SHORT).show();
							}
							// Dismissed after either branch, but only on the main thread call.
							dismissLoadingDialog();
						}
					}

					@Override
					public void onError(VolleyError error, boolean isMainThread) {
						if (isMainThread) {
							Toast.makeText(OverseaLoginActivity.this,
									getResources().getString(R.string.network_error), Toast.LENGTH_SHORT)
									.show();
							dismissLoadingDialog();
						}
					}
				});
	}

	void showLoadingDialog(){
		// Built on first use and then reused by every later login attempt.
		if(loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			loadingDialog.setMessage("");
		}
		loadingDialog.show();
	}

	void dismissLoadingDialog() {
		loadingDialog.dismiss();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// setIntent makes later getIntent calls return this intent; the email extra is then
		// applied and the password cleared.
		setIntent(newIntent);
		applyIntentEmail(newIntent);
	}

	private void bindViews() {
		if(titleBar != null){
			titleBar.setTitle(R.string.login);
		}
		emailEdit = (EditText) findViewById(R.id.phone_number);
		passwordEdit = (EditText) findViewById(R.id.password);
		loginButton = (TextView) findViewById(R.id.login);
		RippleDrawableCompBat.createCenterRipple(loginButton, getResources().getColor(R.color.ripple_drawable_front), getResources().getColor(R.color.ripple_drawable_bg), 0.0F);
		tipsText = (TextView) findViewById(R.id.tips);
		mailClearButton = (ImageButton) findViewById(R.id.phone_clear);
		passwordClearButton = (ImageButton) findViewById(R.id.password_clear);

		// Starts disabled; the textWatcher enables it once both fields have text.
		setLoginEnabled(false);
		loginButton.setOnClickListener(this);
		mailClearButton.setOnClickListener(this);
		passwordClearButton.setOnClickListener(this);
		findViewById(R.id.reset_password).setOnClickListener(this);
		findViewById(R.id.sign_up).setOnClickListener(this);
		findViewById(R.id.facebook_login).setOnClickListener(this);
		findViewById(R.id.google_login).setOnClickListener(this);

		emailEdit.addTextChangedListener(textWatcher);
		passwordEdit.addTextChangedListener(textWatcher);

		passwordEdit
				.setTypeface(Typeface.DEFAULT);
		passwordEdit
				.setTransformationMethod(new PasswordTransformationMethod());
		mailClearButton.setVisibility(View.GONE);
		passwordClearButton.setVisibility(View.GONE);
	}

	public void setLoginEnabled(boolean enabled) {
		if (enabled) {
			loginButton.setEnabled(true);
			loginButton.setTextColor(getResources().getColor(R.color.text_enable));
		} else {
			loginButton.setEnabled(false);
			loginButton.setTextColor(getResources().getColor(R.color.text_disable));
		}
	}

	private void restoreSavedEmail() {
		emailEdit
				.setText(AccountStore.getInstance(this).getLastLoginEmail());
		// An "extra_email" from the launching intent overrides the stored last-login email.
		applyIntentEmail(getIntent());
		emailEdit.setSelection(emailEdit.getText().length());
		// The password is empty after applyIntentEmail, so login stays disabled.
		setLoginEnabled(false);
		if(!TextUtils.isEmpty(emailEdit.getText())){
			mailClearButton.setVisibility(View.VISIBLE);
		}
	}

	private void applyIntentEmail(Intent intent) {
		if (intent != null) {
			String email = intent.getStringExtra("extra_email");
			if (!TextUtils.isEmpty(email)) {
				emailEdit.setText(email);
			}
			// Cleared whenever an intent is given, even when it has no email extra.
			passwordEdit.setText("");
		}
	}

	private void updateLoginButtonState() {
		// Every edit wipes any earlier error or progress text.
		tipsText.setText("");
		if (TextUtils.isEmpty(emailEdit.getText()) || TextUtils.isEmpty(passwordEdit.getText())){
			setLoginEnabled(false);
		} else {
			setLoginEnabled(true);
		}
		if (!TextUtils.isEmpty(emailEdit.getText())) {
			mailClearButton.setVisibility(View.VISIBLE);
		} else {
			mailClearButton.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(passwordEdit.getText())) {
			passwordClearButton.setVisibility(View.VISIBLE);
		} else {
			passwordClearButton.setVisibility(View.GONE);
		}
	}

	private void openProfileEntry() {
		Intent intent = new Intent(this, ProfileEntryActivity.class);
		startActivity(intent);
	}

	private void attemptEmailLogin() {
		if (!EmailValidator.isValidEmail(emailEdit.getText()
				.toString())) {
			// An invalid email sends no request, and the tips text keeps whatever color it had
			// before.
			tipsText.setText(R.string.error_invalid_email);
		} else {
			tipsText.setTextColor(getResources().getColor(R.color.text_black));
			tipsText.setText(R.string.tips_login);
			// Disabled to block a second submission until a response arrives or the timeout runs.
			setLoginEnabled(false);
			// Show a network error if no response arrives in time
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tipsText.setTextColor(getResources().getColor(R.color.error_msg));
					tipsText.setText(getResources().getString(R.string.network_error));
					setLoginEnabled(true);
				}
			}, 10 * 1000);

			LoginByMailBean bean = new LoginByMailBean(emailEdit
					.getText().toString(),
					PasswordEncoder.encode(passwordEdit.getText()
							.toString()));
			bean.setDeviceId(AppConfig.deviceId);
			showLoadingDialog();
			AccountApi.request(this, bean,
					new NetworkCallbacks.ResponseCallback<LoginResponseBean>() {
						@Override
						public void onResponse(
								LoginResponseBean data, boolean isMainThread) {
							// Cleared before the isMainThread check, so the timeout is cancelled
							// whichever thread calls back.
							handler.removeCallbacksAndMessages(null);
							if (isMainThread) {
								if (data.isSuccess()) {
									AccountStore.getInstance(OverseaLoginActivity.this)
											.saveAccountInfo(AccountInfo.parseFrom(data.getResult()));
									openProfileEntry();
									finish();
									tipsText.setText("");
								} else {
									tipsText.setTextColor(getResources().getColor(R.color.error_msg));
									// After a server-side failure the button stays disabled until
									// an edit runs updateLoginButtonState again.
									tipsText.setText(data.getErrorMsg());
								}
								dismissLoadingDialog();
							}
						}

						@Override
						public void onError(VolleyError error, boolean isMainThread) {
							handler.removeCallbacksAndMessages(null);
							if (isMainThread) {
								// A null error leaves the "tips_login" text in place.
								if (error != null) {
									tipsText.setTextColor(getResources().getColor(R.color.error_msg));
									tipsText.setText(error.toString());
								}
								dismissLoadingDialog();
							}
						}
					});
		}
	}

	private void openResetPassword() {
		Intent intent = new Intent(this,
				OverseaResetPasswordActivity.class);
		if (!TextUtils.isEmpty(emailEdit.getText())) {
			// Passed under the same "extra_email" key that applyIntentEmail reads, without
			// checking that it is valid.
			intent.putExtra("extra_email", emailEdit
					.getText().toString());
		}
		startActivity(intent);
	}

	private void openSignUp() {
		Intent intent = new Intent(this,
				OverseaSignupActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			// Logs the click event before validating, so an invalid email is still counted.
			UsageTracker.logEvent(getApplicationContext(), "login_click");
			attemptEmailLogin();
			break;
		case R.id.phone_clear:
			// Clearing the field also fires the textWatcher, which disables the login button.
			emailEdit.setText("");
			mailClearButton.setVisibility(View.GONE);
			emailEdit.requestFocus();
			break;
		case R.id.password_clear:
			passwordEdit.setText("");
			passwordClearButton.setVisibility(View.GONE);
			passwordEdit.requestFocus();
			break;
		case R.id.reset_password:
			openResetPassword();
			break;
		case R.id.sign_up:
			openSignUp();
			break;
		case R.id.facebook_login:
			startFacebookSignIn();
			break;
		case R.id.google_login:
			startGoogleSignIn();
			break;
		default:
			break;
		}
	}

	private void startGoogleSignIn() {
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		// The result comes back through onActivityResult with this code and is then passed to
		// handleGoogleSignInResult.
		startActivityForResult(signInIntent, 9002);
	}

	private void startFacebookSignIn() {
		// The result comes back through onActivityResult to callbackManager and then to the
		// callback registered in registerFacebookCallback.
		List<String> permissions = new ArrayList<>();
		permissions.add("public_profile");
		permissions.add("email");
		permissions.add("user_friends");
		LoginManager.getInstance().logInWithReadPermissions(this,
				permissions);
	}
}
