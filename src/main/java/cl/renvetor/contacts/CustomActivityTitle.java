/*
 * Wraps the icon and title views of an activity's title panel. Both are found once by id in the
 * given view, so callers can set the icon, the text and the icon's visibility.
 */
package cl.renvetor.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cl.renvetor.R;

public class CustomActivityTitle {
    private ImageView mIcon;
    private TextView mTitle;

    public CustomActivityTitle(View panelView) {
        mIcon = (ImageView) panelView.findViewById(R.id.activity_title_icon);
        mTitle = (TextView) panelView.findViewById(R.id.activity_title);
    }

    public void setIcon(int icon) {
        mIcon.setImageResource(icon);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitle(int title) {
        mTitle.setText(title);
    }

    /**
     * Hiding uses GONE, so the icon frees its space.
     */
    public void setIconVisible(boolean isVisible) {
        mIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
