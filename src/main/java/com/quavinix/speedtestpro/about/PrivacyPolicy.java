/*
 * Shows the privacy policy string in a padded TextView inside a ScrollView, built in code with no
 * layout file, so long text scrolls.
 */
package com.quavinix.speedtestpro.about;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavinix.speedtestpro.R;

/**
 * Shows the app's privacy policy text.
 */
public class PrivacyPolicy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Padding values are in pixels.
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.privacy_policy);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
