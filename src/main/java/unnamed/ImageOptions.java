/*
 * Supplies Glide request options that crop the loaded image to a circle.
 */
package unnamed;

import com.bumptech.glide.request.RequestOptions;

public class ImageOptions {
    /** The round avatar. */
    public static RequestOptions avatarOptions() {
        return RequestOptions.circleCropTransform();
    }
}
