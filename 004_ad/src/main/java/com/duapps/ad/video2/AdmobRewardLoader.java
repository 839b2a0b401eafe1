/*
 * Loads rewarded videos through the shared AdMobManager on the main thread and turns its listener
 * callbacks into result codes and analytics reports. A load starts when message 10 reaches
 * handleMessage, which picks an ad unit id and calls AdMobManager.loadAd. That message is posted
 * by requestAd, by a close, or by an out-of-order completion or reward callback. The opened and
 * rewarded flags track one playback, so the start is reported once and the close report knows
 * whether a reward came first. loadAd must run before anything else, because it creates the
 * handler that scheduleRetry posts to.
 */
package com.duapps.ad.video2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.duapps.ad.AdError;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;

public class AdmobRewardLoader extends BaseVideoAd<VideoAdItem> implements Handler.Callback {
	private static final String TAG = AdmobRewardLoader.class.getSimpleName();
	/**
	 * Ad unit ids used in rotation. The list is filled lazily on the first load from
	 * VideoAdSdk.getAmid, and an id is only added while the list is empty, so it holds at most one
	 * entry.
	 */
	private List<String> pids = new ArrayList<String>();
	private Handler handler;
	private boolean rewarded = false;
	private boolean opened = false;
	/**
	 * Keeps the listener from being registered with AdMobManager more than once for this
	 * placement.
	 */
	private boolean listenerRegistered = false;
	/**
	 * Set when a load is issued, and read both for the load cost and for the close report's cost.
	 */
	private long loadStartTime;
	/**
	 * Grows by one on every load and is taken modulo pids.size(); with one id, values 0, 1 and 2
	 * all pick index 0.
	 */
	private int pidIndex;
    private RewardedVideoAdListener adListener = new RewardedVideoAdListener() {
		
		@Override
		public void onRewardedVideoStarted() {
			AdLogger.debug(TAG, placementId + "-> onRewardedVideoStarted");
			// Started and Opened can both fire for one playback; this guard sends the result and
			// start report once, whichever callback arrives first.
			if (!opened) {
				opened = true;
				rewarded = false;
				sendResult(1, null);
				onStartReport();
			}
		}

		@Override
		public void onRewardedVideoAdOpened() {
			AdLogger.debug(TAG, placementId + "-> onRewardedVideoAdOpened");
			if (!opened) {
				opened = true;
				rewarded = false;
				sendResult(1, null);
				onStartReport();
			}
		}

		@Override
		public void onRewardedVideoAdLoaded() {
			AdLogger.debug(TAG, placementId + "-> onRewardedVideoAdLoaded:");
			failCount = 0;
            // Milliseconds since the load was issued; a load started at 10000 and finished at
            // 12500 gives a cost of 2500.
            long cost = SystemClock.elapsedRealtime() - loadStartTime;
			sendResult(3, new AdmobVideoChannel());
			onRewardedVideoAdPullEndReport(200, cost);
		}

		@Override
		public void onRewardedVideoAdFailedToLoad(int errorCode) {
		     // A failure reports the SDK error code with a cost of -1, since no load time applies,
		     // and hands the next attempt to the inherited retry().
		     sendResult(4, new AdError(errorCode, "AdMob errorCode: " + errorCode));
		     retry();
		     onRewardedVideoAdPullEndReport(errorCode, -1);
		}

		@Override
		public void onRewardedVideoAdLeftApplication() {
			onRewardedVideoAdLeftApplicationReport();
			if (VideoAdSdk.callback != null) {
				// A throwing host callback is caught, so sendResult(6) and the click report still
				// take effect.
				try {
					VideoAdSdk.callback.onClick(placementId, "admobv");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sendResult(6, null);
		}

		@Override
		public void onRewardedVideoAdClosed() {
			AdLogger.debug(TAG, placementId + "-> onRewardedVideoAdClosed");
			sendResult(7, null);
			onRewardedVideoAdClosedReport();
			// The flags are cleared only after the close report, because that report reads
			// rewarded; a new load is then queued 500 ms later.
			rewarded = false;
            opened = false;
            scheduleRetry(500);
		}

		@Override
		public void onRewardedVideoCompleted() {
			// Completion and onRewarded can both arrive. The first one marks the reward and clears
			// opened, so the second takes the else branch and queues a reload.
			if (opened) {
				rewarded = true;
				opened = false;
			} else {
				scheduleRetry(500);
			}
		}

		@Override
		public void onRewarded(RewardItem reward) {
			// Result 5 is sent on every reward callback, even when opened is already false.
			sendResult(5, null);
			if (opened) {
				rewarded = true;
				opened = false;
			} else {
				scheduleRetry(500);
			}
		}
    };
    
    public AdmobRewardLoader(Context context, int id) {
		super(context, id, "admobv");
	}
    
    @Override
    public final void loadAd(Context context, AdConfig config) {
    	// initialized is set only when AdMobManager already holds a rewarded ad object; until then
    	// each call recreates the handler and calls AdMobManager.init again.
    	if (initialized) {
    		return;
    	}

    	if(AdMobManager.rewardedVideoAd != null) {
    		initialized = true;
    	}

    	handler = new Handler(Looper.getMainLooper(), this);
        AdMobManager.init();
        
    }
    
    @Override
    public final void scheduleRetry(long millis) {
    	handler.sendEmptyMessageDelayed(10, millis);
    }

	@Override
	public final int getMaxRetry() {
		// The limit handed to the inherited retry logic.
		return 1;
	}

	@Override
	public final void requestAd() {
		scheduleRetry(500);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 10:
			// Drops any other queued load messages, so overlapping schedules from close and
			// completion collapse into a single load.
			handler.removeMessages(10);
			// When offline, the attempt goes to retry() instead of calling the SDK.
			if (!AdStatusChecker.isNetworkAvailable(appContext)) {
				retry();
				break;
			}
			
			if (pids.isEmpty()) {
				String pid = VideoAdSdk.getAmid(placementId);
				// With no configured id, the load stops after a debug log and nothing new is
				// scheduled.
				if (TextUtils.isEmpty(pid)) {
					AdLogger.debug(TAG, placementId + "-> no admob Pid");
					break;
				}
				pids.add(pid);
			}
			if (!listenerRegistered) {
				AdMobManager.registerListener(placementId, adListener);
                listenerRegistered = true;
			}
			AdMobManager.loadAd(pids.get(pidIndex++ % pids.size()), placementId);
			loadStartTime = SystemClock.elapsedRealtime();
			break;

		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}

	// Reports the load result to the reporter matching the current mediation adapter.
	private void onRewardedVideoAdPullEndReport(int code, long cost) {
		String mediationName = AdMobManager.mediationName;
		AdLogger.printDebug("AdMob mediationName: " + mediationName + ", onRewardedVideoAdPullEndReport");
		// The AdMobAdapter name and any unlisted name both fall through to the JSON report below.
		if (!mediationName.equals("AdMobAdapter")) {
			if (mediationName.equals("ApplovinAdapter")) {
				AdEventReporter.reportAppLovinVideoEvent(placementId, code, cost);
				return;
			}
			if (mediationName.equals("FacebookAdapter")) {
				AdEventReporter.reportFacebookVideoEvent(placementId, code, cost);
				return;
			}
			if (mediationName.equals("IronSourceRewardedAdapter")) {
				// The last two reporters take only the code, so the cost is dropped for them.
				AdEventReporter.reportIse(appContext, placementId, code);
				return;
			}
			if (mediationName.equals("UnityAdapter")) {
				AdEventReporter.reportUte(appContext, placementId, code);
				return;
			}
		}
		try {
			// A flat object with the fixed key tag, placement id, result code, cost in ms and the
			// wall-clock time in ms.
			String json = new JSONStringer().object().key("key").value("amve").key("sid").value(placementId).key("co").value(code)
					.key("tsi").value(cost).key("ts").value(System.currentTimeMillis()).endObject().toString();
			AdEventReporter.report(VideoAdSdk.appContext, json);
		} catch (JSONException e) {
			// report is skipped when the JSON cannot be built
		}
	}

	private void onStartReport() {
		String mediationName = AdMobManager.mediationName;
		AdLogger.printDebug("AdMob mediationName: " + mediationName + ", onStartReport");
		if (!mediationName.equals("AdMobAdapter")) {
			if (mediationName.equals("ApplovinAdapter")) {
				AdEventReporter.reportAppLovinEvent(appContext, placementId, 1);
				return;
			}
			if (mediationName.equals("FacebookAdapter")) {
				AdEventReporter.reportFacebookEvent(appContext, placementId, 1);
				return;
			}
			if (mediationName.equals("IronSourceRewardedAdapter")) {
				AdEventReporter.reportIronSourceEvent(appContext, placementId, 1);
				return;
			}
			if (mediationName.equals("UnityAdapter")) {
				AdEventReporter.reportUnityEvent(appContext, placementId, 1);
				return;
			}
		}
		AdEventReporter.reportAdMobEvent(appContext, placementId, 1);
	}

	private void onRewardedVideoAdClosedReport() {
		String mediationName = AdMobManager.mediationName;
		AdLogger.printDebug("AdMob mediationName: " + mediationName + ", ononRewardedVideoAdClosedReport");
		// Measured from load start, not from open, so it includes the time the ad sat loaded; only
		// two of the branches pass it on.
		long cost = SystemClock.elapsedRealtime() - loadStartTime;
		if (!mediationName.equals("AdMobAdapter")) {
			if (mediationName.equals("ApplovinAdapter")) {
				AdEventReporter.reportAppLovinResult(appContext, placementId, rewarded);
				return;
			}
			if (mediationName.equals("FacebookAdapter")) {
				AdEventReporter.reportFacebookResult(appContext, placementId, rewarded);
				return;
			}
			if (mediationName.equals("IronSourceRewardedAdapter")) {
				AdEventReporter.reportIronSourceResult(appContext, placementId, rewarded, cost);
				return;
			}
			if (mediationName.equals("UnityAdapter")) {
				AdEventReporter.reportUnityResult(appContext, placementId, rewarded, cost);
				return;
			}
		}
		// A closed AdMob ad is reported as event 2 if a reward arrived before the close, otherwise
		// as event 3.
		AdEventReporter.reportAdMobEvent(appContext, placementId, rewarded ? 2 : 3);
	}

	private void onRewardedVideoAdLeftApplicationReport() {
		String mediationName = AdMobManager.mediationName;
		AdLogger.printDebug("AdMob mediationName: " + mediationName + ", onRewardedVideoAdLeftApplicationReport");
		if (!mediationName.equals("AdMobAdapter")) {
			if (mediationName.equals("ApplovinAdapter")) {
				AdEventReporter.reportTimeCheck(appContext, "applovin", placementId);
				return;
			}
			if (mediationName.equals("FacebookAdapter")) {
				AdEventReporter.reportTimeCheck(appContext, "facebook", placementId);
				return;
			}
			if (mediationName.equals("IronSourceRewardedAdapter")) {
				AdEventReporter.reportTimeCheck(appContext, "ironsource", placementId);
				return;
			}
			if (mediationName.equals("UnityAdapter")) {
				AdEventReporter.reportTimeCheck(appContext, "unity", placementId);
				return;
			}
		}
		// The fallback tag matches the channel name given to the base class in the constructor.
		AdEventReporter.reportTimeCheck(appContext, "admobv", placementId);
	}
}
