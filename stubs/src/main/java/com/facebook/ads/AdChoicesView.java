// Stand-in for Facebook Audience Network's com.facebook.ads.AdChoicesView (not served as a jar): the members the
// project calls. In place of the AdChoices icon it shows the word, white on a grey box.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdChoicesView extends LinearLayout {

    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        TextView label = new TextView(context);
        label.setText("AdChoices");
        label.setTextColor(Color.WHITE);
        label.setBackgroundColor(0xFF37474F);
        label.setPadding(6, 2, 6, 2);
        addView(label);
    }
}
