// Stands in for the cloud push messaging service: it hands the app its device token and delivers
// messages to it. Both go as broadcasts to the app's own package, where the app's receiver
// (declared in the manifest with ACTION_TOKEN and ACTION_MESSAGE) takes them.
package cloudpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class CloudPush {
    public static final String ACTION_TOKEN = "cloudpush.action.TOKEN";
    public static final String ACTION_MESSAGE = "cloudpush.action.MESSAGE";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_MESSAGE = "message";

    private CloudPush() {
    }

    /** Hands the app its token: a random one, made on the first call and kept for the install. */
    public static void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cloudpush", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        send(context, new Intent(ACTION_TOKEN).putExtra(EXTRA_TOKEN, token));
    }

    /** Hands the app a message, as a push from the server would. */
    public static void deliver(Context context, String message) {
        send(context, new Intent(ACTION_MESSAGE).putExtra(EXTRA_MESSAGE, message));
    }

    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
