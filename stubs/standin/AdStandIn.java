/*
 * Body of the ad network stand-ins in stubs/ (the networks' SDKs are not served by any registry):
 * a plain view that shows the network's name instead of an ad.
 */
package standin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdStandIn extends LinearLayout {
    private final String network;

    public AdStandIn(Context context, String network) {
        super(context);
        this.network = network;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(40, 40, 120));
        TextView label = new TextView(context);
        label.setText(network);
        label.setTextColor(Color.WHITE);
        addView(label);
    }

    public String getNetwork() {
        return network;
    }
}
