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

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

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

	/** The radio as last announced (on at first, as Robolectric's). */
	private static boolean sAnnounced = true;
	/** The access point that the phone is on (null: none), and the one that it was last on. */
	private static String sOn;
	private static String sLastSsid;
	private static String sLastBssid;
	private static int sLastLinkSpeed;
	/** The app asked the phone to reassociate, or turned its radio on (the Phone shadow's calls come from the app's threads). */
	private static volatile boolean sRejoin;
	/** When the phone joins the network that it was last on again (0: not due). */
	private static long sRejoinAt;

	/**
	 * The phone's Wi-Fi as the start command's host has it: a reassociation, or the radio turned
	 * on, makes the phone join its last network again (see react).
	 */
	@Implements(WifiManager.class)
	public static class Phone extends ShadowWifiManager {
		@Implementation
		protected boolean reassociate() {
			sRejoin = true;
			return true;
		}

		@Override
		@Implementation
		protected boolean setWifiEnabled(boolean enabled) {
			sRejoin |= enabled && !isWifiEnabled();
			return super.setWifiEnabled(enabled);
		}
	}

	/** Associated with the access point "Cafe" at this link speed (Mbps); linkSpeed -1 is an unknown speed. */
	public static void associate(int linkSpeed) {
		associate("Cafe", BSSID, linkSpeed);
	}

	/** Associated with this access point at this link speed (Mbps). */
	public static void associate(String ssid, String bssid, int linkSpeed) {
		sOn = sLastSsid = ssid;
		sLastBssid = bssid;
		sLastLinkSpeed = linkSpeed;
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
		shadowOf(manager()).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		shadowOf(manager()).setConnectionInfo(info);
		activeNetwork(ConnectivityManager.TYPE_WIFI);
	}

	/** No longer associated: the cell's data is the active network. */
	public static void disassociate() {
		sOn = null;
		shadowOf(manager()).setConnectionInfo(null);
		activeNetwork(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * The broadcasts that a phone sends when its Wi-Fi changes: the radio's state where it changed
	 * since it was last announced, the supplicant's new state and the Wi-Fi network's connectivity
	 * change.
	 */
	public static void announce(SupplicantState supplicant, NetworkInfo.State state) {
		final boolean enabled = manager().isWifiEnabled();
		if (enabled != sAnnounced) {
			Host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
					.putExtra(WifiManager.EXTRA_WIFI_STATE, enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)
					.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, sAnnounced ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
			sAnnounced = enabled;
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
	 * joined where the last scan found it; else the phone reacts on its own (see react). Says what
	 * happened, or null.
	 */
	public static String follow() {
		final WifiManager wm = manager();
		if (wm.isWifiEnabled() != sAnnounced) {
			if (!wm.isWifiEnabled()) {
				disassociate();
			}
			announce(SupplicantState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
			return "Wi-Fi turned " + (wm.isWifiEnabled() ? "on" : "off");
		}
		final Pair<Integer, Boolean> enabled = shadowOf(wm).getLastEnabledNetwork();
		final WifiConfiguration cfg = enabled == null ? null : shadowOf(wm).getWifiConfiguration(enabled.first);
		if (cfg == null || !wm.isWifiEnabled()) {
			return react();
		}
		// a configuration's SSID is quoted text or hex digits
		final String ssid = cfg.SSID.startsWith("\"") ? cfg.SSID.substring(1, cfg.SSID.length() - 1)
				: new String(HexFormat.of().parseHex(cfg.SSID), StandardCharsets.UTF_8);
		for (ScanResult sr : wm.getScanResults()) {
			if (sr.SSID.equals(ssid) && !ssid.equals(sOn)) {
				associate(ssid, sr.BSSID, 54);
				announce(SupplicantState.COMPLETED, NetworkInfo.State.CONNECTED);
				// a reassociation that the app asked for meanwhile is this join
				sRejoin = false;
				return "Wi-Fi joins " + ssid;
			}
		}
		return react();
	}

	/**
	 * What the phone does on its own when the app asked it to reassociate or turned its radio on:
	 * it leaves the access point that it is on (the cell's data takes over), and a moment later
	 * joins the network that it was last on again. Says what happened, or null.
	 */
	public static String react() {
		if (sRejoin) {
			sRejoin = false;
			sRejoinAt = System.currentTimeMillis() + 1000;
			if (sOn != null) {
				final String left = sOn;
				disassociate();
				announce(SupplicantState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
				return "Wi-Fi leaves " + left;
			}
		}
		if (sRejoinAt == 0 || System.currentTimeMillis() < sRejoinAt) {
			return null;
		}
		sRejoinAt = 0;
		if (sOn != null || sLastSsid == null || !manager().isWifiEnabled()) {
			return null;
		}
		final String radio = sAnnounced ? "" : "Wi-Fi turned on; ";
		associate(sLastSsid, sLastBssid, sLastLinkSpeed);
		announce(SupplicantState.COMPLETED, NetworkInfo.State.CONNECTED);
		return radio + "Wi-Fi joins " + sLastSsid;
	}

	/** How long until the phone joins its last network again, or -1. */
	public static long rejoinIn() {
		return sRejoinAt == 0 ? -1 : Math.max(0, sRejoinAt - System.currentTimeMillis());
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
