package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Pair;

import com.teldavik.rw.WifiQualityChecker;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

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

	/** The network that the phone joined for the app, or -1. */
	private static int sJoined = -1;

	/** Associated with the access point "Cafe" at this link speed (Mbps); linkSpeed -1 is an unknown speed. */
	public static void associate(int linkSpeed) {
		associate("Cafe", BSSID, linkSpeed);
	}

	/** Associated with this access point at this link speed (Mbps). */
	public static void associate(String ssid, String bssid, int linkSpeed) {
		sJoined = -1;
		final WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		// the address that the access point's DHCP hands out
		try {
			shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 2}));
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(info).setRssi(-50);
		shadowOf(info).setLinkSpeed(linkSpeed);
		manager().setWifiEnabled(true);
		shadowOf(manager()).setConnectionInfo(info);
		activeNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/** No longer associated: the cell's data is the active network. */
	public static void disassociate() {
		sJoined = -1;
		shadowOf(manager()).setConnectionInfo(null);
		activeNetwork(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * The broadcasts that a phone sends when its Wi-Fi changes: the radio's state where it changed
	 * from wasEnabled, the supplicant's new state and the Wi-Fi network's connectivity change.
	 */
	public static void announce(boolean wasEnabled, SupplicantState supplicant, NetworkInfo.State state) {
		final boolean enabled = manager().isWifiEnabled();
		if (enabled != wasEnabled) {
			Host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_STATE, enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)
					.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, wasEnabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
		}
		if (enabled) {
			Host.broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) supplicant));
		}
		Host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state)));
	}

	/**
	 * What the phone does after the app's own calls on its Wi-Fi: a radio that the app turned on or
	 * off is announced (off, the cell's data takes over), and a network that the app enabled is
	 * joined where the last scan found it. Says what happened, or null.
	 */
	public static String follow(boolean wasEnabled) {
		final WifiManager wm = manager();
		if (wm.isWifiEnabled() != wasEnabled) {
			if (!wm.isWifiEnabled()) {
				disassociate();
			}
			announce(wasEnabled, SupplicantState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
			return "Wi-Fi turned " + (wm.isWifiEnabled() ? "on" : "off");
		}
		final Pair<Integer, Boolean> enabled = shadowOf(wm).getLastEnabledNetwork();
		final WifiConfiguration cfg = enabled == null ? null : shadowOf(wm).getWifiConfiguration(enabled.first);
		if (cfg == null || !wm.isWifiEnabled() || sJoined == cfg.networkId) {
			return null;
		}
		// a configuration's SSID is quoted text or hex digits
		final String ssid = cfg.SSID.startsWith("\"") ? cfg.SSID.substring(1, cfg.SSID.length() - 1)
				: new String(HexFormat.of().parseHex(cfg.SSID), StandardCharsets.UTF_8);
		for (ScanResult sr : wm.getScanResults()) {
			if (sr.SSID.equals(ssid)) {
				associate(ssid, sr.BSSID, 54);
				sJoined = cfg.networkId;
				announce(true, SupplicantState.COMPLETED, NetworkInfo.State.CONNECTED);
				return "Wi-Fi joins " + ssid;
			}
		}
		return null;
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
