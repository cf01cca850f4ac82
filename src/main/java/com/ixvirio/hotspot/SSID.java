package com.ixvirio.hotspot;

import android.net.wifi.WifiInfo;

/**
 * Container class to manage SSID, as String, byte[], or hex encoded.
 */
public class SSID {
	private byte[] ssid;
	private String hex;
	private String bssid;

	private static final String DIGITS = "0123456789abcdef";

	/**
	 * Expects an even-length hex string; each pair of digits becomes one byte, so "4a0f" gives
	 * {0x4a, 0x0f}.
	 */
	public SSID(String h) {
		hex = h;
		int len = h.length();
		byte[] buf = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			buf[i / 2] = (byte) ((Character.digit(h.charAt(i), 16) << 4) + Character.digit(h.charAt(i + 1), 16));
		}
		ssid = buf;
		bssid = null;
	}

	public SSID(WifiInfo wi) {
		this(HotspotUtil.hexString(wi.getSSID()));
		// The BSSID is stored with its colons removed; with no access point it stays null.
		bssid = (wi.getBSSID() == null) ? null : wi.getBSSID().replaceAll(":", "");
	}

	public SSID(byte[] s) {
		ssid = s;
		hex = hexEncode(ssid);
		bssid = null;
	}

	public String toString() {
		return new String(ssid);
	}

	public String getHexString() {
		return hex;
	}

	public byte[] getBytes() {
		return ssid;
	}

	public int length() {
		return ssid.length;
	}

	private static String hexEncode(byte[] bytes) {
		String encoded = "";
		for (int i = 0; i < bytes.length; ++i) {
			int ln = bytes[i] & 0xf;
			// Masking before shifting keeps a negative byte from sign-extending, so (byte) 0xab
			// encodes as "ab".
			int hn = (bytes[i] & 0xf0) >> 4;
			encoded = encoded + DIGITS.charAt(hn) + DIGITS.charAt(ln);
		}
		return encoded;
	}

	public String getBssid() {
		return bssid;
	}
}
