/*
 * Opens the main screen and finishes at once, so Back from the main screen does not return to this
 * activity.
 */
package com.cyledex.screenstream;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The launcher: opens the main screen. */
public class StartupSplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ScreenStreamActivity.class));
        finish();
    }
}
