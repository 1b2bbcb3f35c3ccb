/*
 * Stand-in for the support library's mediarouter-v7 MediaRouteSelector (mediarouter-v7 is not
 * served): the control categories that a media-route callback is interested in.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = Collections.unmodifiableList(controlCategories);
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    public static final class Builder {
        private final ArrayList<String> controlCategories = new ArrayList<String>();

        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) {
                controlCategories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(controlCategories));
        }
    }
}
