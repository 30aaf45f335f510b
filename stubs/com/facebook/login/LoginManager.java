package com.facebook.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

import unnamed.CallbackManager;
import unnamed.FacebookLoginCallback;

/**
 * Stand-in for the Facebook SDK's login manager (the SDK is not served here). A login asks the
 * Facebook login screen for a result; none is installed here, so only a result that a test hands
 * to the fragment logs in.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;

    public void registerCallback(CallbackManager callbackManager, FacebookLoginCallback callback) {
        ((CallbackManagerImpl)callbackManager).loginCallback = callback;
    }

    public void logIn(Fragment fragment, Collection<String> permissions) {
        try {
            fragment.startActivityForResult(new Intent("com.facebook.LOGIN")
                    .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
