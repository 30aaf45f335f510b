package unnamed;

/** The outcome of a Facebook login: success with the login result, cancel or error. */
public interface FacebookLoginCallback {
    void onSuccess(Object result);

    void onCancel();

    void onError(FacebookLoginError error);
}
