package com.tallalin.phonegap.plugin.videoplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.tallalin.customers.visiontvnetwork.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/*
 * The video player class
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class VideoPlayerActivity extends Activity implements
		OnCompletionListener, OnErrorListener, OnPreparedListener,
		OnVideoSizeChangedListener, OnInfoListener, OnCancelListener,
		OnSeekCompleteListener {

	/**
	 * errorCount is reset on each successful prepare; totalRetry never is, so it caps retries over
	 * the whole activity lifetime.
	 */
	private static final int MAXRETRY = 10;
	private static final int TOTALRETRYBEFOREDIE = 15;
	private static final int RETRYDELAY = 2000;
	private static final int DELAY_MILLIS = 1000;
	public final static String TAG = "VPActivity";

	// IDs of the dialogs supported by the player
	private static final int LOADING_DIALOG_ID = 1;
	private static final int ERROR_DIALOG_ID = 2;

	// Animation at 700 milliseconds
	private static final int ANIMATION_FRAME_MILLIS = 700;
	// keep tracks of stream metadati
	private int mPlayerWidth;
	private int mPlayerHeight;

	// UI graphics
	private View videoPlayerContainer;
	private VideoView mVideoView;
	private TextView mDebugBar;
	private TextView titleBar;
	private View footerBar;
	private View audioImage1;
	private View audioImage2;
	private View audioImage3;
	private View audioImage4;
	private LayoutParams mDefaultVideoViewSize;

	// Plugin custom args
	public static final String URLTAG = "com.tallalin.phonegap.plugin.videoplayer.url";
	public static final String TITLETAG = "com.tallalin.phonegap.plugin.videoplayer.title";
	public static final String DEBUGTAG = "com.tallalin.phonegap.plugin.videoplayer.debug";

	// Variables to handle replay video
	private int currentPosition = 0;
	private boolean hasPaused = false;

	// flag to detect radio mode
	private boolean isRadio = false;
	// error counter, if exceeded stop the retry loop
	private int errorCount = 0;
	// total retry counter before die
	private int totalRetry = 0;
	// input data from intent extras
	private String url;
	private String videoTitle;
	private boolean debugMode;

	// define the screen size
	private android.graphics.Point screenSize = new android.graphics.Point();

	// animation timer to switch sequence inside the gui
	private Thread animationThread;
	// animation thread flag the run function inside the thread check that
	// cancelled to break the loop and destroy it
	private boolean isCancelled;
	// Try to keep mediaPlayer Alive 
	// the fallback handler try to reopen the stream after a delay
	private Handler fallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MediaPlayer myMp = (MediaPlayer) msg.obj;
			if (myMp != null) {
				try {
					myMp.reset();
					myMp.setDataSource(getBaseContext(), Uri.parse(url));
					// Prepared off the UI thread; onPrepared starts the playback.
					myMp.prepareAsync();
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "error media player", e);
					onError(myMp, 0, 0);
				} catch (SecurityException e) {
					Log.e(TAG, "error media player", e);
				} catch (IllegalStateException e) {
					Log.e(TAG, "error media player", e);
					onError(myMp, 0, 0);
				} catch (IOException e) {
					Log.e(TAG, "error media player", e);
					onError(myMp, 0, 0);
				}
			}
		}
	};
	// For rtsp streams, check the video size after a delay
	private Handler delayOnVideoSizeAvailable = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			MediaPlayer mp = (MediaPlayer) msg.obj;
			onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurryAppKey));
		//reset animation thread object
		animationThread = getAnimationThread();
	}

	@Override
	/**
	 * Resume the playback when the activity returns from a pause
	 */	
	protected void onResume() {
		// hasPaused is only set when playback was running at pause time.
		if (hasPaused) {
			hasPaused = false;
			showDialog(LOADING_DIALOG_ID);
			Log.v(TAG, "Activity resuming from pause");
			// Streams that cannot seek, or were paused at position 0, restart from the beginning.
			if(currentPosition>0 && mVideoView.canSeekForward()){
				Log.v(TAG, "resuming play from "+currentPosition);
				mVideoView.seekTo(currentPosition);
				mVideoView.start();
			}else{
				Log.v(TAG, "resuming video from start");
				mVideoView.start();
			}
		}
		super.onResume();
	}


	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mVideoView.setLayoutParams(setFullScreenLayout(mVideoView.getLayoutParams()));
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// define the get size of the screen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			getWindowManager().getDefaultDisplay().getSize(screenSize);
		} else {
			screenSize.set(getWindowManager().getDefaultDisplay().getWidth(),
					getWindowManager().getDefaultDisplay().getHeight());
		}

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		setContentView(R.layout.videoplayer);
		Intent i = getIntent();
		url = i.getStringExtra(URLTAG);
		Uri uri = Uri.parse(url);
		videoTitle = i.getStringExtra(TITLETAG);
		debugMode = i.getBooleanExtra(DEBUGTAG, false);

		videoPlayerContainer = findViewById(R.id.videoPlayerContainer);
		mVideoView = findViewById(R.id.videoView);
		mDebugBar = findViewById(R.id.debugBar);
		titleBar = findViewById(R.id.titleBar);
		footerBar = findViewById(R.id.footerBar);
		audioImage1 = findViewById(R.id.audio1);
		audioImage2 = findViewById(R.id.audio2);
		audioImage3 = findViewById(R.id.audio3);
		audioImage4 = findViewById(R.id.audio4);
		errorCount = 0;
		Map<String, String> FlurryEventParam = new HashMap<String, String>();
		// The query string is stripped before logging; true makes this a timed event, ended in
		// onPause.
		FlurryEventParam.put("videoUrl", removeSessionFromUrl(url));
		FlurryAgent.logEvent("Video_Play", FlurryEventParam, true);
		if (!debugMode) {
			mDebugBar.setVisibility(View.GONE);
		}
		// start the pregress dialog
		showDialog(LOADING_DIALOG_ID);
		updateDebugBar("url:[" + url + "], title:[" + videoTitle + "]");
		initVideo(uri);
		mDefaultVideoViewSize = mVideoView.getLayoutParams();
		initZoomClickListener();
	}


	@Override
	/**
	 * Save the current progress state when the activity is in pause
	 */
	public void onPause() {
		// Nothing is saved unless the video is playing, so a null view after completion skips this
		// block.
		if (mVideoView != null && mVideoView.isPlaying()) {
			hasPaused = true;
			currentPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();

			Log.v(TAG, "pausing video at " + currentPosition);
			//stop the thread handler for a delayed stream opening
			fallbackHandler.removeCallbacksAndMessages(null);
			// dismiss the loading dialog (if present)
			dismissDialog(LOADING_DIALOG_ID);
			// stop the animation thread
			stopAnimation();
			// end the flurry session
			FlurryAgent.endTimedEvent("Video_Play");
			// Ended only on this path, paired with the session started in onStart.
			FlurryAgent.onEndSession(this);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Released here too: onPause skips this when the player closes while not playing.
		stopAnimation();
		fallbackHandler.removeCallbacksAndMessages(null);
		delayOnVideoSizeAvailable.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	/**
	 * Signal the end of the currect stream
	 */
	public void onCompletion(MediaPlayer mp) {
		Log.i(TAG, "done.");
		// Nulled so the onPause triggered by finish() skips the save-and-pause block.
		mVideoView = null;
		finish();
	}

	@Override
	/**
	 * Try to recover from generic error on the media player
	 * Reopen the stream after a delay if MAXRETRY value is not exceeded
	 * Show an errore dialog if TOTALRETRYBEFOREDIE is exceeded
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// true marks the error as handled; false leaves it to VideoView's default handling.
		boolean result = true;
		Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Log.e(TAG, "IO Error e="+what+" x="+extra);
		Log.e(TAG, "totalRetry="+totalRetry+" errorCount="+errorCount);
		Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

		//clear the delayvideosize if the error handler has been called
		delayOnVideoSizeAvailable.removeCallbacksAndMessages(null);
		
		totalRetry++;
		// Example with no successful prepare in between: errors 1 to 10 schedule a retry, the 11th
		// returns false. With resets from onPrepared, the 16th error overall shows the error
		// dialog.
		if (totalRetry > TOTALRETRYBEFOREDIE) {
			showDialog(ERROR_DIALOG_ID);
		} else {
			if (errorCount < MAXRETRY) {
				try {
					showDialog(LOADING_DIALOG_ID);
					errorCount++;
					Message m = new Message();
					m.obj = mp;
					// After RETRYDELAY (2000 ms) fallbackHandler resets and reopens this same
					// player.
					fallbackHandler.sendMessageDelayed(m, RETRYDELAY);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					showDialog(ERROR_DIALOG_ID);
				} catch (SecurityException e) {
					e.printStackTrace();
					showDialog(ERROR_DIALOG_ID);
				} catch (IllegalStateException e) {
					e.printStackTrace();
					showDialog(ERROR_DIALOG_ID);
				}
			}else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(TAG, "Video ready to playback... let the show begin");
		mp.setOnSeekCompleteListener(this);
		errorCount = 0;
		// For rtsp the loading dialog closes at once and the size is read after DELAY_MILLIS;
		// other streams wait for size events.
		if(url.startsWith("rtsp")){
			Log.d(TAG, "rtsp protocol, managing video or audio stream after a delay");
			dismissDialog(LOADING_DIALOG_ID);
			Message msg = new Message();
			msg.obj = mp;
			delayOnVideoSizeAvailable.sendMessageDelayed(msg, DELAY_MILLIS);
		}else{
			Log.d(TAG, "http protocol, waiting for the player to read the video metadata and trigger video events");
			mp.setOnInfoListener(this);
		}
		mp.setOnVideoSizeChangedListener(this);
		mVideoView.start();
	}

	@Override
	/**
	 * set the scren style depending from the video resize
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Cached before onVideoSizeAvailable, because setFullScreenLayout takes its aspect ratio
		// from these fields.
		mPlayerWidth = mp.getVideoWidth();
		mPlayerHeight = mp.getVideoHeight();
		Log.d(TAG, "onVideoSizeChanged event " + "VideoHeight ["
				+ mp.getVideoHeight() + "] "
				+ "VideoWidth [" + mp.getVideoWidth() + "]");
		onVideoSizeAvailable(width, height);
	}

	/**
	 * Take action from the video size 
	 */
	private void onVideoSizeAvailable(int width, int height) {
			dismissDialog(LOADING_DIALOG_ID);
			//remive the delay cal if any (for rtsp stream)
			delayOnVideoSizeAvailable.removeCallbacksAndMessages(null);
			// A zero width or height means an audio-only stream, handled as radio mode.
			if (width > 0 && height > 0) {
				Log.d(TAG, "===== VIDEO stream detected removing background");
				isRadio = false;
				setAllRadioGraphics(View.GONE);
				// the stream is a video restore the video player background
				mVideoView.setLayoutParams(setFullScreenLayout(mVideoView.getLayoutParams()));
				mVideoView.setBackgroundColor(Color.TRANSPARENT);
				videoPlayerContainer.setBackgroundColor(Color.TRANSPARENT);
				// The interrupt cuts a sleep short; the loop exits at its next isCancelled check.
				isCancelled = true;
				animationThread.interrupt();
				setAllRadioGraphics(View.GONE);
			} else {
				Log.d(TAG, "===== RADIO stream detected adding background");
				isRadio = true;
				titleBar.setText(videoTitle);
				setColorsRadioMode();
				setAllRadioGraphics(View.VISIBLE);
				startAnimation();
			}
	}

	@Override
	/**
	 * Log the info events of the http stream
	 */
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "onInfo event " + "VideoHeight ["
				+ mp.getVideoHeight() + "] "
				+ "VideoWidth [" + mp.getVideoWidth() + "] "
				+ "position ["+mp.getCurrentPosition()+"] "
				+"info ["+what+"]"
				);
		return true;
	}

	@Override
	/**
	 * Create a new dialog
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// A managed dialog is built once per id and reused, so its message uses the title as it
		// was at first show.
		case LOADING_DIALOG_ID:
			// Also changes videoTitle, so the radio title bar shows "video" too.
			if(videoTitle==null || videoTitle.length()<1){
				videoTitle = "video";
			}
			if (dialog == null) {
				dialog = new ProgressDialog(this,
						R.style.transparentBackgroundStyle);
	
				((ProgressDialog) dialog).setMessage("Buffering " + videoTitle
						+ ".\n Please wait...");
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new OnCancelListener() {
					/**
					 * Implements the user wants to stop the buffering process 
					 * Close the dialog, close the video activity and remove the callbacks
					 */
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.i(TAG, "Buffering cencelled by the user, close the videoplayer activity");
						// A pending retry is dropped so it cannot reopen the stream after the
						// activity closes.
						fallbackHandler.removeCallbacksAndMessages(null);
						VideoPlayerActivity.this.finish();
					}
				});
				((ProgressDialog) dialog).setCanceledOnTouchOutside(false);
			}
			break;
		case ERROR_DIALOG_ID:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Unable to play the stream... \nplease try again later")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int id) {
									dialog.dismiss();
									VideoPlayerActivity.this.finish();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// the user press the back touch, close the video player activity
		finish();
	}

	/** creatre a full screen layout from the video aspect retio */
	private LayoutParams setFullScreenLayout(LayoutParams mSize) {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// Example: 1280x720 screen (1.78), 640x480 video (1.33): the screen is wider, so the size
		// becomes 960x720. On a 720x1280 screen (0.56) it becomes 720x540.
		float screenRatio = (float) screenWidth / screenHeight;
		float videoRatio = (float) mPlayerWidth / mPlayerHeight;

		// The argument is replaced by the view's current params, which are edited in place.
		mSize = mVideoView.getLayoutParams();
		if (screenRatio > videoRatio) {
			mSize.width = (int) (screenHeight * videoRatio);
			mSize.height = screenHeight;
		} else {
			mSize.width = screenWidth;
			mSize.height = (int) (screenWidth / videoRatio);
		}
		return mSize;
	}

	/**
	 * Handle the screen click event to remove or restore zoom factor
	 */
	private OnClickListener ZoomClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutParams lp = v.getLayoutParams();
			// Each click toggles between filling the parent and a copy of the size that the view had
			// before.
			if (lp.width != LayoutParams.MATCH_PARENT) {
				mDefaultVideoViewSize = new LayoutParams(lp);
				lp.width = LayoutParams.MATCH_PARENT;
				lp.height = LayoutParams.MATCH_PARENT;
			} else {
				lp.width = mDefaultVideoViewSize.width;
				lp.height = mDefaultVideoViewSize.height;
			}
			v.setLayoutParams(lp);
		}
	};

	/**
	 * Attach the zoom click listerner to the videoview
	 */
	private void initZoomClickListener() {
		mVideoView.setOnClickListener(ZoomClick);
	}

	/**
	 * Open the uri and set all client evnt handler
	 */
	private void initVideo(Uri uri) {
		mVideoView.setVideoURI(uri);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnPreparedListener(this);
		MediaController mc = new MediaController(this, true);
		mc.setMediaPlayer(mVideoView);
		mc.setAnchorView(mVideoView);
		mVideoView.setMediaController(mc);
		mVideoView.requestFocus();
	}

	/**
	 * Update the debug lines in the debug textview
	 */
	private void updateDebugBar(String log) {
		if (debugMode) {
			mDebugBar.setText(log);
		}
	}

	/**
	 * Set 'radio' mode colors
	 */
	private void setColorsRadioMode() {
		mVideoView.setBackgroundColor(getResources().getColor(
				R.color.back));
		videoPlayerContainer.setBackgroundColor(getResources().getColor(
				R.color.back));
	}

	private void setAllRadioGraphics(int state) {
		titleBar.setVisibility(state);
		footerBar.setVisibility(state);
		audioImage1.setVisibility(state);
		audioImage2.setVisibility(state);
		audioImage3.setVisibility(state);
		audioImage4.setVisibility(state);
	}

	/**
	 * this class switch the image view among images every ANIMATION_FRAME_MILLIS
	 */
	private Thread getAnimationThread() {
		return new Thread(new Runnable() {
			// audioImage1 is not cycled. The other three appear one by one every 700 ms, then all
			// hide: 2.1 s per cycle.
			View[] animatedImages = { audioImage2, audioImage3, audioImage4 };
			Runnable resetImages = new Runnable() {
				@Override
				public void run() {
					for (View aView : animatedImages) {
						aView.setVisibility(View.INVISIBLE);
					}
				}
			};

			@Override
			public void run() {
				while (!isCancelled) {
					for (final View aView : animatedImages) {
						try {
							// Views may only be changed on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									aView.setVisibility(View.VISIBLE);
								}
							});
							Thread.sleep(ANIMATION_FRAME_MILLIS);
						} catch (InterruptedException e) {
							Log.d(TAG, "animation stopped ");
						}
					}
					runOnUiThread(resetImages);
				}
			}
		});
	}
	
	/**
	 * Restart the animation thread
	 */
	private void startAnimation(){
		// A running thread is left alone; with no thread created yet (before onStart), nothing
		// starts.
		if (animationThread != null
				&& !animationThread.isAlive()) {
			animationThread = getAnimationThread();
			isCancelled = false;
			animationThread.start();
		}
	}
	
	/**
	 * stop the animation thread
	 */
	private void stopAnimation(){
		if (animationThread != null) {
			// Only raises the flag, so the thread stops after finishing its current cycle.
			isCancelled = true;
		}
	}

	/**
	 * remove from the url the session id if any before send it to flurry
	 */
	private String removeSessionFromUrl(String url) {
		int queryStringPosition = url.indexOf("?");

		// > 0 keeps a URL that begins with "?" whole; "a/b?sid=1" becomes "a/b".
		if (queryStringPosition > 0) {
			url = url.substring(0, queryStringPosition);
		}

		return url;
	}

	@Override
	/**
	 * Simply restore the animation if isRadio
	 */
	public void onSeekComplete(MediaPlayer mp) {
		// Closes the dialog shown in onResume. In radio mode it restarts the animation that
		// onPause stopped.
		dismissDialog(LOADING_DIALOG_ID);
		if(isRadio){
			Log.e(TAG, "isRadio ["+animationThread.getState()+"]");
			startAnimation();
		}
		Log.e(TAG, "on seekcomplete ["+animationThread.getState()+"]");
	}
	

}
