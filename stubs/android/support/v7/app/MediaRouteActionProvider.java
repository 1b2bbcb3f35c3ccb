/*
 * Stand-in for the support library's mediarouter-v7 MediaRouteActionProvider (mediarouter-v7 is
 * not served): the action-bar item of media routes, created by menu inflation from the item's
 * actionProviderClass. It shows a plain button and keeps the selector it is given.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;
import android.widget.ImageButton;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(android.R.drawable.ic_menu_share);
        return button;
    }
}
