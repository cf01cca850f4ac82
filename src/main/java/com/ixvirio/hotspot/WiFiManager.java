package com.ixvirio.hotspot;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The Wi-Fi operations the hotspot client uses. The implementation is named by
 * R.string.wifi_manager_class and needs a public constructor taking a Context.
 * The int results are a network id or 0 on success, and -1 on failure.
 */
public interface WiFiManager {

    public void terminate();

    public int addNetwork(WifiConfiguration config);

    public int enableNetwork(int netId, boolean disableOthers);

    public int removeNetwork(int netId);

    public void startScan();

    public List<ScanResult> getScanResults();

    public List<WifiConfiguration> getConfiguredNetworks();

    public void disconnect();

    public void reassociate();

    public void reconnect();

    public WifiInfo getConnectionInfo();

    public WifiManager.WifiLock createWifiLock(int lockType, String tag);

    public boolean setWifiEnabled(boolean enable);

    public boolean isWifiEnabled();

    public boolean isWifiApEnabled();
}
