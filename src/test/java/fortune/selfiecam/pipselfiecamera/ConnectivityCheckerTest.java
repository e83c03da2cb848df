/*
 * Checks that ConnectivityChecker.isOnline follows the active network set on the shadowed
 * ConnectivityManager. It must give true for a connected network, false while the network is still
 * connecting, and false when there is none.
 */
package fortune.selfiecam.pipselfiecamera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckerTest {

    @Test
    public void onlineOnlyWithAnActiveConnectedNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityChecker checker = ConnectivityChecker.getInstance(context);

        // Only the state differs between the first two cases, so the result turns on connected
        // against connecting alone.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(checker.isOnline(context));

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(checker.isOnline(context));

        // A null active network must give false rather than fail.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(checker.isOnline(context));
    }
}
