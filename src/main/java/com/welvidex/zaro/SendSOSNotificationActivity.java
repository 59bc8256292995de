package com.welvidex.zaro;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens with the SOS item: their countdown dialog runs
 * {@code new requestSOS().execute()} and then closes itself; the alert goes on in the
 * background.
 */
public class SendSOSNotificationActivity extends AppCompatActivity {

    /** Sends the SOS with this screen's context (see EnviarSOS). */
    class requestSOS extends EnviarSOS {
        requestSOS() {
            super(SendSOSNotificationActivity.this);
        }
    }
}
