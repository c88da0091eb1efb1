/*
 * Joins an audio-only OpenTok session for one channel. The constructor starts a background
 * HandlerThread and posts a TokenFetcher to it, which gets token, apiKey and sessionId by HTTP GET
 * from baseUrl + "getToken/" + channelId. On a failed call, an empty token or bad JSON, it waits 3
 * seconds on that thread and posts itself again, with no limit on retries. On success it posts
 * startSession to the same thread, which builds and connects the Session. The listener callbacks
 * then publish a microphone-only Publisher once connected and subscribe to each received stream.
 * pause, resume and end forward to the session, and onDisconnected clears the session, publisher
 * and subscriber.
 */
package net.calrinex.support.livelet.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.calrinex.support.livelet.LiveLetApplication;
import net.calrinex.support.livelet.utils.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CalrinexAudioManager implements Session.SessionListener, PublisherKit.PublisherListener,SubscriberKit.SubscriberListener {
	private static final String TAG = "CalrinexAudioManager";

	private String baseUrl;
	private String channelId;
	private String label;

	private String token = "";
	private String apiKey = "";
	private String sessionId = "";

	private Session audioSession;
	private Publisher publisher;
	private Subscriber subscriber;

	/**
	 * Every token fetch and startSession runs on this thread's looper, so they run one at a time
	 * in the order they were posted.
	 */
	private AudioThread thread = null;

	public CalrinexAudioManager(String baseUrl, String channelId, String label) {
		this.baseUrl = baseUrl;
		this.channelId = channelId;
		this.label = label;
		thread = new AudioThread("CalrinexAudioManager");
		thread.start();
		// start() must come first, because getLooper() returns null for a thread that has not been
		// started, and postTask needs the handler.
		thread.initHandler();
		fetchToken(false);
	}

	/**
	 * sleep is true only for retries, which are called from the audio thread itself, so the
	 * 3-second wait holds that thread's queue before the next TokenFetcher is posted.
	 */
	private void fetchToken(boolean sleep){
		if(sleep) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		thread.postTask(new TokenFetcher());
	}

	/**
	 * Returns the body only for status 200 or 201, with every line ending in "\n". Any other
	 * status, a bad URL or an I/O error gives null. The timeout is in milliseconds and applies
	 * separately to connecting and to reading.
	 */
	private String httpGet(String url, int timeout){
		String response = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-length", "0");
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(false);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.connect();
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				BufferedReader buffer = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String s = "";
				StringBuilder sb = new StringBuilder();
				while ((s = buffer.readLine()) != null) {
					sb.append(s + "\n");
				}
				buffer.close();
				response = sb.toString();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			AppLog.logDebug(TAG, "MalformedURLException " + e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			AppLog.logDebug(TAG, "IOException " + e.toString());
		} finally {
			// Also closes the reply's stream when reading it failed.
			if (conn != null)
				conn.disconnect();
		}
		return response;
	}

	private class TokenFetcher implements Runnable{
		@Override
		public void run() {
			// Plain concatenation, so baseUrl must end with a slash: baseUrl "x/" and channelId
			// "42" give "x/getToken/42".
			String url = baseUrl + "getToken/" + channelId;
			String res = httpGet(url, 2000);

			if(res == null){
				// call has failed
				AppLog.logDebug(TAG, "Franz web call to " + url + " failed");
				fetchToken(true);
			}else{
				AppLog.logDebug(TAG, "Franz web call result " + res);
				try {
					// The reply must be a JSON object with string fields token, apiKey and
					// sessionId; a missing key throws JSONException and lands in the retry branch.
					JSONObject js = new JSONObject(res);
					token = js.getString("token");
					if(token.length() == 0)	{
						AppLog.logDebug(TAG, "Franz token empty");
						fetchToken(true);
					}else{
						apiKey = js.getString("apiKey");
						sessionId = js.getString("sessionId");

						// Posted rather than called directly, so startSession runs as its own task
						// after this fetch returns.
						thread.postTask(new Runnable() {
							@Override
							public void run() {
								startSession();
							}
						});
					}

				} catch (JSONException e) {
					AppLog.logDebug(TAG, "Franz json exception " + e.toString());
					fetchToken(true);
				}
			}
		}
	}

	/**
	 * The null check stops a repeat call from building a second session; a new one can only be
	 * built after onDisconnected clears the field.
	 */
	private void startSession(){
		AppLog.logDebug(TAG,"Franz end wait" );

		if (audioSession == null) {
			Activity activity = LiveLetApplication.getCurrentActivity();
			audioSession = new Session.Builder(activity, apiKey, sessionId)
					.build();
			audioSession.setSessionListener(this);
			audioSession.connect(token);
		}
	}

	public void pauseSession(){
		if(audioSession != null){
			audioSession.onPause();
		}
	}

	public void resumeSession(){
		if(audioSession != null){
			audioSession.onResume();
		}
	}


	public void endSession(){
		if(audioSession != null){
			audioSession.disconnect();
		}
		// Ends the audio thread, and with it any token retry still pending.
		thread.quit();
	}

	@Override
	public void onConnected(Session session) {
		AppLog.logDebug(TAG,"onConnected " + session );

		// Publishes only once per session; the field is reset only by onDisconnected.
		if(publisher == null) {
			publisher = new Publisher.Builder(LiveLetApplication.getContext()).name("publisher").audioTrack(true).videoTrack(false).build();
			publisher.setPublisherListener(this);
			audioSession.publish(publisher);
		}
	}

	@Override
	public void onDisconnected(Session session) {
		AppLog.logDebug(TAG,"onDisconnected " + session );
		publisher = null;
		subscriber = null;
		audioSession = null;
	}

	@Override
	public void onError(Session session, OpentokError opentokError) {
		AppLog.logDebug(TAG,"onError " + session );
	}

	@Override
	public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
		AppLog.logDebug(TAG,"publisher onStreamCreated" );
	}

	@Override
	public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
		AppLog.logDebug(TAG,"publisher onStreamDestroyed" );
	}

	@Override
	public void onStreamDropped(Session session, Stream stream) {
		AppLog.logDebug(TAG,"onStreamDropped " + session );
		if(subscriber != null){
			audioSession.unsubscribe(subscriber);
		}
	}

	@Override
	public void onStreamReceived(Session session, Stream stream) {
		AppLog.logDebug(TAG,"onStreamReceived " + session );
		// Each received stream replaces the field, so onStreamDropped can only unsubscribe the
		// most recent subscriber.
		subscriber = new Subscriber.Builder(LiveLetApplication.getContext(), stream).build();
		subscriber.setSubscriberListener(this);
		audioSession.subscribe(subscriber);
	}


	@Override
	public void onError(PublisherKit publisherKit, OpentokError opentokError) {
		AppLog.logDebug(TAG,"publisher onError");
	}

	@Override
	public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
		AppLog.logDebug(TAG,"subscriber onError");
	}

	@Override
	public void onDisconnected(SubscriberKit subscriberKit) {
		AppLog.logDebug(TAG,"subscriber onDisconnected");
	}

	@Override
	public void onConnected(SubscriberKit subscriberKit) {
		AppLog.logDebug(TAG,"subscriber onConnected");
	}
	/**
	 * handler stays null until initHandler runs, so postTask throws NullPointerException before
	 * then.
	 */
	public class AudioThread extends HandlerThread {
		private Handler handler;

		public AudioThread(String name) {
			super(name);
		}

		public void postTask(Runnable task){
			handler.post(task);
		}

		public void initHandler(){
			handler = new Handler(getLooper());
		}
	}

}
