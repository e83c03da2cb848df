/*
 * Answers whether the device has a usable network, through one instance that every getInstance
 * caller shares and that keeps the last answer in connected.
 */
package fortune.selfiecam.pipselfiecamera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityChecker {


    private static ConnectivityChecker instance = new ConnectivityChecker();

    boolean connected = false;

    ConnectivityManager connectivityManager;

    static Context appContext;

    public static ConnectivityChecker getInstance(Context act) {

        appContext = act;

        return instance;
    }

    public boolean isOnline(Context context) {
        try {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();

            // All three must hold; a null NetworkInfo, meaning no active network, gives false
            // without checking the other two.
            connected = networkInfo != null
                    && networkInfo.isAvailable()
                    && networkInfo.isConnected();

            return connected;
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: "
                    + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        // Reached only after an exception, so it returns whatever the last completed check stored,
        // or false if none has completed yet.
        return connected;
    }

}
