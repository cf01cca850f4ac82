/*
 * Declares the calls a bound client makes on the hotspot service, plus a Stub base class whose
 * binder is the implementing object itself. An implementation extends Stub, and Stub's constructor
 * registers it under DESCRIPTOR. A client passes the IBinder it is given to asInterface, which
 * hands back that same object cast to the interface. Each call is then a direct Java method call
 * on the implementation.
 */
package com.ixvirio.hotspot;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import java.util.List;
import java.util.Map;

/**
 * The interface HotspotService hands to the callers that bind to it. Callers are in the same
 * process, so the binder is the service's own Stub and no call is parcelled.
 */
public interface IHotspotService extends IInterface {

    /**
     * The service side: a Binder that hands itself out as the interface.
     */
    public static abstract class Stub extends Binder implements IHotspotService {
        /**
         * This key ties the two halves together: attachInterface stores this object under it, and
         * queryLocalInterface returns the object only when asked with the same string.
         */
        private static final String DESCRIPTOR = "com.ixvirio.hotspot.IHotspotService";

        public Stub() {
            // Without this registration queryLocalInterface finds nothing, so asInterface returns
            // null even within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind the binder that onServiceConnected was given, or null if the binder
         * is not a local IHotspotService.
         */
        public static IHotspotService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process has no local interface, so this gives null and so does
            // the method. There is no proxy fallback for such a binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IHotspotService) ? (IHotspotService)iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is both the Binder and the interface, so asBinder returns the same object
            // that asInterface returns.
            return this;
        }
    }

    public String uuid();

    public String version();

    public boolean canLogout();

    public void login();

    public void testNetwork();

    public void logout();

    public int accountExists(String username, String password);

    public boolean accountAddDevice();

    public boolean accountCreate(String username, String password, boolean opt);

    public boolean accountEdit(int opt);

    public boolean credentialAdd(int id, String username, String password);

    public boolean credentialDelete(int id);

    public boolean credentialEdit(int id, String username, String password);

    /**
     * locationSearch, metaData, history, credentialList and providerList return raw List or Map
     * types, so callers cast the elements themselves to whatever the implementation puts in them.
     */
    public List locationSearch(String bssid, double lat, double lon,
        double minlat, double minlon, double maxlat, double maxlon,
        int minScore, int pageSize, int pageNum, boolean extended, int width,
        int height, int clusterDistance);

    public Map metaData(String bssid, int venueId);

    public float metaDataUpload(String bssid, int venueId, String name,
        String location, int rating, List tags, String comment,
        String reportIssue, String reportMessage, int reportCommentId);

    public String lastBroadcastIntentAction();

    public String hotspotMessage();

    public boolean getEasyWiFiNetworkEnabled();

    public boolean setEasyWiFiNetworkEnabled(boolean enable, boolean privacy_policy);

    public boolean getCommunityMessageEnabled();

    public boolean setCommunityMessageEnabled(boolean enable);

    public boolean registrationIsComplete();

    public boolean mapIsBroken();

    public List history();

    public List credentialList();

    public List providerList(String query);

    public void hideServiceNotification();

    public void showServiceNotification();

    public void postServiceNotification(String message, int icon, int action);

    public void setLocationFix(Location fix);

    public void clearLocationFix();

    public boolean isBlacklisted(String ssid, String bssid);

    public void setRegistration(int regStatus);

    public void register(int state);

    /**
     * Unlike the other list calls, this one is typed, so its elements need no cast.
     */
    public List<Hotspot.WiFiNetwork> scanList(boolean consolidate);

    public void autoConnect(boolean clearList);

    public boolean autoConnecting();

    public void connectTo(String ssid, String bssid, boolean wpa);

    public void disableNetwork(String ssid, String bssid);

    public String getTC(String ssid, String bssid);

    public boolean acceptTC(String ssid, String bssid);

    public void triggerWiFiScan();

    public boolean isInProfileDB(String ssid, String bssid);
}
