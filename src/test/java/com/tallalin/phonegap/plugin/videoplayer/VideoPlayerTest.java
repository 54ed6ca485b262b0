/*
 * Exercises the video player from the page's play call to its close. start() sends play through
 * the bridge, takes the intent MainWebView started and runs VideoPlayerActivity with it; tests
 * then call the activity's media-player callbacks (onPrepared, onVideoSizeChanged, onError,
 * onCompletion) by hand with a Stream. A Stream reports a fixed video size, records any reopened
 * URL and never prepares on its own, so preparation happens only when a test says so. Time moves
 * only through idle, and results are read from views, dialogs, FlurryAgent's recorded events and
 * whether the activity is finishing.
 */
package com.tallalin.phonegap.plugin.videoplayer;

import static com.tallalin.visiontouch.MainWebViewTest.exec;
import static com.tallalin.visiontouch.MainWebViewTest.PAGE;
import static com.tallalin.visiontouch.MainWebViewTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.tallalin.customers.visiontvnetwork.R;
import com.tallalin.visiontouch.MainWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	/**
	 * Views that show only while the stream has no picture: a 0x0 video size brings them up and a
	 * real size hides them.
	 */
	private static final int[] RADIO_GRAPHICS = { R.id.titleBar, R.id.footerBar, R.id.audio1, R.id.audio2,
			R.id.audio3, R.id.audio4 };

	/** A network stream of the given video size that records being reopened and takes 3 s to prepare. */
	private static class Stream extends MediaPlayer {
		private final int width;
		private final int height;
		/**
		 * Stays null until setDataSource is called, so a null proves no reopen happened.
		 */
		private String reopened;

		Stream(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public int getVideoWidth() {
			return width;
		}

		@Override
		public int getVideoHeight() {
			return height;
		}

		@Override
		public void setDataSource(Context context, Uri uri) {
			reopened = uri.toString();
		}

		@Override
		public void prepare() {
			// Robolectric's SystemClock.sleep advances its clock, so a prepare() run on the main
			// thread would show as a 3000 ms jump in uptimeMillis.
			SystemClock.sleep(3000);
		}

		/**
		 * Left empty: a stream counts as prepared only when a test calls onPrepared itself.
		 */
		@Override
		public void prepareAsync() {
		}
	}

	/** What the page's Play button starts: the player launched with the plugin's intent. */
	private static VideoPlayerActivity play(String url, String title, boolean debug) {
		return start(url, title, debug).get();
	}

	/**
	 * Returns the controller so tests can drive pause, resume, stop and destroy; url and title go
	 * into the JSON unescaped, so they must hold no quote or backslash.
	 */
	private static ActivityController<VideoPlayerActivity> start(String url, String title, boolean debug) {
		MainWebView main = launch().get();
		String args = "[{\"url\":\"" + url + "\",\"title\":\"" + title + "\",\"debug\":" + debug + "}]";
		// play answers nothing at once, so the page URL is unchanged.
		assertEquals(PAGE, exec(main, "VideoPlayer", "play", args, "VideoPlayer0"));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the player through create, start, resume and visible, as a real launch
		// would.
		return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
	}

	private static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private static void assertRadioGraphics(VideoPlayerActivity player, int visibility) {
		for (int id : RADIO_GRAPHICS) {
			assertEquals(visibility, player.findViewById(id).getVisibility());
		}
	}

	/**
	 * Compares the layout params the player set, not a measured size.
	 */
	private static void assertSize(View view, int width, int height) {
		assertEquals(width, view.getLayoutParams().width);
		assertEquals(height, view.getLayoutParams().height);
	}

	@Test
	public void pageStartsThePlayerWithDebugBar() {
		VideoPlayerActivity player = play("http://host/live.m3u8?sid=1", "News", true);
		Intent intent = player.getIntent();
		assertEquals("http://host/live.m3u8?sid=1", intent.getStringExtra(VideoPlayerActivity.URLTAG));
		assertEquals("News", intent.getStringExtra(VideoPlayerActivity.TITLETAG));
		assertTrue(intent.getBooleanExtra(VideoPlayerActivity.DEBUGTAG, false));

		TextView debugBar = (TextView) player.findViewById(R.id.debugBar);
		assertEquals(View.VISIBLE, debugBar.getVisibility());
		// The debug bar shows url and title as passed, query string included.
		assertEquals("url:[http://host/live.m3u8?sid=1], title:[News]", debugBar.getText().toString());
		// The Flurry parameter drops the query string (?sid=1 is gone from videoUrl), and the
		// event is also kept as a running timed event.
		assertTrue(FlurryAgent.events.contains("Video_Play {videoUrl=http://host/live.m3u8}"));
		assertTrue(FlurryAgent.timedEvents.contains("Video_Play"));

		// Without debug the bar is GONE.
		assertEquals(View.GONE, play("http://host/live.m3u8", "News", false).findViewById(R.id.debugBar)
				.getVisibility());
	}

	@Test
	public void pageCallWithoutAllKeysIsAJsonError() {
		MainWebView main = launch().get();
		// The args lack debug, so the plugin's read of it throws JSONException and the bridge
		// replies JSON_EXCEPTION, whose message is the status name.
		assertEquals("javascript:cordova.callbackFromNative(\"VideoPlayer0\",false,\"JSON_EXCEPTION\",false);",
				exec(main, "VideoPlayer", "play", "[{\"url\":\"http://host/a.mp4\",\"title\":\"A\"}]", "VideoPlayer0"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void loadingDialogNamesTheTitleAndCancelCloses() {
		// With an empty title the buffering message carries no name.
		VideoPlayerActivity player = play("http://host/live.m3u8", "", false);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("Buffering video.\n Please wait...", shadowOf(loading).getMessage().toString());

		loading.cancel();
		// cancel() reaches its listener through a posted message, so idle(0) runs it before
		// finishing is checked.
		idle(0);
		assertTrue(player.isFinishing());
	}

	@Test
	public void radioThenVideoStream() {
		VideoPlayerActivity player = play("http://host/radio.mp3", "News", false);
		Stream radio = new Stream(0, 0);
		player.onPrepared(radio);
		// onPrepared closes the loading dialog; a 0x0 size marks the stream as audio only.
		player.onVideoSizeChanged(radio, 0, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertRadioGraphics(player, View.VISIBLE);
		assertEquals("News", ((TextView) player.findViewById(R.id.titleBar)).getText().toString());
		assertEquals(player.getResources().getColor(R.color.back),
				((ColorDrawable) player.findViewById(R.id.videoPlayerContainer).getBackground()).getColor());

		// The default screen is 320x470: a 640x480 video fills its width.
		Stream video = new Stream(640, 480);
		player.onVideoSizeChanged(video, 640, 480);
		assertRadioGraphics(player, View.GONE);
		// Fitting the width keeps the 640x480 ratio: 480 * 320 / 640 = 240 high.
		assertSize(player.findViewById(R.id.videoView), 320, 240);
	}

	@Test
	public void rtspReadsTheVideoSizeAfterASecond() {
		// No onVideoSizeChanged is sent for rtsp here: the player reads the prepared stream's
		// 640x480 itself, 1000 ms after onPrepared.
		VideoPlayerActivity player = play("rtsp://host/live", "News", false);
		player.onPrepared(new Stream(640, 480));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		idle(1000);
		assertRadioGraphics(player, View.GONE);
		assertSize(player.findViewById(R.id.videoView), 320, 240);
	}

	@Test
	public void tapsToggleFillAndTheSizeBefore() {
		VideoPlayerActivity player = play("http://host/live.m3u8", "News", false);
		Stream video = new Stream(640, 480);
		player.onPrepared(video);
		player.onVideoSizeChanged(video, 640, 480);
		View videoView = player.findViewById(R.id.videoView);

		// Two rounds show that every second tap returns to the fitted 320x240, not only the first.
		for (int round = 0; round < 2; round++) {
			videoView.performClick();
			assertSize(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			videoView.performClick();
			assertSize(videoView, 320, 240);
		}
	}

	@Test
	public void errorsReopenTheStreamUntilTheyAreTooMany() {
		VideoPlayerActivity player = play("http://host/live.m3u8", "News", false);
		Stream stream = new Stream(640, 480);
		// All errors arrive at the same instant; the first 10 are handled (true) and the reopen
		// comes 2000 ms after them.
		for (int error = 1; error <= 10; error++) {
			assertTrue(player.onError(stream, 1, 0));
		}
		// The 11th error in one run returns false.
		assertFalse(player.onError(stream, 1, 0));
		idle(1999);
		assertNull(stream.reopened);
		// before marks the clock one tick ahead of the reopen.
		long before = SystemClock.uptimeMillis();
		idle(1);
		assertEquals("http://host/live.m3u8", stream.reopened);
		// The stream prepares in the background; the UI thread is not held meanwhile.
		assertEquals(before + 1, SystemClock.uptimeMillis());

		// A prepare starts a new run of retries, but past 15 errors in all the player gives up.
		player.onPrepared(stream);
		// The loop index carries on the total count from 11: errors 12 to 15 are still handled,
		// and the 16th below puts up the failure dialog.
		for (int error = 12; error <= 15; error++) {
			assertTrue(player.onError(stream, 1, 0));
		}
		player.onError(stream, 1, 0);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to play the stream... \nplease try again later", shadowOf(failed).getMessage().toString());
		// The player keeps running until the dialog's positive button is pressed.
		assertFalse(player.isFinishing());
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle(0) runs what the click posted.
		idle(0);
		assertTrue(player.isFinishing());
	}

	@Test
	public void resumeRestartsOnlyWhatPlayedAtPause() {
		ActivityController<VideoPlayerActivity> controller = start("http://host/live.m3u8", "News", false);
		VideoView videoView = (VideoView) controller.get().findViewById(R.id.videoView);
		controller.get().onPrepared(new Stream(640, 480));
		controller.pause();
		// Pausing the activity stops playback, and resuming restarts it because it was playing
		// when paused.
		assertFalse(videoView.isPlaying());
		controller.resume();
		assertTrue(videoView.isPlaying());

		// Paused from the media controller, it stays paused when the app comes back.
		videoView.pause();
		controller.pause().resume();
		assertFalse(videoView.isPlaying());
	}

	@Test
	public void closingTheRadioStopsItsAnimationAndRetry() throws InterruptedException {
		ActivityController<VideoPlayerActivity> controller = start("http://host/radio.mp3", "News", false);
		VideoPlayerActivity player = controller.get();
		Stream radio = new Stream(0, 0);
		player.onVideoSizeChanged(radio, 0, 0);
		// Read by reflection; the thread is running once a 0x0 size has put up the audio graphics.
		Thread animation = ReflectionHelpers.getField(player, "animationThread");
		assertTrue(animation.isAlive());
		// The stream fails before it plays, and the user closes the player.
		player.onError(radio, 1, 0);
		// Destroying before the 2000 ms retry delay passes must cancel the retry.
		controller.pause().stop().destroy();

		// Past the retry delay, the stream was still never reopened.
		idle(2000);
		assertNull(radio.reopened);
		// join waits up to 3000 ms for the thread to end by itself after destroy.
		animation.join(3000);
		assertFalse(animation.isAlive());
	}

	@Test
	public void completionClosesThePlayer() {
		VideoPlayerActivity player = play("http://host/clip.mp4", "Clip", false);
		// The end of the clip finishes the player.
		player.onCompletion(new Stream(640, 480));
		assertTrue(player.isFinishing());
	}
}
