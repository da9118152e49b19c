/*
 * Shows the user's balance, the call price and a connection-type icon in a horizontal bar. The
 * child layout is inflated in the constructor and its views are looked up in onFinishInflate.
 * Callers then update each part through the setters.
 */
package cl.renvetor.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cl.renvetor.R;

public class StatusBar extends LinearLayout {

    /**
     * The values setConnectionStatusIcon understands. Any other value leaves the current icon
     * unchanged.
     */
    public static final int CONNECTION_NONE = 0;
    public static final int CONNECTION_WIFI = 1;
    public static final int CONNECTION_MOBILE = 2;

    private TextView mBalance;
    private TextView mPrice;
    private ImageView mStatus;

    private static final int TEXT_POSITON_ON_LEFT = 1;
    private static final int TEXT_POSITON_ON_RIGHT = 2;

    public StatusBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates straight into this bar, so the children exist by the time onFinishInflate looks
        // them up.
        inflater.inflate(R.layout.dialer_status_bar, this);

    }

    @Override
    protected void onFinishInflate() {
        // The setters and getPrice use these fields, so they depend on this lookup having run.
        mBalance = (TextView) findViewById(R.id.status_saldo);
        mPrice = (TextView) findViewById(R.id.status_price);
        mStatus = (ImageView) findViewById(R.id.status_connection);


    }

    public void setBalance(final String balance) {
        mBalance.setText(balance);
    }

    public void setPrice(final String price) {
        mPrice.setText(price);
    }

    public String getPrice() {
        // Returns the price text currently shown, which is whatever was last set or the layout's
        // initial text.
        return mPrice.getText().toString();
    }

    public void setConnectionStatusIcon(final int status) {
        switch (status) {
            case CONNECTION_NONE: {
                mStatus.setImageDrawable(getResources().getDrawable(R.drawable.sin));
                break;
            }
            case CONNECTION_MOBILE: {
                mStatus.setImageDrawable(getResources().getDrawable(R.drawable.three_g));
                break;
            }
            case CONNECTION_WIFI: {
                mStatus.setImageDrawable(getResources().getDrawable(R.drawable.wifi));
                break;
            }

        }
    }
}
