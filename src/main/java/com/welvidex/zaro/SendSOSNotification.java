package com.welvidex.zaro;

import android.app.Fragment;

/**
 * Base of the drawer fragments with the SOS item: their countdown dialog runs
 * {@code new requestSOS().execute()} and then closes itself; the alert goes on in the
 * background.
 */
public class SendSOSNotification extends Fragment {

    /** Sends the SOS with this fragment's activity as context (see EnviarSOS). */
    class requestSOS extends EnviarSOS {
        requestSOS() {
            super(getActivity());
        }
    }
}
