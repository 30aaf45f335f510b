package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.List;

/**
 * Stand-in for the Facebook SDK's login button (the SDK is not served here): a tap logs out while a
 * token is current, and asks LoginManager for a login otherwise.
 */
public class LoginButton extends Button {
    private final LoginManager loginManager = new LoginManager();
    private List<String> permissions;
    private Fragment fragment;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showState();
        AccessToken.listeners.add(new AccessToken.ChangeListener() {
            @Override
            public void onChanged(AccessToken oldToken, AccessToken newToken) {
                showState();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the SDK's button, which by default confirms logout in a dialog, a tap
                // here clears the current token at once.
                if (AccessToken.getCurrentAccessToken() != null) {
                    AccessToken.setCurrentAccessToken(null);
                } else {
                    loginManager.logIn(fragment, permissions);
                }
            }
        });
    }

    private void showState() {
        setText((AccessToken.getCurrentAccessToken() != null) ? "Log out" : "Log in with Facebook");
    }

    public void setPublishPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }
}
