/*
 * A wakeful intent service that keeps the device's voicemail providers in step with a remote
 * voicemail API for one service line. A fetch intent lists NEW and OLD messages from the API using
 * the token and line id extras, merges them into the local providers through a helper, and then
 * downloads audio for native entries that lack it; when the token, the network or the NEW list is
 * missing, it falls back to the legacy message-waiting count. A sync intent diffs the package
 * provider against the native one, pushes read marks and deletions to the server, and then syncs
 * native into package. A shared preference records that visual voicemail has worked before, so
 * later failures can warn the user.
 */
package com.teldavik.rw.voicemail;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.teldavik.rw.Common;
import com.teldavik.rw.HttpApiResponse;
import com.teldavik.rw.WakefulIntentService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply token-failure handling and may override the legacy MWI hook; work runs on
 * the worker thread of the wakeful service.
 */
public abstract class VoicemailServiceBase extends WakefulIntentService {

    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SERVICE_LINE_UUID = "service_line_uuid";
    public static final String EXTRA_NUM_MESSAGES = "num_messages";
    public static final String ACTION_FETCH = "com.teldavik.rw.voicemail.VoicemailService.ACTION_FETCH";
    public static final String ACTION_SYNC = "com.teldavik.rw.voicemail.VoicemailService.ACTION_SYNC";

    private static final String TAG = VoicemailServiceBase.class.getSimpleName();
    /**
     * Stored in the default shared preferences; in this class it is only ever written as true,
     * after a fetch gets a usable NEW list.
     */
    private static final String PREF_EXPECT_VISUAL_VOICEMAIL = "expect_visual_voicemail";
    /**
     * Constant false, so each download pass ends with the warning that transcription retrieval is
     * off.
     */
    private static final boolean STORE_TRANSCRIPTIONS = false;

    /**
     * Created on the first intent rather than in the constructor, then reused for every later
     * intent this instance handles.
     */
    private MuxVoicemailUtils mVoicemailUtils = null;

    public VoicemailServiceBase() {
        super(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        if (mVoicemailUtils == null)
            mVoicemailUtils = new MuxVoicemailUtils(this);

        if (intent != null) {
            // Intents with any other action are ignored.
            if (intent.getAction().equals(ACTION_FETCH)) {
                fetch(intent);
            } else if (intent.getAction().equals(ACTION_SYNC)) {
                sync(intent);
            }
        }
    }

    /**
     * Invoked by getObj for each response flagged as a token failure; the caller carries on with
     * that response's object afterwards.
     */
    protected abstract void handleTokenFailure();

    /**
     * Returns the response object even after a token failure, so every caller gets the object as
     * is and deals with a null or false value itself.
     */
    protected <T> T getObj(HttpApiResponse<T> resp) {
        if (resp.isTokenFailure()) {
            handleTokenFailure();
        }

        return resp.getResponseObject();
    }

    private void fetch(Intent intent) {
        if (Common.dbg()) Log.d(TAG, "Fetching visual voicemail data");

        String token = intent.getStringExtra(EXTRA_TOKEN);
        String id = intent.getStringExtra(EXTRA_SERVICE_LINE_UUID);
        // Defaults to 0 when the sender omits the count.
        int numMsg = intent.getIntExtra(EXTRA_NUM_MESSAGES, 0);
        if (TextUtils.isEmpty(token)) {
            Log.d(TAG, "no auth token to query visual voicemail api. Using legacy mwi - " + numMsg);
            onVisualVoicemailFailed(numMsg);
            notifyLegacyMwi(numMsg);
        } else {
            ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conman.getActiveNetworkInfo();
            if (info == null || !info.isConnectedOrConnecting()) {
                Log.d(TAG, "no data connectivity to query visual voicemail api. Using legacy mwi - " + numMsg);
                onVisualVoicemailFailed(numMsg);
                notifyLegacyMwi(numMsg);
            } else {
                // fetch new voicemails
                JSONArray listNew = getObj(VoicemailApi.list(this, token, id, VoicemailApi.VmState.NEW));
                if (Common.dbg()) Log.d(TAG, "got " + listNew + " from VoicemailApi.list - NEW");
                // With numMsg 3 and an empty NEW list the legacy count 3 is used; with numMsg 0
                // and an empty list the visual path still runs, since nothing new is expected.
                if (listNew == null || (numMsg > 0 && listNew.length() == 0)) {
                    Log.d(TAG, "no new voicemails from visual voicemail api. Using legacy mwi - " + numMsg);
                    onVisualVoicemailFailed(numMsg);
                    notifyLegacyMwi(numMsg);
                } else {
                    // Before we start servicing a visual voicemail notification, we have to clear the system mwi state:
                    notifyLegacyMwi(0);
                    // From now on, fallbacks in later fetches will show the failure toast.
                    setExpectingVisualVoicemail(true);

                    JSONArray listOld = getObj(VoicemailApi.list(this, token, id, VoicemailApi.VmState.OLD));
                    if (Common.dbg()) Log.d(TAG, "got " + listOld + " from VoicemailApi.list - OLD");

                    // Providers are updated before the download so that newly inserted native
                    // entries are found and get their audio.
                    processVisualVoicemail(listNew, listOld);
                    download(token, id);
                }
            }
        }
    }

    private void onVisualVoicemailFailed(int numMsg) {
        // No toast unless visual voicemail has worked at least once on this device, which keeps a
        // device that never had it quiet.
        if (areWeExpectingVisualVoicemail() && numMsg >= 0) {
            // Notify user.
            Toast.makeText(this, "republic visual voicemail failed to retrieve updates.", Toast.LENGTH_LONG).show();
        }
    }

    private void download(String token, String id) {
        if (Common.dbg()) Log.d(TAG, "Starting voicemail download");
        boolean anyFailures = false;

        // Only native provider entries are scanned for missing audio.
        List<Voicemail> vms = mVoicemailUtils.getAllVoicemails(VoicemailUtils.AuthoritySource.NATIVE);

        if (Common.dbg()) Log.d(TAG, "number of native voicemails=" + (vms == null ? 0 : vms.size()));

        for(Voicemail v : vms) {

            VoicemailApi.VmState state;
            // The server state used for the audio request follows the local read flag: read maps
            // to OLD, unread to NEW.
            if (v.isRead()) state = VoicemailApi.VmState.OLD;
            else state = VoicemailApi.VmState.NEW;

            // Entries that already hold audio are skipped, so repeated fetches only download what
            // is missing.
            if (!v.hasContent()) {
                byte[] bytes = getObj(VoicemailApi.getAudio(this, token, id, state, v.getSourceData()));
                if (bytes == null) {
                    Log.e(TAG, "Failed to get bytes for voicemail audio for id " + v.getSourceData());
                    // A failure does not stop the loop; the remaining voicemails are still tried
                    // and failures are reported once at the end.
                    anyFailures = true;
                } else {
                    if (Common.dbg()) Log.d(TAG, "Received InputStream for voicemail audio for id " + v.getSourceData() + ", uri=" + v.getUri().toString());

                    try {

                        mVoicemailUtils.setVoicemailContent(v.getUri(), bytes, VoicemailApi.AUDIO_MIME_TYPE, VoicemailUtils.AuthoritySource.NATIVE);

                    } catch(IOException e) {
                        Log.e(TAG, "error setting voicemail content for id " + v.getSourceData(), e);
                        anyFailures = true;
                    }
                }

            } else {
                if (Common.dbg()) Log.d(TAG, "voicemail " + v.getSourceData() + " already has audio content");
            }
        }

        if (!STORE_TRANSCRIPTIONS) {
            Log.w(TAG, "Transcription retrieval is disabled");
        }

        if (Common.dbg()) Log.d(TAG, "Finished voicemail download");
        if(anyFailures) Log.e(TAG, "Download failures detected");
    }

    private void sync(Intent intent) {
        if (Common.dbg()) Log.d(TAG, "Syncing visual voicemail data");

        ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conman.getActiveNetworkInfo();
        if(info == null || !info.isConnectedOrConnecting()) {
            Log.e(TAG, "Unable to update server-side voicemail - no data connectivity");
        } else  {

            // Generate a list of changes that need to be made to the server-side voicemail data:
            MuxVoicemailUtils.VoicemailDiff diff = mVoicemailUtils.diff(VoicemailUtils.AuthoritySource.PACKAGE, VoicemailUtils.AuthoritySource.NATIVE);
            if(diff.isEmpty()) {
                if (Common.dbg()) Log.d(TAG, "No changes in voicemail diff");
            } else {
                String token = intent.getStringExtra(EXTRA_TOKEN);
                String id = intent.getStringExtra(EXTRA_SERVICE_LINE_UUID);

                if (diff.deletes.size() > 0) {
                    // This means that there are voicemails in the native provider that aren't in the republic package provider
                    Log.e(TAG, "Unexpected - there are voicemails in the native provider that aren't in com.teldavik.rw package provider");
                }

                // Each pair holds the server id in first and the changed voicemail in second; only
                // changes that set the read flag to true are sent.
                for(Iterator<Pair<String, Voicemail>> iter = diff.updates.iterator(); iter.hasNext(); ) {
                    Pair<String, Voicemail> p = iter.next();
                    Voicemail v = p.second;
                    if(!v.hasRead() || !v.isRead()) {
                        Log.w(TAG, "The 'read' status of the voicemail did not change");
                    } else {
                        if (Common.dbg()) Log.d(TAG, "Marking vm " + p.first + " as read");
                        // The mark-read call is always made against the NEW state; a false result
                        // drops the pair from the diff's update list.
                        if(!getObj(VoicemailApi.markRead(this, token, id, VoicemailApi.VmState.NEW, p.first)).booleanValue()) {
                            Log.e(TAG, "Failed to update the read status of vm " + p.first);
                            iter.remove();
                        } else {
                            if (Common.dbg()) Log.d(TAG, "Mark as read success");
                        }
                    }
                }

                // Inserts are entries present in the package provider but absent from the native
                // one, so each is deleted on the server.
                for(Iterator<Voicemail> iter = diff.inserts.iterator(); iter.hasNext(); ) {
                    Voicemail v = iter.next();
                    if (Common.dbg()) Log.d(TAG, "Deleting vm " + v.getSourceData());
                    boolean success = true;
                    // The server state of the message is not known here, so OLD is tried first and
                    // NEW second; the delete counts as failed only when both calls return false,
                    // and the entry is then dropped from the diff's insert list.
                    if(!getObj(VoicemailApi.delete(this, token, id, VoicemailApi.VmState.OLD, v.getSourceData())).booleanValue()) {
                        if(!getObj(VoicemailApi.delete(this, token, id, VoicemailApi.VmState.NEW, v.getSourceData())).booleanValue()) {
                            Log.e(TAG, "Failed to delete the vm " + v.getSourceData());
                            iter.remove();
                            success = false;
                        }
                    }
                    if (success && Common.dbg()) Log.d(TAG, "Delete success");
                }

                // Copies native state into the package provider after the server calls, so the
                // next diff only shows changes made since this sync.
                mVoicemailUtils.sync(VoicemailUtils.AuthoritySource.NATIVE, VoicemailUtils.AuthoritySource.PACKAGE);


            }
        }
    }

    /**
     * Default does nothing; fetch calls it with the new-message count on fallback, or with 0 to
     * clear the indicator before visual handling.
     */
    protected void notifyLegacyMwi(int newCount) {
        // Sub-classes can override this
    }

    /**
     * Returns l1 when l0 is null, l0 when l1 is null, and otherwise a new array of l0's items
     * followed by l1's; for example [a, b] and [c] give [a, b, c], and two nulls give null. An
     * item that cannot be read is logged and left out.
     */
    private JSONArray concatenate(JSONArray l0, JSONArray l1) {
        if(l0 != null) {
            if (l1 == null) l1 = l0;
            else {
                JSONArray r = new JSONArray();
                for (int i = 0; i < l0.length(); ++i) {
                    try {
                        r.put(l0.get(i));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONArray concatenation failure", e);
                    }
                }

                for (int i = 0; i < l1.length(); ++i) {
                    try {
                        r.put(l1.get(i));
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONArray concatenation failure", e);
                    }
                }
                l1 = r;
            }
        }
        return l1;
    }


    private void processVisualVoicemail(JSONArray listNew, JSONArray listOld) {
        // listOld may be null when the OLD request fails; concatenate then yields the NEW list
        // alone.
        JSONArray list = concatenate(listNew, listOld);

        Map<String, JSONObject> map = mVoicemailUtils.buildVmIdMap(list);

        // Pruning happens before the content sync so the pruned ids can be passed to it.
        List<String> prunedItems = mVoicemailUtils.pruneItemsThatHaveFailedToSync(map);

        if (Common.dbg()) Log.d(TAG, "Recevied list of " + map.size() + " voicemails from api");

        // Insert/Update/Delete voicemails in content resolver:
        mVoicemailUtils.sync(map, prunedItems);
    }

    private boolean areWeExpectingVisualVoicemail() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_EXPECT_VISUAL_VOICEMAIL, false);
    }

    private void setExpectingVisualVoicemail(boolean val) {
        // Writes only on change, which avoids a synchronous commit to disk on every successful
        // fetch.
        if (areWeExpectingVisualVoicemail() != val) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_EXPECT_VISUAL_VOICEMAIL, val).commit();
        }
    }
}
