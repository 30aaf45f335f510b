package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import unnamed.CallbackManager;
import unnamed.FacebookLoginCallback;

/**
 * Stand-in for the Facebook SDK's callback manager (the SDK is not served here): the login screen's
 * result, an access_token with its granted_permissions, becomes the current token and the login
 * callback's success; any other result cancels.
 */
public class CallbackManagerImpl implements CallbackManager {
    public FacebookLoginCallback loginCallback;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode != LoginManager.REQUEST_CODE) || (loginCallback == null)) {
            return false;
        }
        String token = (data != null) ? data.getStringExtra("access_token") : null;
        if ((resultCode != Activity.RESULT_OK) || (token == null)) {
            loginCallback.onCancel();
            return true;
        }
        AccessToken accessToken = new AccessToken(token, data.getStringArrayListExtra("granted_permissions"));
        AccessToken.setCurrentAccessToken(accessToken);
        loginCallback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
