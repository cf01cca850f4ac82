package com.ixvirio.hotspot;

import android.content.Context;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Handle abstract of XML content from DS servers
 */
class DSServerRequest {
    private Hotspot mHotspot = null;
    private Context mContext = null;

    /**
     * ctor
     * @param hotspot the hotspot on which to operate
     */
    public DSServerRequest(Context context, Hotspot hotspot) {
        mContext = context;
        mHotspot = hotspot;
    }

    /**
     * Query hotspot locations
     * @param bssid bssid of the location to look for
     * @param lat latitude of the point to search around
     * @param lon longitude of the point to search around
     * @param minlat minimum latitude search range
     * @param minlon minimum longitude search range
     * @param maxlat maximum latitude for search range
     * @param maxlon maximum longitude for search range
     * @param minScore minimum score of locations to include
     * @param pageSize number of locations to include
     * @param pageNum page number of record set
     * @param extended whether to return extended information
     * @param width width of keymap to return
     * @param height height of keymap to return
     * @param clusterDistance radius distance of point clusters
     */
    public List<HashMap<String, Object>> locationSearch(String bssid,
                                                        double lat, double lon,
                                                        double minlat, double minlon,
                                                        double maxlat, double maxlon,
                                                        int minScore, int pageSize, int pageNum,
                                                        boolean extended,
                                                        int width, int height,
                                                        int clusterDistance) {
        LocationXMLListHandler xmllh = new LocationXMLListHandler();

        String mapUrl = mContext.getResources().getString(R.string.map_server);
        String s = "https://" + mapUrl + "/location/rest?method=ds.location.search&version=2";
        if (bssid != null) {
            s += "&bssid=" + bssid;
        }

        if (lat != 100.0) {
            s += "&lat=" + lat;
        }
        if (lon != 1000.0) {
            s += "&long=" + lon;
        }
        if (minlat != 100.0) {
            s += "&min_lat=" + minlat;
        }
        if (minlon != 1000.0) {
            s += "&min_long=" + minlon;
        }
        if (maxlat != 100.0) {
            s += "&max_lat=" + maxlat;
        }
        if (maxlon != 1000.0) {
            s += "&max_long=" + maxlon;
        }

        if (pageSize != -1) {
            s += "&page_size=" + pageSize;
        }
        if (pageNum != -1) {
            s += "&page_num=" + pageNum;
        }
        if (width != -1) {
            s += "&width=" + width;
        }
        if (height != -1) {
            s += "&height=" + height;
        }

        s += "&extended=" + (extended ? 1 : 0) + "&min_quality=" + minScore +
            "&clusterDistance=" + clusterDistance +
            "&uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(s);
        List<HashMap<String, Object>> data = null;
        try {
            HttpResponse response = httpclient.execute(httpget);
            InputStream is = response.getEntity().getContent();

			/* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();
			/* Reset the ContentHandler and apply it to the XML-Reader*/
            xmllh.clear();
            xr.setContentHandler(xmllh);

			/* Parse the xml-data from our URL. */
            InputSource isrc = new InputSource(is);
            xr.parse(isrc);

            //get list
            data = xmllh.getData();
        } catch (Exception e) {
            Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
        }
        return data;
    }

    public HashMap<String, Object> metaData(String bssid, int venueId) {
        MetadataXMLHandler xmlh = new MetadataXMLHandler();

        String httpApi = mContext.getResources().getString(R.string.wsapi_domain);
        String s = "https://api." + httpApi + "/location/rest?" +
                   "method=ds.location.metadata.get" +
                   "&uuid=" + mHotspot.hotspotUuid() +
                   "&sig=" + mHotspot.hotspotGetSig();

        if (bssid != null)
            s += "&bssid=" + bssid;
        else
            s += "&venueId=" + venueId;

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(s);

        HashMap<String, Object> data = null;
        try {
            HttpResponse response = httpclient.execute(httpget);
            InputStream is = response.getEntity().getContent();

			/* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

			/* Apply the ContentHandler to the XML-Reader*/
            xr.setContentHandler(xmlh);

			/* Parse the xml-data from our URL. */
            InputSource isrc = new InputSource(is);
            xr.parse(isrc);

            data = xmlh.getDataMap();
        } catch (Exception e) {
            Hotspot.hotspotLog("metaData", "Exception processing request: " + e);
            e.printStackTrace();
        }
        return data;
    }

    public float metaDataUpload(String bssid, int venueId, String name, String location, int rating,
                                List tags, String comment, String reportIssue,
                                String reportMessage, int reportCommentId) {
        float newRating = -1;
        HttpClient httpclient;
        HttpPost httppost;
        List<NameValuePair> nameValuePairs;
        String httpApi = mContext.getResources().getString(R.string.wsapi_domain);
        String commentUrl = "https://api." + httpApi + "/location/rest?" +
                            "method=ds.location.metadata.upload" +
                            "&uuid=" + mHotspot.hotspotUuid() +
                            "&sig=" + mHotspot.hotspotGetSig();

        if (bssid != null)
            commentUrl += "&bssid=" + bssid;
        else
            commentUrl += "&venueId=" + venueId;

        nameValuePairs = new ArrayList<NameValuePair>(8);
        if (name != null)
            nameValuePairs.add(new BasicNameValuePair("name", name));
        if (location != null)
            nameValuePairs.add(new BasicNameValuePair("location", location));
        if (rating >= 0 && rating <= 5)
            nameValuePairs.add(new BasicNameValuePair("rating", Integer.toString(rating)));
        if (tags != null) {
            int numTags = tags.size();
            String stringTags = "";
            for (int i = 0; i < numTags; i++) {
                if (i != 0)
                    stringTags += ",";
                stringTags += tags.get(i);
            }
            nameValuePairs.add(new BasicNameValuePair("tags", stringTags));
        }
        if (comment != null)
            nameValuePairs.add(new BasicNameValuePair("comment", comment));
        if (reportIssue != null)
            nameValuePairs.add(new BasicNameValuePair("report_issue", reportIssue));
        if (reportMessage != null)
            nameValuePairs.add(new BasicNameValuePair("report_message", reportMessage));
        if (reportCommentId > 0)
            nameValuePairs.add(new BasicNameValuePair("report_comment_id",
                                                      Integer.toString(reportCommentId)));

        Hotspot.hotspotLog("metaDataUpload", "url: " + commentUrl);

        httpclient = new DefaultHttpClient();
        httppost = new HttpPost(commentUrl);

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() != 200) {
                return newRating;
            } else {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = docBuilderFactory.newDocumentBuilder();
                Document doc = db.parse(response.getEntity().getContent());
                Element el = (Element)doc.getElementsByTagName("rsp").item(0);
                if (el != null && el.getAttribute("status").equals("ok")) {
                    if (el.getElementsByTagName("rating") != null &&
                        el.getElementsByTagName("rating").item(0) != null &&
                        el.getElementsByTagName("rating").item(0).getFirstChild() != null) {
                        newRating = Float.valueOf(el.getElementsByTagName("rating").item(0).
                                                  getFirstChild().getNodeValue()).floatValue();
                    } else {
                        newRating = 0;
                    }
                } else {
                    Hotspot.hotspotLog("metaDataUpload", "response not ok");
                    return newRating;
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("metaDataUpload", "Exception processing request: " + e);
            e.printStackTrace();
        }
        return newRating;
    }

    public List<Map<String, Object>> history() {
        HistoryXMLHandler xmlh = new HistoryXMLHandler();
        StringBuilder requestUrl = new StringBuilder();
        String httpApi = mContext.getResources().getString(R.string.wsapi_domain);
        requestUrl.append("https://api.").append(httpApi).append("/location/rest?")
            .append("method=ds.location.history")
            .append("&uuid=").append(mHotspot.hotspotUuid())
            .append("&sig=").append(mHotspot.hotspotGetSig());

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(requestUrl.toString());
        List<Map<String, Object>> data = null;
        try {
            HttpResponse response = httpclient.execute(httpget);
            InputStream is = response.getEntity().getContent();

			/* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

			/* Apply the ContentHandler to the XML-Reader*/
            xr.setContentHandler(xmlh);

			/* Parse the xml-data from our URL. */
            InputSource isrc = new InputSource(is);
            xr.parse(isrc);

            data = xmlh.getData();
        } catch (Exception e) {
            Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
        }
        return data;
    }

    public List<Map<String, Object>> credentialList() {
        int cpid = mContext.getResources().getInteger(R.integer.ewfn_cpid);
        CredentialXMLHandler xmlh = new CredentialXMLHandler(cpid);
        StringBuilder requestUrl = new StringBuilder();
        String httpApi = mContext.getResources().getString(R.string.wsapi_domain);
        requestUrl.append("https://api.").append(httpApi).append("/ws/rest?")
            .append("method=ds.credential.list")
            .append("&uuid=").append(mHotspot.hotspotUuid())
            .append("&sig=").append(mHotspot.hotspotGetSig());

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(requestUrl.toString());
        List<Map<String, Object>> data = null;
        try {
            HttpResponse response = httpclient.execute(httpget);
            InputStream is = response.getEntity().getContent();

			/* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

			/* Apply the ContentHandler to the XML-Reader*/
            xr.setContentHandler(xmlh);

			/* Parse the xml-data from our URL. */
            InputSource isrc = new InputSource(is);
            xr.parse(isrc);

            data = xmlh.getData();
        } catch (Exception e) {
            Hotspot.hotspotLog("Hotspot", "Exception processing request: " + e);
            e.printStackTrace();
        }
        return data;
    }

    /**
     * perform a HTTP query to get provider list from servers. Returns parsed
     * data, if any.
     *
     * @param query The query to pass to the server.
     * @return List<Map<String, Object>> returns provider list, or null on failure.
     */
    public List<Map<String, Object>> providerList(String query) {
        String s = "&query=";
        String encQuery;
        if (query != null) {
            try {
                encQuery = URLEncoder.encode(query, "UTF-8");
                s += encQuery;
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotProviderList", "Failed to encode URL " + e);
                return null;
            }
        }

        String httpApi = mContext.getResources().getString(R.string.wsapi_domain);
        String newUrl = "https://api." + httpApi + "/ws/rest?" +
                        "method=ds.providers.query" +
                        "&format=short" +
                        s +
                        "&uuid=" + mHotspot.hotspotUuid() + "&sig=" + mHotspot.hotspotGetSig();
        Hotspot.hotspotLog("HotspotProviderList", "URL = " + newUrl);
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(newUrl);
        ProviderXMLHandler xmlh = new ProviderXMLHandler();
        List<Map<String, Object>> data = null;

        try {
            HttpResponse response = httpclient.execute(httpget);
            InputStream is = response.getEntity().getContent();

			/* Get a SAXParser from the SAXPArserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

			/* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();

			/* Apply the ContentHandler to the XML-Reader*/
            xr.setContentHandler(xmlh);

			/* Parse the xml-data from our URL. */
            InputSource isrc = new InputSource(is);
            xr.parse(isrc);

            data = xmlh.getData();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotProviderList", "Exception in getProfileUpdate " + e);
        }
        return data;
    }

}
