package com.obtaria.vanuatu;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch URL is set by <content src> in config.xml.
        loadUrl(this.launchUrl);
    }
}
