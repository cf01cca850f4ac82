package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.teldavik.rw.WifiQualityChecker;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The device's radios as the platform reports them: the Wi-Fi association, the active network, and
 * sticky broadcasts that work on other threads leaves behind.
 */
public final class Wifi {

	public static final String BSSID = "00:1a:2b:3c:4d:5e";

	private Wifi() {
	}

	public static WifiManager manager() {
		return (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
	}

	/** Associated with an access point at this link speed (Mbps); linkSpeed -1 is an unknown speed. */
	public static void associate(int linkSpeed) {
		final WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(info).setBSSID(BSSID);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(info).setRssi(-50);
		shadowOf(info).setLinkSpeed(linkSpeed);
		manager().setWifiEnabled(true);
		shadowOf(manager()).setConnectionInfo(info);
		activeNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/** The active network is of this type and connected; -1 is none. */
	public static void activeNetwork(int type) {
		final ConnectivityManager cm =
				(ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The sticky broadcast of this action now (or null), once the quality checks that earlier work
	 * started on their own threads have ended and posted theirs.
	 */
	public static Intent settledSticky(String action) throws InterruptedException {
		for (int i = 0; i < 3000 && checkRunning(); i++) {
			Thread.sleep(20);
		}
		Host.idle();
		return Host.app().registerReceiver(null, new IntentFilter(action));
	}

	private static boolean checkRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(WifiQualityChecker.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	/** The next sticky broadcast of this action after the one given, waiting up to a minute for work on other threads to post it. */
	public static Intent awaitSticky(String action, Intent previous) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			Host.idle();
			final Intent sticky = Host.app().registerReceiver(null, new IntentFilter(action));
			if (sticky != null && sticky != previous) {
				return sticky;
			}
			Thread.sleep(20);
		}
		return null;
	}
}
