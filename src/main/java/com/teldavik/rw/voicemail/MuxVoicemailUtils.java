package com.teldavik.rw.voicemail;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.teldavik.rw.Common;
import com.teldavik.rw.voicemail.VoicemailUtils.AuthoritySource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps two voicemail providers side by side: writes go to both, and reads and content go to the
 * one picked by AuthoritySource. Every value other than NATIVE selects the package provider.
 */
public class MuxVoicemailUtils {
	private static final String TAG = MuxVoicemailUtils.class.getSimpleName();
	
	// instances of each provider type
	private VoicemailUtils nativeUtils;
	private VoicemailUtils packageUtils;
	
	public MuxVoicemailUtils(Context context) {
		nativeUtils = VoicemailUtils.createPackageScopedVoicemailProvider(context, AuthoritySource.NATIVE);
		packageUtils = VoicemailUtils.createPackageScopedVoicemailProvider(context, AuthoritySource.PACKAGE);
	}
	
	/**
	 * Native is written first and its result is returned. The package provider's result is
	 * discarded, so a failed package write is not reported to the caller.
	 */
	public Uri insert(Voicemail v) {
		Uri u = nativeUtils.insert(v);
		packageUtils.insert(v);
		return u;
	}
	
	/**
	 * As with insert, the count returned is the native provider's only.
	 */
	public int update(Voicemail v) {
		int i = nativeUtils.update(v);
		packageUtils.update(v);
		return i;
	}
	
	/**
	 * As with insert, the count returned is the native provider's only.
	 */
	public int delete(Voicemail v) {
		int i = nativeUtils.delete(v);
		packageUtils.delete(v);
		return i;
	}
	
	public List<Voicemail> getAllVoicemails(AuthoritySource source) {
		List<Voicemail> l = null;
		switch (source) {
		case NATIVE:
			l = nativeUtils.getAllVoicemails();
			break;
		default:
			l = packageUtils.getAllVoicemails();
			break;
		}
		return l;
	}
	
	/**
	 * Populates the content of the specified voicemail with the contents of the
	 * stream, in the provider selected by source.
	 * 
	 * @param voicemailUri
	 * @param inputStream
	 * @param mimeType
	 * @param source
	 * @throws IOException
	 */
	public void setVoicemailContent(Uri voicemailUri,
			InputStream inputStream, String mimeType, AuthoritySource source)
					throws IOException {
		switch (source) {
		case NATIVE:
			nativeUtils.setVoicemailContent(voicemailUri, inputStream, mimeType);
			break;
		default:
			packageUtils.setVoicemailContent(voicemailUri, inputStream, mimeType);
			break;
		}
	}
	
	public void setVoicemailContent(Uri voicemailUri,
			byte[] bytes, String mimeType, AuthoritySource source)
					throws IOException {
		switch (source) {
		case NATIVE:
			nativeUtils.setVoicemailContent(voicemailUri, bytes, mimeType);
			break;
		default:
			packageUtils.setVoicemailContent(voicemailUri, bytes, mimeType);
			break;
		}
	}
	
	public void setVoicemailTranscription(Uri voicemailUri,
			String transcription, AuthoritySource source) throws IOException {
		getUtils(source).setVoicemailTranscription(voicemailUri, transcription);
	}
	
	/**
	 * Any source other than NATIVE maps to the package provider. A null source throws
	 * NullPointerException when the switch runs.
	 */
	private VoicemailUtils getUtils(AuthoritySource source) {
		VoicemailUtils u = nativeUtils;
		switch(source) {
		case NATIVE:
			u = nativeUtils;
			break;
		default:
			u = packageUtils;
			break;
		}
		return u;
	}
	
	/**
	 * The key of each update pair is the item's source data. apply ignores the key and uses only
	 * the Voicemail, whose id belongs to the target provider.
	 */
	public class VoicemailDiff {
		List<Voicemail> deletes;
		List<Voicemail> inserts;
		List<Pair<String,Voicemail>> updates;
		
		public VoicemailDiff(List<Voicemail> deletes, List<Voicemail> inserts, List<Pair<String,Voicemail>> updates) {
			this.deletes = deletes;
			this.inserts = inserts;
			this.updates = updates;
		}
		
		public boolean isEmpty() {
			// All three lists must be non-null.
			return deletes.isEmpty() && inserts.isEmpty() && updates.isEmpty();
		}
	}
	
	private Map<String,Voicemail> buildVmIdMapFromPairs(List<Pair<String,Voicemail>> list) {
		Map<String,Voicemail> map = new HashMap<String,Voicemail>();
		for(Pair<String,Voicemail> p : list) {
			map.put(p.first, p.second);
		}
		return map;		
	}
	
	/**
	 * Items are keyed by source data. When two items share it, the later one wins and the earlier
	 * one drops out of the diff.
	 */
	private Map<String,Voicemail> buildVmIdMap(List<Voicemail> list) {
		Map<String,Voicemail> map = new HashMap<String,Voicemail>();
		for(Voicemail v : list) {
			String id = v.getSourceData();
			map.put(id, v);
		}
		return map;		
	}
	
	/**
	 * Computes the differences between the voicemails of two providers, matched
	 * by their source data.
	 * 
	 * The returned VoicemailDiff is meant to be applied to the "to" provider:
	 * 
	 *    deletes: items in "to" that are absent from "from"
	 *    inserts: items in "from" that are absent from "to"
	 *    updates: items present in both whose fields differ
	 * 
	 * @param from provider whose items decide what exists
	 * @param to provider the diff is applied to
	 * @return the computed diff
	 */
	public VoicemailDiff diff(AuthoritySource from, AuthoritySource to) {
		return diff(from, to, false);
	}

	/** With fromValues, each update sets the "from" item's values on the "to" item's row, as a sync does. */
	private VoicemailDiff diff(AuthoritySource from, AuthoritySource to, boolean fromValues) {
		VoicemailUtils fromUtils = getUtils(from);
		VoicemailUtils toUtils = getUtils(to);
		List<Voicemail> fromVms = fromUtils.getAllVoicemails();
		List<Voicemail> toVms = toUtils.getAllVoicemails();
		// Entries are removed as "to" items match them, so whatever is left afterwards is exactly
		// the set of inserts.
		Map<String, Voicemail> map = buildVmIdMap(fromVms);
		
		List<Voicemail> deletes = new ArrayList<Voicemail>();
		List<Pair<String,Voicemail>> updates = new ArrayList<Pair<String,Voicemail>>();
		List<Voicemail> inserts = new ArrayList<Voicemail>();
		for(Voicemail v : toVms) {
			Voicemail s = map.get(v.getSourceData());
			if ( s == null) {
				deletes.add(v);
				continue;
			}
			
			map.remove(v.getSourceData());
			// The update carries the id of the "to" item and, for each differing field, the "to"
			// item's own value, or the "from" value for a sync.
			Voicemail upd = createUpdateVoicemail(s, v, fromValues ? s : v);
			if ( upd != null ) {
				updates.add(Pair.create(v.getSourceData(), upd));
			}
		}
		
		// Insertions copy timestamp, number, read state and source data only. The provider assigns
		// a fresh id.
		for(Map.Entry<String, Voicemail> e : map.entrySet()) {		
			Voicemail v = e.getValue();
			long timestamp = v.getTimestampMillis();
			String caller = v.getNumber();
			long duration = v.getDuration();
			Voicemail.Builder ins = Voicemail.createForInsertion(timestamp, caller);
			ins.setIsRead(v.isRead());
			ins.setSourceData(v.getSourceData());
			// A negative duration is left unset rather than stored.
			if ( duration >= 0 ) {
				ins.setDuration(duration);
			}
			inserts.add(ins.build());
		}
		
		return new VoicemailDiff(deletes, inserts, updates);
	}
	
	public void sync(AuthoritySource source, AuthoritySource target) {
		// Diffing a provider against itself would yield an empty diff, so the call is rejected
		// instead.
		if ( source.equals(target) ) throw new IllegalArgumentException("source must not equal target");
		VoicemailDiff diff = diff(source, target, true);
		apply(diff, target);
	}
	
	/**
	 * Deletes run first, then inserts, then updates. Each update addresses an existing row by the
	 * id taken from the target item.
	 */
	public void apply(VoicemailDiff diff, AuthoritySource target) {
		VoicemailUtils targetUtils = getUtils(target);
		
		for(Voicemail v : diff.deletes) {
			targetUtils.delete(v);
		}
		for(Voicemail v : diff.inserts) {
			targetUtils.insert(v);
		}
		for(Pair<String, Voicemail> v : diff.updates) {
			targetUtils.update(v.second);
		}
		
		if ( Common.dbg() ) {
			Log.d(TAG, new StringBuilder()
			.append("Changes to ")
			.append(target.toString())
			.append(" provider: deletes=").append(diff.deletes.size())
			.append(", updates=").append(diff.updates.size())
			.append(", inserts=").append(diff.inserts.size())
			.toString()
			);	
		}
	}
	
	/**
	 * Returns null when none of the four fields differ. Field values are taken from values (one
	 * of the two), and to.getNumber() must be non-null.
	 */
	private Voicemail createUpdateVoicemail(Voicemail from, Voicemail to, Voicemail values) {
		Voicemail.Builder upd = Voicemail.createForUpdate(to.getId());
		int changes = 0;
		if ( to.isRead() != from.isRead() ) {
			changes |= 1;
			upd.setIsRead(values.isRead());
		}
		if ( to.getTimestampMillis() != from.getTimestampMillis() ) {
			changes |= 1;
			upd.setTimestamp(values.getTimestampMillis());
		}
		if ( ! to.getNumber().equals(from.getNumber()) ) {
			changes |= 1;
			upd.setNumber(values.getNumber());
		}
		if ( to.getDuration() != from.getDuration() ) {
			changes |= 1;
			upd.setDuration(values.getDuration());
		}
		return (changes == 0) ? null : upd.build();
	}
	
	/**
	 * Entries with a missing or empty id, or that raise JSONException, are logged and skipped.
	 * When ids repeat, the later entry wins.
	 */
	public Map<String, JSONObject> buildVmIdMap(JSONArray list) {
		Map<String, JSONObject> map = new HashMap<String, JSONObject>();
		for(int i=0; i<list.length(); i++) {
			try {
				JSONObject o = (JSONObject) list.get(i);
				String id = VoicemailApi.getId(o);
				if ( ! TextUtils.isEmpty(id) ) {
					map.put(id, o);	
				} else {
					Log.e(TAG, "voicemail is missing id field, will be ignored");
				}
			} catch (JSONException e) {
				Log.e(TAG, "error building voicemail id map", e);
			}
		}
		return map;
	}
	
	/**
	 * The API object wins for every field. A missing type reads as unread, and a missing caller
	 * becomes the placeholder from getCaller. A missing duration (-1) never overwrites the stored
	 * one.
	 */
	private Voicemail createUpdateVoicemail(Voicemail existing, JSONObject o) {
		Voicemail.Builder upd = Voicemail.createForUpdate(existing.getId());
		int changes = 0;
		
		boolean isReadUpd = VoicemailApi.isRead(o);
		if ( existing.isRead() != isReadUpd ) {
			changes |= 1;
			upd.setIsRead(isReadUpd);
		}
		
		long timestampUpd = VoicemailApi.getTimestamp(o);
		if ( existing.getTimestampMillis() != timestampUpd ) {
			changes |= 1;
			upd.setTimestamp(timestampUpd);
		}
		
		String callerUpd = VoicemailApi.getCaller(o);
		if ( ! existing.getNumber().equals(callerUpd) ) {
			changes |= 1;
			upd.setNumber(callerUpd);
		}
		
		int durationUpd = VoicemailApi.getDuration(o);
		if ( durationUpd != existing.getDuration() && durationUpd >= 0 ) {
			changes |= 1;
			upd.setDuration(durationUpd);
		}
		
		return (changes == 0) ? null : upd.build();
	}
	
	/**
	 * Evaluate current package provider to see if any items in the remote api data map are
	 * in flux.
	 * 
	 * Items the user has deleted in the native provider are removed from the map, and
	 * items the user has read in the native provider are marked read in the map.
	 * 
	 * @param map
	 * @return ids of the items that were pruned or adjusted
	 */
	public List<String> pruneItemsThatHaveFailedToSync(Map<String, JSONObject> map) {
		// Here "inserts" are package items absent from the native provider, meaning they were
		// deleted natively. "updates" carry native-side values, so a read flag set to true marks
		// an item read natively.
		VoicemailDiff d = diff(AuthoritySource.PACKAGE, AuthoritySource.NATIVE);
		List<String> prunedItems = new ArrayList<String>();
		for(Voicemail v : d.inserts) {
			// Removing the entry stops a later sync(map, ...) from re-inserting the item into
			// either provider.
			JSONObject o = map.remove(v.getSourceData());
			if ( o != null ) {
				if ( Common.dbg() ) {
					Log.w(TAG, "Ignoring vm " + v.getSourceData() + " from api result. User has previously deleted it.");
				}
				prunedItems.add(v.getSourceData());
			}
		}
		for(Pair<String,Voicemail> p : d.updates) {
			// Only a read flag that is present and true counts. A native item marked unread leaves
			// the API data untouched.
			if ( p.second.hasRead() && p.second.isRead() ) {
				// pull corresponding api data
				JSONObject o = map.get(p.first);
				if ( o != null && ! VoicemailApi.isRead(o) ) {
					if ( Common.dbg() ) {
						Log.w(TAG, "Ignoring 'new' state of vm " + p.first + ". User has previously read it.");
					}
					// The JSON object is changed in place, so any other holder of the same object
					// sees it as read.
					VoicemailApi.setRead(o);
					map.put(p.first, o);
					prunedItems.add(p.first);
				}
			}
		}
		
		return prunedItems;
	}
	
	/**
	 * Sync each provider with the data from the API.
	 * 
	 * @param map
	 * @param ignorePackageUpdates
	 */
	public void sync(Map<String, JSONObject> map, List<String> ignorePackageUpdates) {
		// Native is synced first with no exclusions. The package pass skips deletes, updates and
		// inserts for the listed ids. The caller's map is never modified, so both passes see the
		// same data.
		sync(AuthoritySource.NATIVE, map, null);
		sync(AuthoritySource.PACKAGE, map, ignorePackageUpdates);
	}
	
	/**
	 * Sync specified provider with data from the map.
	 * 
	 * @param source
	 * @param map
	 * @param ignoreProviderChanges
	 */
	private void sync(AuthoritySource source, Map<String, JSONObject> map, List<String> ignoreProviderChanges) {
		// The copy is made lazily: if no local item matches, the caller's map is never written and
		// is only iterated for inserts.
		boolean mapCopied = false;
		VoicemailUtils utils = getUtils(source);
		int countDeletes = 0;
		int countUpdates = 0;
		int countNoChanges = 0;
		List<Voicemail> vms = utils.getAllVoicemails();
		for(Voicemail v : vms) {

			JSONObject o = map.get(v.getSourceData());
			if ( o == null ) {
				// delete from local provider
				if ( ignoreProviderChanges != null && ignoreProviderChanges.contains(v.getSourceData()) ) {
					// skip
				} else {
					utils.delete(v);
					countDeletes++;
				}
				continue;
			}
			
			if ( ! mapCopied ) {
				// create a copy so we don't modify caller's map
				// Specifically, we remove processed items from the map so the remainder only contains
				// items which should be inserted. 
				map = new HashMap<String, JSONObject>(map);
				mapCopied = true;
			}
			// A matched item is always removed from the working map, even when its update is
			// skipped below, so it is never inserted again.
			map.remove(v.getSourceData());
			
			// update local provider
			Voicemail upd = createUpdateVoicemail(v, o);
			if ( upd == null ) {
				countNoChanges++;
				continue;
			}
			if ( ignoreProviderChanges != null && ignoreProviderChanges.contains(v.getSourceData()) ) {
				// skip
			} else {
				utils.update(upd);
				countUpdates++;
			}
		}
		
		int countInserts = 0;
		// What remains are API items with no local match.
		for(Map.Entry<String, JSONObject> e : map.entrySet()) {
			JSONObject o = e.getValue();
			long timestamp = VoicemailApi.getTimestamp(o);
			String caller = VoicemailApi.getCaller(o);
			int duration = VoicemailApi.getDuration(o);
			String vmId = VoicemailApi.getId(o);
			Voicemail.Builder ins = Voicemail.createForInsertion(timestamp, caller);
			ins.setIsRead(VoicemailApi.isRead(o));
			ins.setSourceData(vmId);
			if ( duration >= 0 ) {
				ins.setDuration(duration);
			}
			if ( ignoreProviderChanges != null && ignoreProviderChanges.contains(vmId) ) {
				// skip
			} else {
				utils.insert(ins.build());
				countInserts++;
			}
		}
		
		if ( Common.dbg() ) {
			Log.d(TAG, new StringBuilder()
			.append("Changes to provider ")
			.append(source.toString())
			.append(" : ")
			.append("deletes=").append(countDeletes)
			.append(", updates=").append(countUpdates)
			.append(", nochanges=").append(countNoChanges)
			.append(", inserts=").append(countInserts)
			.toString()
			);
		}
	}
	
}
