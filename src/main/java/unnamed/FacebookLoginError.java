package unnamed;

/** A failed Facebook login. */
public class FacebookLoginError extends RuntimeException {
    public FacebookLoginError(String message) {
        super(message);
    }
}
