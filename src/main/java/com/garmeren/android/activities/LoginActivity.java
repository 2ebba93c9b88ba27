/*
 * Signs a user in or completes the host profile's names, then switches to MainActivity. The mode
 * extra picks the form. -2 shows the names form, wired to saveNames; anything else, default -1,
 * shows the e-mail form, wired to login, plus one button per available plugin. Both login paths
 * end in onLogin, which on success registers the push id and calls goMain. saveNames updates the
 * profile on the server first and only then the stored host user. Errors appear in the message
 * view and the screen stays open.
 */
package com.garmeren.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.android.AppConfiguration;
import com.garmeren.android.R;
import com.garmeren.android.common.login.LoginCallback;
import com.garmeren.android.common.login.LoginProxy;
import com.garmeren.android.common.push.PushProxy;
import com.garmeren.android.httpproxy.CommonProxy;
import com.garmeren.android.httpproxy.EventProxy;
import com.garmeren.android.httpproxy.NameValue;
import com.garmeren.android.httpproxy.UserProxy;
import com.garmeren.android.httpproxy.callback.BaseCallback;
import com.garmeren.android.httpproxy.callback.EventCallback;
import com.garmeren.android.model.Event;
import com.garmeren.android.model.User;
import com.garmeren.android.utils.CLog;

import java.util.List;

/**
 * Mode -1: log in with e-mail and password, or through a login plugin that is in the build.
 * Mode -2: the host user has no names yet and gives first and last name for the profile.
 * Either way MainActivity opens when it is done.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private TextView messageView;
    /**
     * Holds the running plugin login so onActivityResult can hand results back to it; a new one
     * replaces it on each plugin tap.
     */
    private LoginProxy loginProxy;

    public static void goActivity(Context context, int mode) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("mode", mode);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        messageView = (TextView) findViewById(R.id.login_message);
        // Any mode other than -2, including a missing extra, shows the login form.
        if (getIntent().getIntExtra("mode", -1) == -2) {
            setTitle(R.string.login_names_title);
            findViewById(R.id.login_form).setVisibility(View.GONE);
            findViewById(R.id.login_names_form).setVisibility(View.VISIBLE);
            findViewById(R.id.login_save_names).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveNames();
                }
            });
        } else {
            setTitle(R.string.login_title);
            findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
            addPluginButtons();
        }
    }

    private void login() {
        String email = ((EditText) findViewById(R.id.login_email)).getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces count as part of it; the
        // e-mail is trimmed.
        String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            showMessage(getString(R.string.login_empty_field));
            return;
        }
        UserProxy.getInstance().login(email, password, new EventCallback() {
            @Override
            public void callback(Event profile) {
                // ret and error are the callback's own result; onLogin moves their handling onto
                // the UI thread.
                onLogin(ret, error);
            }
        });
    }

    /**
     * One button for each login plugin whose class is in the build.
     */
    private void addPluginButtons() {
        String[] names = getResources().getStringArray(R.array.login_plugin_names);
        LinearLayout plugins = (LinearLayout) findViewById(R.id.login_plugins);
        // The array index is the plugin type passed to isAvailable and loginWithPlugin, so the
        // order of login_plugin_names must match those types. Empty entries and unavailable
        // plugins get no button.
        for (int i = 0; i < names.length; i++) {
            if (!TextUtils.isEmpty(names[i]) && LoginProxy.isAvailable(i)) {
                // Copied to a final so that each click listener captures its own iteration's
                // index.
                final int type = i;
                Button button = new Button(this);
                button.setText(getString(R.string.login_with, names[i]));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginWithPlugin(type);
                    }
                });
                plugins.addView(button);
            }
        }
    }

    private void loginWithPlugin(int type) {
        loginProxy = new LoginProxy();
        loginProxy.login(type, this, new LoginCallback() {
            @Override
            public void onSuccess(int loginType, String openid, String nickname, String headicon, String extra) {
                // The plugin's openid and nickname are sent to the server to log in; headicon and
                // extra are not sent.
                UserProxy.getInstance().loginWithOpenId(loginType, openid, nickname, new EventCallback() {
                    @Override
                    public void callback(Event profile) {
                        onLogin(ret, error);
                    }
                });
            }

            @Override
            public void onError(final String errMsg) {
                // errMsg is shown as given, on the UI thread because showMessage changes a view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(errMsg);
                    }
                });
            }
        });
    }

    /**
     * UserProxy has stored the host user and the session; here the push token is sent and the
     * main screen opens.
     */
    private void onLogin(final int ret, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ret == 1) {
                    CLog.i(TAG, "logged in as account " + AppConfiguration.get().ACCOUNT_ID);
                    // The push id is sent with an empty callback, so its result is ignored and
                    // goMain does not wait for it.
                    CommonProxy.getInstance().setToken(new PushProxy().getPushId(LoginActivity.this), new BaseCallback() {
                        @Override
                        public void callback() {
                        }
                    });
                    goMain();
                } else {
                    // The server's error text is preferred, and the generic failure text is used
                    // only when it is empty.
                    showMessage(TextUtils.isEmpty(error) ? getString(R.string.login_failed) : error);
                }
            }
        });
    }

    private void saveNames() {
        final String firstName = ((EditText) findViewById(R.id.login_firstname)).getText().toString().trim();
        final String lastName = ((EditText) findViewById(R.id.login_lastname)).getText().toString().trim();
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            showMessage(getString(R.string.login_empty_field));
            return;
        }
        List<NameValue> params = NameValue.list();
        params.add(new NameValue("firstname", firstName));
        params.add(new NameValue("lastname", lastName));
        // The names go to the host profile on the server first; the local user is changed only
        // after the server accepts them.
        EventProxy.getInstance().eventApi(AppConfiguration.get().PROFILE_ID, params, new EventCallback() {
            @Override
            public void callback(Event profile) {
                // ret and error are copied to finals so the Runnable can read them.
                final int result = ret;
                final String message = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 1) {
                            User host = UserProxy.getInstance().getHostUser();
                            host.FirstName = firstName;
                            host.LastName = lastName;
                            // save is called after both names are set on the host user, before the
                            // main screen opens.
                            host.save();
                            goMain();
                        } else {
                            showMessage(TextUtils.isEmpty(message) ? getString(R.string.login_failed) : message);
                        }
                    }
                });
            }
        });
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the login screen, so going back from the main screen does not return to
        // it.
        finish();
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Toolots sign-in screen answers here; its result belongs to the running plugin.
        if (requestCode == LoginProxy.REQUEST_TOOLOTS_LOGIN && loginProxy != null) {
            loginProxy.onActivityResult(requestCode, resultCode, data);
        }
    }
}
