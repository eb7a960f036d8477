/*
 * Shows one Content item fullscreen as text, an image or a video. If the item has a description,
 * only text is shown and nothing is fetched. Otherwise loadContent runs a background detail
 * request, and its result decides the view. The first media item is played: a direct URL goes
 * straight to startPlayer, and a "youtube" URL is first resolved by GetYoutubeUrlTask. With no
 * media items, the image URL is shown instead. A receiver registered in the constructor pauses
 * playback on broadcast and reloads on resume. dismiss() cancels work and unregisters it.
 */
package com.welrovan.tvpay.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarito.api.data.Content;
import com.drarito.api.data.ContentItem;
import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.task.TaskExecutor;
import com.welrovan.tvpay.ui.MeasureVideoView;
import com.welrovan.tvpay.util.AppUtils;
import com.welrovan.tvpay.f.GetYoutubeUrlTask;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GuidelineDialog extends BaseDialog {
	private Context context;
	private Content content;
	private ScrollView textScroll;
	private TextView titleView, contentView;
	private ImageView imageView;
	private RelativeLayout videoContainer;
	private MeasureVideoView videoView;
	private SeekBar seekBar;
	private boolean paused;
	/**
	 * Playback position in milliseconds, saved on pause and reused by onPrepared after a reload.
	 */
	private int savedPosition;
	private CallbackTask loadTask;
	private Handler handler = new Handler();
	private BroadcastReceiver playerReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On pause, the position and flag are set only if a video is actually playing. A pause
			// while text or an image is shown is therefore a no-op.
			if (intent.getAction().equals("tvpay.launcher.player.pause")) {
				if (videoView != null && videoView.isPlaying()) {
					videoView.pause();
					savedPosition = videoView.getCurrentPosition();
					paused = true;
				}
			} else if (intent.getAction().equals("tvpay.launcher.player.resume")) {
				// Resume reloads the content from the start, which prepares the player again and
				// seeks to savedPosition. Without an earlier pause there is nothing to resume.
				if (paused) {
					loadContent();
					paused = false;
				}
			}
		}
		
	};
	private NoOpTaskListener contentListener = new NoOpTaskListener() {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		public Object doInBackground(Object... params) {
			// The Content passed to executeOnExecutor in loadContent. Only its guid is used for
			// the detail request.
			Content content = (Content) params[0];
			ContentAPI api = new ContentAPI(context,
					AppUtils.buildAuthInfo());
			return api.getContentDetail(content.getGuid());
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A null result, a failed request, or content with neither media items nor an image
			// URL leaves all three views invisible.
			if (result != null) {
				ContentAPI.APIContentResult contentRet = (ContentAPI.APIContentResult) result;
				if (contentRet.isSuccess()) {
					Content c = (Content) contentRet.getResult();
					List<ContentItem> items = c.getMediaItemList();
					if (items != null && items.size() > 0) {
						// Only the first media item is played; later items are ignored.
						ContentItem item = items.get(0);
						playItem(item);
					} else {
						if (c.getImageURL() != null
								&& c.getImageURL().length() > 0) {
							// Both memory-cache policies are turned off, so the image is fetched
							// fresh each time.
							Picasso.with(context)
									.load(AppUtils.encodeUrl(c.getImageURL()))
									.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
									.into(imageView);
							textScroll.setVisibility(View.INVISIBLE);
							imageView.setVisibility(View.VISIBLE);
							videoContainer.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	};
	private GetYoutubeUrlTask streamTask;
	private GetYoutubeUrlTask.OnUrlListener streamCallback = new GetYoutubeUrlTask.OnUrlListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onUrlReady(String url) {
			Log.e("morgan", "rstp:" + url);
			startPlayer(url);
		}

	};
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.e("morgan", "onPrepared");
			// Seeks only when a saved position exists, so a first play starts at zero and a
			// resumed one continues from the pause point.
			if (savedPosition > 0) {
				videoView.seekTo(savedPosition);
			}
			mp.start();
			seekBar = (SeekBar) findViewById(R.id.sb_bar);
			seekBar.requestFocus();
			// The seek bar range equals the duration in milliseconds, so progress values map
			// directly to seekTo positions.
			seekBar.setMax(mp.getDuration());
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			            // Only user-driven changes seek. The periodic setProgress from
			            // progressUpdater does not set fromUser, so it does not feed back into
			            // playback.
			            if (fromUser) videoView.seekTo(progress);
			     }

			     public void onStartTrackingTouch(SeekBar seekBar) {}

			     public void onStopTrackingTouch(SeekBar seekBar) {
			    	 videoView.seekTo(seekBar.getProgress());
			     }
			});
			handler.post(progressUpdater);
		}
	};
	private Runnable progressUpdater = new Runnable() {
		// Polls the player once a second. It reschedules itself until dismiss removes it from the
		// handler.
		public void run() {
			seekBar.setProgress(videoView.getCurrentPosition());
			handler.postDelayed(progressUpdater, 1000);
		}
	};
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		public boolean onError(MediaPlayer mp, int what, int extra) {
			Toast.makeText(context, context.getString(R.string.player_error),
					Toast.LENGTH_SHORT).show();
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The dialog closes itself when the video ends.
			dismiss();
		}
	};
	
	public GuidelineDialog(Context context, Content content) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.context = context;
		this.content = content;
		IntentFilter filter = new IntentFilter();
		filter.addAction("tvpay.launcher.player.pause");
		filter.addAction("tvpay.launcher.player.resume");
		// The receiver is registered here and unregistered only in dismiss(), so each constructed
		// dialog needs one dismiss to release it.
		context.registerReceiver(playerReceiver, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guideline);
		
		textScroll = (ScrollView) findViewById(R.id.sv_text);
		titleView = (TextView) findViewById(R.id.tv_title);
		contentView = (TextView) findViewById(R.id.tv_content);
		imageView = (ImageView) findViewById(R.id.img);
		videoContainer = (RelativeLayout) findViewById(R.id.rl_video);
		videoView = (MeasureVideoView) findViewById(R.id.vv_video);
		
		videoView.setVideoSize(1920, 1080);
		AppUtils.setViewSize(imageView, 1920, 1080);
		AppUtils.setViewSize(titleView, 1920, 140);
		AppUtils.setViewTextSize(titleView, 48);
		AppUtils.setViewTextSize(contentView, 40);
		AppUtils.setViewPadding(contentView, 100, 0, 120, 0);
		
		textScroll.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.INVISIBLE);
		videoContainer.setVisibility(View.INVISIBLE);
		
		// A non-empty description takes priority over any media.
		if (content.getDescription() != null
				&& content.getDescription().length() > 0) {
			titleView.setText(content.getName());
			contentView.setText(content.getDescription());
			textScroll.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.INVISIBLE);
			videoContainer.setVisibility(View.INVISIBLE);
		} else {
			loadContent();
		}
	}
	
	private void loadContent() {
		// Cancels a still-running earlier request, so only the newest result updates the views.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new CallbackTask(contentListener);
		loadTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, content);
	}
	
	private void playItem(ContentItem item) {
		// Types other than "http" and "youtube" do nothing.
		switch (item.getType()) {
		case "http":
			startPlayer(item.getUrl());
			break;
		case "youtube":
			String vid = extractVideoId(item.getUrl());
			// With no "v" parameter the item is skipped, and no view becomes visible.
			if (vid != null) {
				if (streamTask != null) {
					streamTask.cancel(true);
				}
				streamTask = new GetYoutubeUrlTask(vid, streamCallback);
				TaskExecutor.executeNoArgs(streamTask);
			}
			break;
		}
	}
	
	private String extractVideoId(String url) {
		if (url != null) {
			Uri uri = Uri.parse(url);
			try {
				return uri.getQueryParameter("v");
			} catch (NullPointerException | UnsupportedOperationException ex) {
			}
		}
		return null;
	}

	private void startPlayer(String url) {
		Log.e("morgan", "createPlayerAndPlayStream");
		if (videoView != null) {
			// An empty or null URL leaves the views unchanged. Listeners are set before
			// setVideoURI so that preparation reports to them.
			if (url != null && url.length() > 0) {
				textScroll.setVisibility(View.INVISIBLE);
				imageView.setVisibility(View.INVISIBLE);
				videoContainer.setVisibility(View.VISIBLE);
				videoView.setOnPreparedListener(preparedListener);
				videoView.setOnErrorListener(errorListener);
				videoView.setOnCompletionListener(completionListener);
				videoView.setVideoURI(Uri.parse(url));
			}
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Stops the pending detail request and the progress polling before the receiver is
		// released.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		handler.removeCallbacks(progressUpdater);
		context.unregisterReceiver(playerReceiver);
	}
}
