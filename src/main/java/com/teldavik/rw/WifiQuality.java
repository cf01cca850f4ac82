package com.teldavik.rw;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.teldavik.rw.analytics.RateCallScreen;
import com.teldavik.rw.lib.R;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public class WifiQuality {

	public static final String KEY_USE_QUALITY = "wq_quality"; // whether to use wifi quality
	public static final String KEY_QUALITY_THRESHOLD = "wq_quality_threshold";
	public static final String KEY_LATENCY_LADDER = "wq_latency_ladder"; // in ms
	public static final String KEY_LOSS_LADDER = "wq_loss_ladder"; // in %
	public static final String KEY_JITTER_LADDER = "wq_jitter_ladder"; // in ms
	public static final String KEY_LINK_SPEED_LADDER = "wq_link_speed_ladder"; // in Mbps
	public static final String KEY_SIGNAL_LADDER = "wq_signal_ladder";
	public static final String KEY_AVERAGING_WEIGHTS = "wq_averaging_weights";
	
	private static final String TAG = WifiQuality.class.getSimpleName();
	
	/*
	 * WifiQuality Category enumerator
	 * 
	 */
	public enum Category {
		LATENCY("latency"),
		LOSS("loss"),
		JITTER("jitter"),
		LINK_SPEED("link_speed"),
		SIGNAL("signal");
		private String mName;
		private Category(String name) { mName = name; }
		@Override
		public String toString() { return mName; }
		
	}
	
	/*
	 * WifiQuality Quality enumerator
	 * 
	 */
	public enum Quality {
		// Unknown: problem determining quality
		UNKNOWN("Unknown", -1),
		NONE("None", 0),
		HORRIBLE("Horrible", 1),
		BAD("Bad", 2),
		OK("OK", 3),
		GOOD("Good", 4),
		BEST("Best", 5);
		String name;
		int rating;
		private Quality(String name, int rating) { this.name = name; this.rating = rating; }
		@Override
		public String toString() { return name; }
		public int getRating() { return rating; }
		
		public boolean canSupportCall() {
			return canSupportCall(null);
		}
		
		/**
		 * Does the quality support calls?
		 * @return - whether a call can be supported
		 */
		public boolean canSupportCall(Context context) {
			boolean canSupport = true;
			if (context != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				boolean useThreshold = prefs.getBoolean(KEY_USE_QUALITY, true);
				Resources res = context.getResources();
				String threshDef = res.getString(R.string.wq_quality_threshold_default);
				String threshStr = prefs.getString(KEY_QUALITY_THRESHOLD, threshDef);
				// A threshold string that does not parse becomes UNKNOWN with rating -1, so every
				// quality passes.
				Quality threshold = Quality.getQuality(threshStr);
				if (useThreshold && getRating() < threshold.getRating())
					canSupport = false; // rating is below threshold
			} else {
				// Without a context, BAD and better count as callable. UNKNOWN, NONE and HORRIBLE
				// do not.
				switch (this) {
					case BAD:
					case OK:
					case GOOD:
					case BEST:
						break;
					default:
						canSupport = false;
						break;
				}
			}
			return canSupport;
		}
		
		private static Quality sDefault = null;
		
		/**
		 * The first call caches the result for good. A null context on that first call fixes the
		 * default at BAD, and later contexts are ignored.
		 */
		public static Quality getDefaultQuality(Context context) {
			if (sDefault == null) {
				sDefault = BAD; // default value for default val
				if (context != null) {
					Resources res = context.getResources();
					String defaultStr = res.getString(R.string.wq_quality_threshold_default);
					sDefault = getQuality(defaultStr, sDefault);
				}
			}
			return sDefault;
		}
		
		/**
		 * Parse a passed-in value for a quality Quality, return default
		 * if not possible
		 * @param str - input string to parse for valid quality value
		 * @param defaultValue - returned if str is not parseable as Quality
		 * @return parsed Quality or passed in default Quality ("UNKNOWN" if not specified)
		 */
		public static Quality getQuality(String str, Quality defaultValue) {
			Quality q = defaultValue;
			if (!TextUtils.isEmpty(str)) {
				try {
					// valueOf matches constant names such as "BAD", case-sensitively, not display
					// names such as "Bad".
					q = Enum.valueOf(Quality.class, str);
				} catch (NullPointerException e) { }
				catch (IllegalArgumentException e) { }
			}
			return q;
		}
		
		/**
		 * Parse a passed-in value for a quality Quality, return default
		 * if not possible
		 * @param str - input string to parse for valid quality value
		 * @return parsed Quality or "UNKNOWN" default
		 */
		public static Quality getQuality(String str) {
			return getQuality(str, UNKNOWN);
		}
	}
	
	private static double sLatencyCutoff = 500; // ms
	private static double sLossCutoff = 20; // %
	private static double sJitterCutoff = 50; // ms
	private static double sLinkSpeedCutoff = 1; // Mbps
	private static double sSignalCutoff = 0;
	
	
	private static Ladder sLatencyLadder = new Ladder(	 300, 200, 160, 120,  80); // ms
	private static Ladder sLossLadder    = new Ladder(	  10,   5,   2,   1, 0.01); // %
	private static Ladder sJitterLadder  = new Ladder(	  45,  40,  20,  15,  10); // ms
	private static Ladder sLinkSpeedLadder = new Ladder(    6,  11,  54, 130, 270); // Mbps
	private static Ladder sSignalLadder  = new Ladder(	   1,   2,   3,   4,   5);
	
	/**
	 * Public and mutable. The order must match the indices in getWeight.
	 */
	public static double[] sAveragingWeights = {40, 40, 40, 10, 20};
	

	/*
	 * Functions that evaluate connection quality
	 * 
	 */
	public double latency;
	public double loss;
	public double jitter;
	public double linkSpeed;
	public double signal;
	
	/**
	 * for debugging, spits-out quality info
	 * 
	 */
	@Override
	public String toString() {
		return 
				"latency=" + latency +
				",loss=" + loss + 
				",jitter=" + jitter +
				",linkspeed=" + linkSpeed +
				",signal=" + signal;
	}
	
	/**
	 * Is the level of performance sufficient for 
	 * supporting calls?
	 * 
	 */
	public static boolean acceptableWifiConditions(Context context, WifiQuality quality) {
	
		Quality qualityScore = quality.getQuality(context);
		if (Common.dbg())
			Log.i(TAG, "wifi quality = " + quality.toString());
		if (Common.dbg())
			Log.i(TAG, "     score   = " + qualityScore.toString());
		boolean sufficient = qualityScore.canSupportCall(context);
		String bssid = Common.getBssid(context);
		// Passes the failure flag, not the pass flag.
		RateCallScreen.stageWifiQualityCheck(quality, bssid, !sufficient);
		
		if (Common.dbg())
			Log.i(TAG, (sufficient ? "passed" : "failed") + " wifi quality check");
		return sufficient;
	}
	
	// ---------------------------------------------------------------------------------------
	// min/max latencies
	
	/**
	 * Get the maximum two-way latency that if
	 * exceeded, we generally should produce
	 * "horrible" or "none" WiFi quality scores
	 * (no call quality)
	 *
	 */
	public static double getMaxTwoWayLatency() {
		double maxLatency = 500; // 500ms
		// On a decreasing ladder the first rung is the highest latency that still earns any score.
		// An empty ladder keeps 500.
		if (sLatencyLadder.rungValues.length > 0) // measured by ladder
			maxLatency = sLatencyLadder.rungValues[0];
		return maxLatency;
	}
	
	public static Ladder getLadder(Category cat) {
		Ladder ladder = null;
		switch (cat) {
			case LATENCY:
				ladder = sLatencyLadder;
				break;
			case LOSS:
				ladder = sLossLadder;
				break;
			case JITTER:
				ladder = sJitterLadder;
				break;
			case LINK_SPEED:
				ladder = sLinkSpeedLadder;
				break;
			case SIGNAL:
				ladder = sSignalLadder;
				break;
		}
		return ladder;
	}
	
	/**
	 * Set ladder values for the specified category 
	 * 
	 * @param cat
	 *  the category whose ladder's values to set
	 * @param values
	 *  updated ladder values
	 */
	public static void setLadder(Category cat, double[] values) {
		getLadder(cat).set(values);
	}
	
	
	/**
	 * Set up a wifi quality instance
	 * 
	 * @param latency 
	 * 	measured packet latency
	 * @param loss 
	 *  measured packet loss
	 * @param jitter 
	 *  measured packet jitter
	 * @param linkSpeed 
	 *  link speed
	 * @param signal
	 *  signal level
	 * 
	 */
	public WifiQuality(double latency, double loss, double jitter, double linkSpeed, double signal) {
		set(latency, loss, jitter, linkSpeed, signal);
	}
	
	/**
	 * Every field starts at -1, so it is left out of the weighted average. It still fails the link
	 * speed and signal cutoffs.
	 */
	public WifiQuality() {
		set(-1, -1, -1, -1, -1);
	}
	
	public WifiQuality(WifiQuality rhs) {
		set(rhs);
	}
	
	public void set(WifiQuality rhs) {
		// A null source resets every field to -1, which marks it unmeasured.
		if (rhs == null)
			set(-1, -1, -1, -1, -1);
		else
			set(rhs.latency, rhs.loss, rhs.jitter, rhs.linkSpeed, rhs.signal);
	}
	
	
	public void set(double latency, double loss, double jitter, 
	                double linkSpeed, double signal) 
	{
		this.latency = latency;
		this.loss = loss;
		this.jitter = jitter;
		this.linkSpeed = linkSpeed;
		this.signal = signal;
	}
	
	/**
	 * Produces a simpler score
	 * 
	 * @param context
	 *  used to look up the default quality threshold
	 * 
	 */	
	public Quality getQuality(Context context) {
		Quality value = Quality.UNKNOWN;
		// The combined score maps to a Quality only for 0 through 5. Ladders given more than five
		// rungs can score higher and leave UNKNOWN.
		switch (score(context)) {
		case 0:
			value = Quality.NONE;
			break;
		case 1:
			value = Quality.HORRIBLE;
			break;
		case 2:
			value = Quality.BAD;
			break;
		case 3:
			value = Quality.OK;
			break;
		case 4:
			value = Quality.GOOD;
			break;
		case 5:
			value = Quality.BEST;
			break;
		}
		// check cutoff
		if (failsCutoff()) {
			Quality minScore = Quality.getDefaultQuality(context);
			// compareTo uses declaration order, so reordering the Quality constants changes this
			// check. Only results at or above the default threshold are forced down to NONE; lower
			// ones already fail.
			if (value.compareTo(minScore) >= 0)
				value = Quality.NONE;
		}
		return value;
	}
	
	/**
	 * An unmeasured -1 link speed or signal always fails here, because -1 is at or below those
	 * cutoffs. An unmeasured latency, loss or jitter never does.
	 */
	private boolean failsCutoff() {
		return (latency >= sLatencyCutoff ||
		        loss >= sLossCutoff || 
				jitter >= sJitterCutoff || 
				linkSpeed <= sLinkSpeedCutoff || 
				signal <= sSignalCutoff);
	}
	
	/**
	 * The weakest category is the one with the lowest weighted score. Unmeasured values are not
	 * skipped here: the score methods turn them into the worst rung score. A category whose weight
	 * is zero always weighs in at 0 and so can be picked.
	 */
	public Category getWorstCategory() {
		double[] weights = sAveragingWeights;
		if (weights.length < 5)
			weights = Arrays.copyOf(weights, 5);
		// the category with the lowest weighted score is the weakest link
		EnumMap<Category, Double> weightedScores = new EnumMap<Category, Double>(Category.class);
		for (Category category : Category.values()) {
			double value = get(category);
			double weight = getWeight(category, weights);
			double score = score(category, value);
			double weightedScore = score * weight;
			weightedScores.put(category, weightedScore);
		}
		
		// look for min score
		Category lowestCategory = Category.LATENCY;
		double minScore = -1;
		for (Map.Entry<Category, Double> e : weightedScores.entrySet()) {
			// Weighted scores are never negative, so the -1 sentinel always takes the first entry.
			// EnumMap iterates in declaration order, so ties go to the earlier category.
			if (minScore < 0 || e.getValue() < minScore) {
				minScore = e.getValue();
				lowestCategory = e.getKey();
			}
		}
		
		return lowestCategory;
	}
	
	// true when loss is unknown or nothing got through
	public boolean unreachable() {
		// The cast truncates, so any loss from 100 up to but not including 101 counts as
		// unreachable, while 99.9 does not.
		return loss < 0 || 100 == (int) loss;
	}
	
	/**
	 * Scores each measurement on its ladder and combines the scores
	 * @param context
	 * @return the combined score
	 */
	private int score(Context context) {
	
		int latencyScore = scoreLatency(latency);
		int lossScore = scoreLoss(loss);
		int jitterScore = scoreJitter(jitter);
		int linkSpeedScore = scoreLinkSpeed(linkSpeed);
		int signalScore = scoreSignal(signal);
		
		if (Common.dbg()) {
			Log.d(TAG, "Values:");
			Log.d(TAG, "\tlatency=" + latency);
			Log.d(TAG, "\tloss=" + loss);
			Log.d(TAG, "\tjitter=" + jitter);
			Log.d(TAG, "\tlinkSpeed=" + linkSpeed);
			Log.d(TAG, "\tsignal=" + signal);
			Log.d(TAG, "Scores:");
			Log.d(TAG, "\tlatencyScore=" + latencyScore);
			Log.d(TAG, "\tlossScore=" + lossScore);
			Log.d(TAG, "\tjitterScore=" + jitterScore);
			Log.d(TAG, "\tlinkSpeedScore=" + linkSpeedScore);
			Log.d(TAG, "\tsignalScore=" + signalScore);
		}
		return compileScore(context, latency, latencyScore, loss, lossScore, jitter, jitterScore, 
		                    linkSpeed, linkSpeedScore, signal, signalScore);
	}
	
	private int compileScore(Context context, double latency, int latencyScore, double loss, int lossScore, double jitter, int jitterScore, 
                double linkSpeed, int linkSpeedScore, double signal, int signalScore) {
		return compileScoreDefault(sAveragingWeights, latency, latencyScore, loss, lossScore, 
                															jitter, jitterScore, linkSpeed, linkSpeedScore, signal, signalScore);
	}
	

	
	/**
	 * Weights are indexed latency, loss, jitter, link speed, signal. With the default weights
	 * 40,40,40,10,20, the scores 4,5,3,2,1 give 520/150 = 3.47, which rounds to 3.
	 */
	private int compileScoreDefault(double[] weights, double latency, int latencyScore, double loss, int lossScore, 
	             double jitter, int jitterScore, double linkSpeed, int linkSpeedScore, double signal, int signalScore) {
		
		// Pads a short weight array with zeros so getWeight cannot index past the end. A category
		// with a zero weight then drops out of the average.
		if (weights.length < 5)
			weights = Arrays.copyOf(weights, 5);
		
	    //  NOTE: the weighted average leaves out values that are negative (unmeasured)
	    double weightSum = 0.0, sum = 0.0;
	    
	    if (latency >= 0) {
		    double weight = getWeight(Category.LATENCY, weights);
		    sum += latencyScore * weight;
	    	weightSum += weight;
	    }
	    if (loss >= 0) {
		    double weight = getWeight(Category.LOSS, weights);
		    sum += lossScore * weight;
	    	weightSum += weight;
	    }
	    if (jitter >= 0) {
		    double weight = getWeight(Category.JITTER, weights);
		    sum += jitterScore * weight;
	    	weightSum += weight;
	    }
	    if (linkSpeed >= 0) {
		    double weight = getWeight(Category.LINK_SPEED, weights);
		    sum += linkSpeedScore * weight;
	    	weightSum += weight;
	    }
	    if (signal >= 0) {
		    double weight = getWeight(Category.SIGNAL, weights);
		    sum += signalScore * weight;
	    	weightSum += weight;
	    }
	    
		// A total weight below 1 truncates to 0 and yields score 0. Math.round rounds halves up.
		int result = ((int) weightSum == 0) ? 0 : (int) Math.round(sum / weightSum);
		
		return result;
	}
	
	private double getWeight(Category cat, double[] weights) {
		int ind = 0;
		switch (cat) {
		case LATENCY:
			ind = 0;
			break;
		case LOSS:
			ind = 1;
			break;
		case JITTER:
			ind = 2;
			break;
		case LINK_SPEED:
			ind = 3;
			break;
		case SIGNAL:
			ind = 4;
			break;
		}
		
		return weights[ind];
	}
	
	private static int score(Category cat, double val) {
		int result = 0;
		switch (cat) {
		case LATENCY:
			result = scoreLatency(val);
			break;
		case LOSS:
			result = scoreLoss(val);
			break;
		case JITTER:
			result = scoreJitter(val);
			break;
		case LINK_SPEED:
			result = scoreLinkSpeed(val);
			break;
		case SIGNAL:
			result = scoreSignal(val);
			break;
		default:
			result = scoreLatency(val);
			break;
		}
		return result;
	}
	
	private double get(Category cat) {
		double value = 0;
		switch (cat) {
		case LATENCY:
			value = latency;
			break;
		case LOSS:
			value = loss;
			break;
		case JITTER:
			value = jitter;
			break;
		case LINK_SPEED:
			value = linkSpeed;
			break;
		case SIGNAL:
			value = signal;
			break;
		default:
			value = latency;
			break;
		}
		return value;
	}
	
	public static int scoreLatency(double latency) {
		double val = latency;
		if (val < 0)
			val = Double.MAX_VALUE; // ensure bad score for invalid latency
		return getLadder(Category.LATENCY).score(val);
	}
	
	public static int scoreLoss(double loss) {
		double val = loss;
		// 100 is above the top loss rung of 10, so the score is 0.
		if (val < 0)
			val = 100; // ensure bad score for invalid loss
		return getLadder(Category.LOSS).score(val);
	}	
	
	public static int scoreJitter(double jitter) {	
		double val = jitter;
		if (val < 0)
			val = Double.MAX_VALUE; // ensure bad score for invalid jitter
		return getLadder(Category.JITTER).score(val);
	}
	
	public static int scoreLinkSpeed(double linkSpeed) {
		double val = linkSpeed;
		// 0 is below the first link speed rung of 6, so the score is 0.
		if (val < 0)
			val = 0; // ensure bad score for invalid linkspeed
		return getLadder(Category.LINK_SPEED).score(val);
	}	
	
	public static int scoreSignal(double signal) {
		double val = signal;
		if (val < 0)
			val = 0; // ensure bad score for invalid signal
		return getLadder(Category.SIGNAL).score(val);
	}

	
	/*
	 * Common functions / definitions used throughout class
	 *
	 */
	
	/**
	 * Maps a measured value to a score: the number of rungs
	 * the value reaches, in the ladder's direction.
	 */
	private static class Ladder {
		enum Trend {
			INCREASING,
			DECREASING,
		};
		double[] rungValues;
		Trend trend;
		
		public Ladder(double...rungValues) 
		{
			set(rungValues);
		}
		
		public void set(double[] rungValues)
		{
			// save rung values
			this.rungValues = rungValues;
			
			// Direction comes only from the first and last rungs. Equal ends, a single rung or no
			// rungs count as increasing.
			if (this.rungValues != null && this.rungValues.length > 1) {
				// determine direction we go
				if (this.rungValues[0] <= this.rungValues[this.rungValues.length - 1])
					this.trend = Trend.INCREASING;
				else
					this.trend = Trend.DECREASING; 
			} else {
				this.trend = Trend.INCREASING;
			}
		}
		
		/**
		 * Counts how many rungs the value reaches, stopping at the first miss. With the decreasing
		 * latency ladder 300,200,160,120,80, a value of 100 passes the first four rungs and fails
		 * 80, giving a score of 4. With the increasing link speed ladder, 54 passes 6, 11 and 54,
		 * giving 3.
		 */
		public int score(double val) {
			int score = 0;
			for (double rung : this.rungValues) {
				switch (this.trend) {
				case INCREASING:
					if (val < rung)
						return score; // its lower, we don't surpass this rung, we're done
					break;
				case DECREASING:
					if (val > rung)
						return score; // its higher, we don't surpass this rung, we're done
					break;
				}
				score++;
			}
			// passed all the rungs
			return score;
		}
	}

}
