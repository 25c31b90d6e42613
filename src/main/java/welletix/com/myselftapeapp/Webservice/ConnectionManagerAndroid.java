package welletix.com.myselftapeapp.Webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. It asks the system's ConnectivityManager, so
 * it does no network I/O and may be called on the UI thread. The app hands it its Context once
 * with initialize, in NavigationActivity.onCreate.
 */
public class ConnectionManagerAndroid {

    private static ConnectionManagerAndroid connectionManagerAndroid = null;

    /**
     * The application Context, which outlives every activity, so keeping it leaks nothing.
     */
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static ConnectionManagerAndroid getInstance() {
        if (connectionManagerAndroid == null)
            connectionManagerAndroid = new ConnectionManagerAndroid();
        return connectionManagerAndroid;
    }

    /**
     * True when a network is connected or connecting. False before initialize has been called,
     * since there is then no way to ask.
     */
    public boolean isInternetAvailable() {
        if (sContext == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
