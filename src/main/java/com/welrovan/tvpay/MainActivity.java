/*
 * Runs the home screen, which plays a rotating list of content streams in a video pane, shows QR
 * codes, badges and a caption for the current item, and lists app shortcuts and recommended items
 * in a vertical side list. One main-thread Handler drives all timed work: an hourly content
 * reload, a twelve-hour update check, adverts on fixed minute boundaries and a once-per-second
 * countdown. Playback runs through playContent, a background detail fetch, then playContentItem,
 * which gives the VideoView a direct URL, a URL resolved by GetYoutubeUrlTask, or a TVCore channel
 * whose callbacks later pass a local stream URL back to the same player. Shared fields such as
 * contentIndex, currentContent, playbackPosition and displayMode tie the player callbacks to the
 * key, touch and broadcast handlers. Those handlers switch between a windowed WRAP layout and a
 * full-screen MATCH layout that has a horizontal item strip.
 */
package com.welrovan.tvpay;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.drarito.api.data.AuthInfo;
import com.drarito.api.data.Content;
import com.drarito.api.data.ContentItem;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.adapter.AppAdapter;
import com.welrovan.tvpay.adapter.DynamicAdapter;
import com.welrovan.tvpay.adapter.FocusLinearLayoutManager;
import com.welrovan.tvpay.dialog.AppOptionDialog;
import com.welrovan.tvpay.dialog.DisclaimerDialog;
import com.welrovan.tvpay.dialog.InputCardNumberDialog;
import com.welrovan.tvpay.dialog.NoNetworkDialog;
import com.welrovan.tvpay.dialog.OrderListDialog;
import com.welrovan.tvpay.dialog.RenewDialog;
import com.welrovan.tvpay.dialog.SpeedTestDialog;
import com.welrovan.tvpay.io.ContentLoadTask;
import com.welrovan.tvpay.model.CaptionValue;
import com.welrovan.tvpay.model.EmptyStringValue;
import com.welrovan.tvpay.model.FooterValue;
import com.welrovan.tvpay.model.SubtitleValue;
import com.welrovan.tvpay.model.TitleValue;
import com.welrovan.tvpay.store.AppShortcutDatabase;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.task.TaskExecutor;
import com.welrovan.tvpay.ui.DynamicAdvView;
import com.welrovan.tvpay.ui.MarqueeTextView2;
import com.welrovan.tvpay.ui.MeasureVideoView;
import com.welrovan.tvpay.util.AppUtils;
import com.welrovan.tvpay.f.GetYoutubeUrlTask;
import com.squareup.picasso.Picasso;
import com.zalmemex.engine.TVCore;
import com.zalmemex.engine.TVListener;
import com.zalmemex.engine.TVService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import krc.app.update.SoftwareChecker;
import krc.itv.auth.AuthClient;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members that are not declared in this class: rootLayout receives the
 * inflated layout, and resetIdleTimer, startDownload, scanUsbDevices, loadLogo, showMarquee,
 * updatePlanStatus and externalButton are used as they stand.
 */
public class MainActivity extends BaseActivity {

	/**
	 * Message codes for uiHandler. Each case first removes queued copies of its own code, so a
	 * timer that is rescheduled from several places still has at most one pending copy once the
	 * case has run.
	 */
	private static final int MSG_LOAD_CONTENT = 1001;
	private static final int MSG_FRAGMENT_REFRESH = 1002;
	private static final int MSG_DISPATCH_RECOMMEND = 1003;
	private static final int MSG_DISPATCH_RESHOW = 1004;
	private static final int MSG_START_COUNT_DOWN = 1005;
	private static final int MSG_EXECUTE_CHECK_UPDATE = 1006;
	private static final int MSG_PLAY_CHANNEL = 1007;
	private static final int MSG_RELOAD_RECOMMEND_FOR_ALL = 1009;
	private static final int MSG_EXECUTE_CHECK_UPDATE_2 = 1010;
	private static final int MSG_HIDE_MASK = 1011;

	/**
	 * WRAP is the windowed player (1424 by 806 container) with the side list and bottom bar
	 * visible. MATCH is the 1920 by 1080 full-screen player with both hidden and D-pad keys
	 * handled in onKeyDown.
	 */
	private enum DisplayMode {WRAP, MATCH}
	private GestureDetector gestureDetector;
	private MainActivity activity;
	/**
	 * Static, so it is shared by every instance of this activity. It is assigned on the background
	 * thread started in onCreate, and onStop and the "tvbus" branch of playContentItem call into
	 * it.
	 */
	private static TVCore tvCore;
	private RelativeLayout videoContainer, bottomBar;
	private RelativeLayout dynamicMoreLayout;
	private MeasureVideoView videoView;
	private View qrcodeView, fullscreenQrView;
	private LinearLayout bottomLayout, gotoLayout, contactLayout, fullscreenGotoLayout, fullscreenContactLayout, rightBlock;
	private TextView remainingDayText, networkText, ipText;  
	private ImageView gotoImage, contactImage, fullscreenGotoImage, fullscreenContactImage, videoFocusImage, contactHintImage;
	private MarqueeTextView2 marqueeText;
	private TextView gotoText, watchCountText, fullscreenGotoText, fullscreenContactText, adCountdownText;
	private TextView remoteHintText;
	private ImageView renewImage, playerMaskImage, videoTagImage;
	private DisplayMode displayMode = DisplayMode.WRAP;
	private RecyclerView dynamicRecycler;
	private RecyclerView appRecycler;
	private DynamicAdapter dynamicAdapter;
	/**
	 * pageOffset keeps its value of 0 in this class, so each dynamic load requests the first
	 * pageSize (48) items.
	 */
	private int pageOffset = 0;
	private int pageSize = 48;
	/**
	 * Created with the no-argument Handler constructor while the activity is being constructed, so
	 * it binds to the main looper and every case below may touch views directly.
	 */
	private Handler uiHandler = new Handler() {

		@Override  
		public void handleMessage(Message msg) {  
			switch(msg.what) {
			case MSG_LOAD_CONTENT:
				removeMessages(MSG_LOAD_CONTENT);

				// While AppUtils.isLoading is set, the load is postponed by 300000 ms (5 minutes).
				// Otherwise contentLoadListener reschedules the next load when the task finishes.
				if (AppUtils.isLoading) {
					uiHandler.sendEmptyMessageDelayed(MSG_LOAD_CONTENT, 300000);
				} else {
					// launch background task 
					contentLoadTask = ContentLoadTask.startLoad(activity, null, null, contentLoadListener);
					TaskExecutor.execute(contentLoadTask);
				}
				break;

			// Sent after a successful content load. It redraws the logo, plan status, app list and
			// marquee, then restarts playback from contentIndex against the freshly loaded
			// AppUtils.categoryContents.
			case MSG_FRAGMENT_REFRESH:
				removeMessages(MSG_FRAGMENT_REFRESH);
				loadLogo();
				updatePlanStatus(remainingDayText, null);
				updateAppList(-1);
				showMarquee();
				playNextChannel();
				break;

			case MSG_DISPATCH_RECOMMEND:
				removeMessages(MSG_DISPATCH_RECOMMEND);
				// A queued advert from an earlier round is dropped before the new fetch. Because
				// the case also removes pending MSG_DISPATCH_RECOMMEND copies, a 5 s retry from
				// advertLoader replaces the boundary-timed message, and scheduleRefresh then
				// queues a fresh one.
				uiHandler.removeMessages(MSG_DISPATCH_RESHOW);
				loadAdvert();
				scheduleRefresh();
				break;

			case MSG_DISPATCH_RESHOW:
				removeMessages(MSG_DISPATCH_RESHOW);
				Content tempContent = null;
				// advertLoader parcels the chosen Content under "mContent". A missing key gives
				// null, which is passed to DynamicAdvView unchanged.
				if (msg.getData() != null) {
					tempContent = msg.getData().getParcelable("mContent");
				}
				DynamicAdvView.getInstance(activity).show(tempContent);
				break;

			case MSG_START_COUNT_DOWN:
				removeMessages(MSG_START_COUNT_DOWN);
				// Remaining time is (duration - position) / 1000 whole seconds. For example, a
				// duration of 95000 ms at position 30500 ms gives 64 s, which
				// AppUtils.formatDuration then formats. Streams that report no positive duration
				// show an empty label.
				if (videoView != null && videoView.isPlaying()) {
					if (videoView.getDuration() > 0) {
						adCountdownText.setText(String.format(activity.getString(R.string.ad_remaining_time), AppUtils.formatDuration((videoView.getDuration() - videoView.getCurrentPosition()) / 1000)));
					} else {
						adCountdownText.setText("");
					}
				} else {
					adCountdownText.setText("");
				}
				// The countdown reschedules itself every second forever. preparedListener sends it
				// again on each prepare, and the removeMessages at the top of the case keeps that
				// from stacking a second loop.
				sendEmptyMessageDelayed(MSG_START_COUNT_DOWN, 1000);
				break;

			case MSG_EXECUTE_CHECK_UPDATE:
				removeMessages(MSG_EXECUTE_CHECK_UPDATE);
				// From Android 6.0 (API 23), storage access must be granted at run time before
				// SoftwareChecker runs. Until it is granted, the permission is requested (request
				// code 4) and MSG_EXECUTE_CHECK_UPDATE_2 polls every 10 s.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
						} else {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
						}
						uiHandler.sendEmptyMessageDelayed(MSG_EXECUTE_CHECK_UPDATE_2, 10000);
					} else {
						new SoftwareChecker(activity, "https://update.example/software/api/check").check();
						// 43200000 ms is 12 hours, so after one successful start the check repeats
						// twice a day.
						uiHandler.sendEmptyMessageDelayed(MSG_EXECUTE_CHECK_UPDATE, 43200000);
					}
				} else {
					new SoftwareChecker(activity, "https://update.example/software/api/check").check();
					uiHandler.sendEmptyMessageDelayed(MSG_EXECUTE_CHECK_UPDATE, 43200000);
				}
				break;

			case MSG_EXECUTE_CHECK_UPDATE_2:
				removeMessages(MSG_EXECUTE_CHECK_UPDATE_2);
				// Polling step: it keeps re-arming itself every 10 s until the permission is
				// granted, then runs the check and hands control back to the 12-hour
				// MSG_EXECUTE_CHECK_UPDATE cycle.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						uiHandler.sendEmptyMessageDelayed(MSG_EXECUTE_CHECK_UPDATE_2, 10000);
					} else {
						new SoftwareChecker(activity, "https://update.example/software/api/check").check();
						uiHandler.sendEmptyMessageDelayed(MSG_EXECUTE_CHECK_UPDATE, 43200000);
					}
				}
				break;

			// Queued 2 s after createPlayerAndPlay receives an empty URL. contentIndex has already
			// been advanced, so the next item plays.
			case MSG_PLAY_CHANNEL:
				removeMessages(MSG_PLAY_CHANNEL);
				playNextChannel();
				break;

			// Sent by contentLoader 2 s after a search that returned a non-success result, which
			// retries the dynamic list load.
			case MSG_RELOAD_RECOMMEND_FOR_ALL:
				removeMessages(MSG_RELOAD_RECOMMEND_FOR_ALL);
				loadDynamicContent();
				break;

			// Fallback that removes the cover 7 s after showCover even if the player never
			// prepares. preparedListener hides it earlier when playback starts.
			case MSG_HIDE_MASK:
				removeMessages(MSG_HIDE_MASK);
				playerMaskImage.setVisibility(View.GONE);
				break;
			}
		}
	};
	/**
	 * Runs on the background thread started in onCreate. TVCore gets credentials only when
	 * AuthClient has both a stored username and an access token. Any exception while building them
	 * is printed and TVCore continues without credentials. The listener then routes every callback
	 * through handleTvEvent.
	 */
	private void initTvCore() {
		Log.e("MainActivity", "startTVBusService");
		tvCore = TVCore.getInstance();
		try {
			AuthInfo authInfo = AppUtils.buildAuthInfo();
			AuthClient authClient = new AuthClient(activity, authInfo.getApiRootUrl(), authInfo.getClientId(), authInfo.getClientSecret(), authInfo.getFilePath());
			if (authClient.getUsername() != null && authClient.getAccessToken() != null) {
				tvCore.setAuthUrl("https://auth.example/v10/auth");
				tvCore.setUsername(authClient.getUsername());
				tvCore.setPassword(authClient.getAccessToken().getToken());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The code relies on getInstance returning non-null. The assert only checks this when
		// assertions are enabled.
		assert tvCore != null;
		tvCore.setTVListener(new TVListener() {
			@Override
			public void onInited(String info) {
				handleTvEvent("onInited", info);
				Log.i("MainActivity", "TVCore is inited ... " + info);
			}
			@Override
			public void onStart(String info) {
				handleTvEvent("onStart", info);
				Log.i("MainActivity", "TVCore onStart ... " + info);
			}
			@Override
			public void onPrepared(String info) {
				// handleTvEvent returns true only when a stream URL was stored in streamUrl, and
				// restartPlayer then hands that URL to the VideoView on the UI thread.
				if (handleTvEvent("onPrepared", info)) restartPlayer();
				Log.i("MainActivity", "TVCore onPrepared ... " + info);
			}
			@Override
			public void onInfo(String info) {
				handleTvEvent("onInfo", info);
				Log.i("MainActivity", "TVCore onInfo ... " + info);
				// Called after the statistics fields are updated, so checkPlayer judges the player
				// against the latest buffer and connection values.
				checkPlayer();
			}
			@Override
			public void onStop(String info) {
				handleTvEvent("onStop", info);
				int tvCoreStopErrno = MainActivity.tvCoreStopErrno;
				Log.i("MainActivity", "TVCore onStop ... " + info);
			}
			@Override
			public void onQuit(String info) {
				Log.i("MainActivity", "TVCore onQuit ... " + info);
			}
		});

		// The service is started only after the listener is in place.
		startService(new Intent(this, TVService.class));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before updateAppList and the shortcut broadcast handler, which both use
		// AppShortcutDatabase.getInstance().
		AppShortcutDatabase.init(this);

		// The main layout is inflated into rootLayout, so every findViewById below searches that
		// hierarchy.
		setContentView(getLayoutInflater().inflate(R.layout.activity_main, rootLayout));
		activity = this;

		gestureDetector = new GestureDetector(activity, new GestureHandler(), new Handler());

		// TVPlayer
		videoContainer = (RelativeLayout) findViewById(R.id.rl_video);
		videoView = (MeasureVideoView) findViewById(R.id.vv_video);
		playerMaskImage = (ImageView) findViewById(R.id.img_player_mask);
		qrcodeView = findViewById(R.id.view_qrcode);
		adCountdownText = (TextView) qrcodeView.findViewById(R.id.tv_sec);
		gotoLayout = (LinearLayout) qrcodeView.findViewById(R.id.ll_goto);
		gotoImage = (ImageView) qrcodeView.findViewById(R.id.img_goto);
		contactLayout = (LinearLayout) qrcodeView.findViewById(R.id.ll_contact);
		contactImage = (ImageView) qrcodeView.findViewById(R.id.img_contact);
		// The small QR overlay stays visible in both modes. The full-screen QR view stays hidden
		// until MENU is pressed in MATCH mode.
		qrcodeView.setVisibility(View.VISIBLE);
		fullscreenQrView = findViewById(R.id.view_fullscreen_qrcode);
		fullscreenGotoLayout = (LinearLayout) fullscreenQrView.findViewById(R.id.ll_fullscreen_goto);
		fullscreenGotoImage = (ImageView) fullscreenQrView.findViewById(R.id.img_fullscreen_goto);
		fullscreenGotoText = (TextView) fullscreenQrView.findViewById(R.id.tv_fullscreen_goto);
		fullscreenContactLayout = (LinearLayout) fullscreenQrView.findViewById(R.id.ll_fullscreen_contact);
		fullscreenContactImage = (ImageView) fullscreenQrView.findViewById(R.id.img_fullscreen_contact);
		fullscreenContactText = (TextView) fullscreenQrView.findViewById(R.id.tv_fullscreen_contact);
		fullscreenQrView.setVisibility(View.GONE);
		bottomLayout = (LinearLayout) qrcodeView.findViewById(R.id.ll_bottom);
		gotoText = (TextView) qrcodeView.findViewById(R.id.tv_goto);
		marqueeText = (MarqueeTextView2) qrcodeView.findViewById(R.id.tv_marquee);
		watchCountText = (TextView) qrcodeView.findViewById(R.id.tv_watch);
		videoTagImage = (ImageView) qrcodeView.findViewById(R.id.img_video_tag);
		contactHintImage = (ImageView) qrcodeView.findViewById(R.id.img_contact_hint);
		videoFocusImage = (ImageView) findViewById(R.id.img_video_focus);
		dynamicMoreLayout = (RelativeLayout) findViewById(R.id.rl_dynamic_more);
		ImageView leftArrow = (ImageView) findViewById(R.id.img_dynamic_more_left);
		dynamicRecycler = (RecyclerView) findViewById(R.id.rv_dynamic);
		ImageView rightArrow = (ImageView) findViewById(R.id.img_dynamic_more_right);
		remoteHintText = (TextView) findViewById(R.id.tv_remote_hint);

		// Sizes and margins are passed as fixed figures to the AppUtils helpers; the full-screen
		// views use 1920 by 1080.
		AppUtils.setViewSize(dynamicMoreLayout, 1920, 1080);
		AppUtils.setViewSize(dynamicRecycler, 1600, 238);
		AppUtils.setViewSize(leftArrow, 78, 90);
		AppUtils.setViewSize(rightArrow, 78, 90);
		AppUtils.setViewMargin(leftArrow, 30, 0, 50, 0);
		AppUtils.setViewMargin(rightArrow, 50, 0, 30, 0);

		AppUtils.setViewSize(remoteHintText, 772, 100);
		AppUtils.setViewMargin(remoteHintText, 0, 0, 0, 95);
		AppUtils.setViewTextSize(remoteHintText, 28.0F);

		// AppStore
		rightBlock = (LinearLayout) findViewById(R.id.ll_right_block);
		appRecycler = (RecyclerView) findViewById(R.id.rv_app);
		ImageView downIcon = (ImageView) findViewById(R.id.img_down_icon);
		bottomBar = (RelativeLayout) findViewById(R.id.rl_bottom);
		remainingDayText = (TextView) findViewById(R.id.tv_remaining_day);
		renewImage = (ImageView) findViewById(R.id.img_renew);
		View multipleButtonView = findViewById(R.id.view_multiple_button);
		TextView bonusButton = (TextView) multipleButtonView.findViewById(R.id.tv_bonus);
		TextView payButton = (TextView) multipleButtonView.findViewById(R.id.tv_pay);
		externalButton = (TextView) multipleButtonView.findViewById(R.id.tv_external);
		TextView setting = (TextView) multipleButtonView.findViewById(R.id.tv_setting);
		TextView speedTest = (TextView) multipleButtonView.findViewById(R.id.tv_speed_test);
		LinearLayout ipBlock = (LinearLayout) multipleButtonView.findViewById(R.id.ll_ip);
		networkText = (TextView) multipleButtonView.findViewById(R.id.tv_network);
		ipText = (TextView) multipleButtonView.findViewById(R.id.tv_ip);

		// Start Layout Size Setting ============================================================
		AppUtils.setViewSize(rightBlock, 188 * 2, 412 * 2);
		AppUtils.setViewSize(appRecycler, 188 * 2, 412 * 2);
		AppUtils.setViewSize(downIcon, 24 * 2, 13 * 2);
		AppUtils.setViewSize(bottomBar, 1920, 138);
		AppUtils.setViewHeight(remainingDayText, 24 * 2);
		remainingDayText.setIncludeFontPadding(false);
		AppUtils.setViewSize(renewImage, 79 * 2, 24 * 2);
		AppUtils.setViewSize(bonusButton, 156 * 2, 48 * 2);
		AppUtils.setViewSize(payButton, 156 * 2, 48 * 2);
		AppUtils.setViewSize(externalButton, 156 * 2, 48 * 2);
		AppUtils.setViewSize(setting, 156 * 2, 48 * 2);
		AppUtils.setViewSize(speedTest, 156 * 2, 48 * 2);
		AppUtils.setViewSize(ipBlock, 104 * 2, 59 * 2);
		AppUtils.setViewSize(networkText, 89 * 2, 23 * 2);
		AppUtils.setViewSize(ipText, 89 * 2, 23 * 2);

		AppUtils.setViewTextSize(marqueeText, 36.0F);
		AppUtils.setViewTextSize(gotoText, 30.0F);
		AppUtils.setViewTextSize(watchCountText, 30.0F);
		AppUtils.setViewTextSize(fullscreenGotoText, 50.0F);
		AppUtils.setViewTextSize(fullscreenContactText, 50.0F);
		AppUtils.setViewTextSize(adCountdownText, 26.0F);
		AppUtils.setViewTextSize(remainingDayText, 32.0F);
		AppUtils.setViewTextSize(networkText, 24.0F);
		AppUtils.setViewTextSize(ipText, 24.0F);

		AppUtils.setViewMargin(rightBlock, 28, 68 * 2, 0, 0);
		AppUtils.setViewMargin(downIcon, 0, 4 * 2, 0, 0);
		AppUtils.setViewMargin(remainingDayText, 63, 5, 0, 0);
		AppUtils.setViewMargin(renewImage, 5 * 2, 0, 0, 0);
		AppUtils.setViewMargin(bonusButton, 41, 0, 0, 0);

		// Pressed and focused states draw i07 and every other state is transparent. Making the
		// text focusable lets the D-pad reach it, and a click there opens OrderListDialog.
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.i07));
		stateListDrawable.addState(new int[]{android.R.attr.state_focused}, getResources().getDrawable(R.drawable.i07));
		stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		remainingDayText.setBackground(stateListDrawable);
		remainingDayText.setFocusable(true);

		appRecycler.setLayoutManager(new FocusLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, true));
		// End Layout Size Setting ============================================================ 

		videoFocusImage.setOnClickListener(clickListener);
		bonusButton.setOnClickListener(clickListener);
		payButton.setOnClickListener(clickListener);
		externalButton.setOnClickListener(clickListener);
		setting.setOnClickListener(clickListener);
		speedTest.setOnClickListener(clickListener);
		ipBlock.setOnClickListener(clickListener);
		gotoImage.setOnClickListener(clickListener);
		contactImage.setOnClickListener(clickListener);
		renewImage.setOnClickListener(clickListener);
		remainingDayText.setOnClickListener(clickListener);

		// With the list and the VideoView not focusable, initial D-pad focus lands on
		// videoFocusImage, which requestFocus at the end of onCreate selects.
		appRecycler.setFocusable(false);
		videoView.setFocusable(false);

		// The dialog is closed later by updateNetworkInfo through NoNetworkDialog.getInstance()
		// once a connected network is reported.
		if (!AppUtils.isNetworkConnected(activity)) {
			NoNetworkDialog dialog = new NoNetworkDialog(activity);
			dialog.show();
		}

		// Receivers are registered before playback starts, so pause, resume and shortcut
		// broadcasts are handled from the start. onDestroy unregisters them.
		registerReceivers();
		// Starting TVCore off the main thread means onCreate does not wait for the AuthClient
		// credential lookup.
		new Thread(new Runnable() {
			public void run() {
				initTvCore();
			}
		}).start();

		// Does nothing until AppUtils.categoryContents holds items. In that case, playback starts
		// with the first MSG_FRAGMENT_REFRESH after a content load.
		playNextChannel();
		showMarquee();
		loadLogo();
		updateAppList(-1);
		scheduleRefresh();
		updatePlanStatus(remainingDayText, null);
		// Sets the initial windowed geometry. If playNextChannel already tagged videoFocusImage
		// with content, its QR codes and caption are bound here.
		showWrapMode(true);
		updateNetworkInfo();

		uiHandler.sendEmptyMessageDelayed(MSG_EXECUTE_CHECK_UPDATE, 1000);
		// When the launching intent reports mInitSuccess, the next reload waits 3600000 ms (1
		// hour). Otherwise, or with no intent, it is tried after 5 s.
		if (getIntent() != null) {
			if (getIntent().getBooleanExtra("mInitSuccess", false)) {
				uiHandler.sendEmptyMessageDelayed(MSG_LOAD_CONTENT, 3600000);
			} else {
				uiHandler.sendEmptyMessageDelayed(MSG_LOAD_CONTENT, 5000);	
			}
		} else {
			uiHandler.sendEmptyMessageDelayed(MSG_LOAD_CONTENT, 5000);
		}

		videoFocusImage.requestFocus();

	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// TVPay ///////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////// 
	private ContentLoadTask contentLoadTask;
	/**
	 * Receives the stream URL resolved by GetYoutubeUrlTask and plays it through the same
	 * VideoView path as "http" items.
	 */
	private GetYoutubeUrlTask.OnUrlListener streamResolverListener = new GetYoutubeUrlTask.OnUrlListener() {
		@Override
		public void onUrlReady(String url) {
			Log.e("devlog", "rstp:" + url);
			createPlayerAndPlay(url);
		}

		@Override
		public void onStart() {
			
		}
	}; 

	/**
	 * A running counter that playNextChannel reduces modulo the list size. The error, completion
	 * and empty-URL paths advance it by one.
	 */
	private int contentIndex;
	/**
	 * Milliseconds saved when playback is paused. onResume and preparedListener seek to it and
	 * then reset it to 0.
	 */
	private int playbackPosition;
	private GetYoutubeUrlTask streamTask;
	/**
	 * A null URL returns without advancing. An empty URL advances contentIndex and retries via
	 * MSG_PLAY_CHANNEL in 2 s. Otherwise the VideoView prepares the URI asynchronously, and
	 * preparedListener starts playback.
	 */
	private void createPlayerAndPlay(String url) {
		if (url == null) {
			return;
		}

		Log.e("devlog", "createPlayerAndPlayStream");
		if (url != null && url.length() > 0) {
			videoView.setOnPreparedListener(preparedListener);
			videoView.setOnErrorListener(errorListener);
			videoView.setOnCompletionListener(completionListener);
			videoView.setVideoURI(Uri.parse(url));

		} else {
			contentIndex = contentIndex + 1;
			uiHandler.sendEmptyMessageDelayed(MSG_PLAY_CHANNEL, 2000);
		}
	}

	/**
	 * The index wraps around the list: with 5 items, contentIndex 7 plays item 7 % 5 = 2.
	 */
	public void playNextChannel() {
		if (AppUtils.categoryContents != null && AppUtils.categoryContents.size() > 0) {
			playContent(AppUtils.categoryContents.get(contentIndex % AppUtils.categoryContents.size()));
		}
	}

	private Content currentContent;
	private CallbackTask contentTask;
	/**
	 * videoFocusImage and fullscreenQrView are tagged with the content so later QR binding and
	 * mode switches can read it. Any earlier detail fetch is cancelled before a new one starts, so
	 * rapid channel changes leave only the latest request running.
	 */
	public void playContent(Content content) {
		currentContent = content;
		videoFocusImage.setTag(content);
		if (fullscreenQrView.isShown()) {
			fullscreenQrView.setVisibility(View.GONE);
		}
		fullscreenQrView.setTag(content);
		showCover();
		if (contentTask != null) {
			contentTask.cancel(true);
		}
		contentTask = new CallbackTask(detailLoader);
		contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
	}

	/**
	 * Expects currentContent to be set, since playContent assigns it first. When an image URL
	 * exists, Picasso loads it over the player and MSG_HIDE_MASK is queued 7 s later.
	 */
	private void showCover() {
		if (currentContent.getImageURL() != null && currentContent.getImageURL().length() > 0) {
			playerMaskImage.setVisibility(View.VISIBLE);
			Picasso.with(activity).load(AppUtils.encodeUrl(currentContent.getImageURL())).into(playerMaskImage);
			uiHandler.sendEmptyMessageDelayed(MSG_HIDE_MASK, 7000);
		} else {
			playerMaskImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the full content by guid on a pool thread, then plays only the first media item. A
	 * failed result or an empty item list leaves the cover showing and starts nothing.
	 */
	private NoOpTaskListener detailLoader = new NoOpTaskListener() {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Object doInBackground(Object... params) {
			Content content = (Content) params[0];
			ContentAPI contentAPI = new ContentAPI(activity, AppUtils.buildAuthInfo());
			ContentAPI.APIContentResult apiResult = contentAPI.getContentDetail(content.getGuid());

			return apiResult;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null) {
				ContentAPI.APIContentResult apiResult = (ContentAPI.APIContentResult) result;
				if (apiResult.isSuccess()) {
					Content content = (Content) apiResult.getResult();
					List<ContentItem> itemList = content.getMediaItemList();
					if (itemList != null && itemList.size() > 0) {
						ContentItem item = itemList.get(0);
						playContentItem(item);
					}
				}
			}
		}
	};

	/**
	 * Chooses the playback path from the item type string. Unknown types do nothing, and a null
	 * type throws from the string switch.
	 */
	private void playContentItem(ContentItem item) {

		switch (item.getType()) {
		case "youtube":
			String videoId = parseVideoId(item.getUrl());
			if (videoId != null) {
				if (streamTask != null) {
					streamTask.cancel(true);
				}
				// Any resolver task still running is cancelled first, so only the newest request
				// reaches streamResolverListener.
				streamTask = new GetYoutubeUrlTask(videoId, streamResolverListener);
				TaskExecutor.execute(streamTask);	
			}
			break;
		case "http":
			createPlayerAndPlay(item.getUrl());
			break;
		case "tvbus":
			// Resets the per-stream statistics. Setting playerCheckDeadline to Long.MAX_VALUE
			// keeps checkPlayer from restarting until restartPlayer sets a real 10 s deadline, and
			// streamStartMillis becomes the baseline for the latencies measured in handleTvEvent.
			playerRestartCount = 0;
			playerCheckDeadline = Long.MAX_VALUE;
			streamStartMillis = System.currentTimeMillis();
			firstPlayLatency = 0L;
			peerCount = 0;
			lastStartTime = 0L;
			hlsConnectTime = 0L;
			startupTime = 0L;
			tvCore.start(item.getUrl());
			break;
		}
	}

	/**
	 * Returns the "v" query value, so a URL ending in "watch?v=abc" gives "abc". A missing
	 * parameter, or a URI whose query cannot be read (getQueryParameter throws for opaque URIs),
	 * gives null, and the caller then starts nothing.
	 */
	private String parseVideoId(String url) {
		if (url != null) {
			Uri uri = Uri.parse(url);
			try {
				return uri.getQueryParameter("v");
			} catch (NullPointerException | UnsupportedOperationException e) {
				// URI without a readable query
			}
		}
		return null;
	}

	/**
	 * Strip items carry their list index under R.string.app_tag_key and their Content as the plain
	 * tag. Storing the index in contentIndex makes the completion and error handlers advance from
	 * the clicked item.
	 */
	private View.OnClickListener streamClickListener = new View.OnClickListener() {
		@Override  
		public void onClick(View view) {
			Log.e("devlog", "mStreamItemClickListener");
			resetIdleTimer();
			contentIndex = (int) view.getTag(R.string.app_tag_key);
			Content content = (Content) view.getTag();
			bindAdQrCodes(content, 160, 160, true);
			hideDynamicList();
			playContent(content);
		}
	};

	/**
	 * Every package key from the user map goes into the search list, while id ends up as the value
	 * of the last entry visited, in HashMap iteration order. The IdentityHashMap compares keys by
	 * reference, and new String gives the "style" key its own object. A null or empty map returns
	 * null, and onPostExecute then does nothing.
	 */
	private NoOpTaskListener contentLoader = new NoOpTaskListener() {
		@Override
		public Object doInBackground(Object... params) {

			ContentAPI contentAPI = new ContentAPI(activity, AppUtils.buildAuthInfo());
			APIClient apiClient = new APIClient(activity);

			List<String> list = new ArrayList<String>();
			HashMap<String, String> map = apiClient.getUserContentPackageMap();
			String id = null;
			ContentAPI.APIContentResult apiResult = null;

			if (map != null && map.size() > 0) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					id = entry.getValue();
					list.add(entry.getKey());
				}
				IdentityHashMap<String, String> styleMap = new IdentityHashMap<String, String>();
				styleMap.put(new String("style"), "streaming");
				apiResult = contentAPI.searchContent(id, null, "article", list, pageOffset, pageSize, styleMap);
			}
			return apiResult;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);

			// A successful non-empty result replaces contentList and refreshes the strip. A
			// successful empty result keeps the previous list. A non-success result retries after
			// 2 s. A null result is ignored.
			if (result != null) {
				ContentAPI.APIContentResult apiResult = (ContentAPI.APIContentResult) result;
				if (apiResult.isSuccess()) {
					List<Content> contentList = (List<Content>) apiResult.getResult();
					if (contentList != null && contentList.size() > 0) {
						MainActivity.this.contentList = contentList;
						dynamicAdapter.setItems(contentList);
						dynamicAdapter.notifyDataSetChanged();
					}
				} else {    
					uiHandler.sendEmptyMessageDelayed(MSG_RELOAD_RECOMMEND_FOR_ALL, 2000);
				}
			}
		}
	};

	/**
	 * The list that the strip, previousVideo, nextVideo and currentVideoIndex work on. It is kept
	 * apart from AppUtils.categoryContents, which playNextChannel uses. It is only ever assigned a
	 * non-empty list.
	 */
	private List<Content> contentList;
	/**
	 * Switches to the windowed layout. The 1406 by 788 video sits inside the 1424 by 806
	 * container, leaving (1424 - 1406) / 2 = 9 px on each side, which the bottom bar's 9 px
	 * margins match. playCaption decides whether the marquee restarts when the QR codes are
	 * rebound at 120 px.
	 */
	public void showWrapMode(boolean playCaption) {
		displayMode = DisplayMode.WRAP;
		AppUtils.setViewMargin(videoContainer, 55, 145, 0, 0);
		AppUtils.setViewSize(videoContainer, 1424, 806);
		AppUtils.setViewSize(playerMaskImage, 1406, 788);
		AppUtils.setViewSize(videoView, 1406, 788);
		AppUtils.setViewSize(qrcodeView, 1424, 806);
		videoView.setVideoSize(1406, 788);
		AppUtils.setViewSize(videoFocusImage, 1424, 806);
		AppUtils.setViewSize(gotoLayout, 120, 120);
		AppUtils.setViewSize(gotoImage, 120, 120);
		AppUtils.setViewSize(marqueeText, 840, 60);
		AppUtils.setViewSize(contactLayout, 380, 120);
		AppUtils.setViewSize(contactImage, 120, 120);
		AppUtils.setViewSize(contactHintImage, 260, 120);
		AppUtils.setViewSize(bottomLayout, 1406, 60);
		AppUtils.setViewSize(gotoText, 283, 60);
		AppUtils.setViewSize(watchCountText, 283, 60);
		dynamicMoreLayout.setVisibility(View.GONE);
		remoteHintText.setText("");
		remoteHintText.setVisibility(View.GONE);
		AppUtils.setViewPadding(gotoText, 20, 0, 0, 0);
		AppUtils.setViewPadding(watchCountText, 20, 0, 0, 0);
		AppUtils.setViewMargin(bottomLayout, 9, 0, 0, 9);
		AppUtils.setViewMargin(adCountdownText, 225, 0, 0, 105);
		AppUtils.setViewMargin(gotoLayout, 50, 0, 0, 0);
		AppUtils.setViewMargin(contactLayout, 0, 0, 35, 0);
		// videoFocusImage becomes the focusable, selected click target over the video, and
		// clicking it enters MATCH mode.
		videoFocusImage.setVisibility(View.VISIBLE);
		videoFocusImage.setFocusable(true);
		videoFocusImage.setSelected(true);
		rightBlock.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		AppUtils.setViewSize(videoTagImage, 174, 44);
		AppUtils.setViewMargin(videoTagImage, 0, 9, 9, 0);
		if (videoFocusImage.getTag() != null) {
			bindAdQrCodes((Content) videoFocusImage.getTag(), 120, 120, playCaption);
		}

	}

	/**
	 * Enters full-screen mode. loadDynamicContent is started before dynamicAdapter is created.
	 * This still works because the task's onPostExecute runs on the main thread after this method
	 * has returned and the adapter exists.
	 */
	public void showDynamicList(Content content) {
		remoteHintText.setVisibility(View.VISIBLE);
		loadDynamicContent();
		dynamicRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
		dynamicAdapter = new DynamicAdapter(activity, null, streamClickListener, null);
		dynamicRecycler.setAdapter(dynamicAdapter);
		displayMode = DisplayMode.MATCH;
		AppUtils.setViewMargin(videoContainer, 0, 0, 0, 0);
		AppUtils.setViewSize(videoContainer, 1920, 1080);
		AppUtils.setViewSize(playerMaskImage, 1920, 1080);
		AppUtils.setViewSize(videoView, 1920, 1080);
		videoView.setVideoSize(1920, 1080);
		AppUtils.setViewSize(qrcodeView, 1920, 1080);
		AppUtils.setViewSize(videoFocusImage, 1920, 1080);
		AppUtils.setViewSize(gotoLayout, 160, 160);
		AppUtils.setViewSize(gotoImage, 160, 160);
		AppUtils.setViewSize(marqueeText, 1144, 70);
		AppUtils.setViewSize(contactLayout, 526, 160);
		AppUtils.setViewSize(contactImage, 160, 160);
		AppUtils.setViewWidth(fullscreenGotoText, 570);
		AppUtils.setViewSize(fullscreenGotoImage, 570, 570);
		AppUtils.setViewWidth(fullscreenContactText, 570);
		AppUtils.setViewSize(fullscreenContactImage, 570, 570);
		AppUtils.setViewMargin(fullscreenContactLayout, 285, 0, 0, 0);
		AppUtils.setViewSize(bottomLayout, 1920, 70);
		AppUtils.setViewSize(gotoText, 388, 70);
		AppUtils.setViewSize(watchCountText, 388, 70);
		AppUtils.setViewSize(contactHintImage, 366, 158);
		AppUtils.setViewPadding(gotoText, 20, 0, 0, 0);
		AppUtils.setViewPadding(watchCountText, 30, 0, 0, 0);
		AppUtils.setViewMargin(bottomLayout, 0, 0, 0, 0);
		AppUtils.setViewMargin(gotoLayout, 20, 0, 0, 0);
		AppUtils.setViewMargin(contactLayout, 0, 0, 20, 0);
		AppUtils.setViewMargin(videoTagImage, 0, 0, 0, 0);
		// With videoFocusImage gone and the side list hidden, D-pad keys reach onKeyDown, which
		// handles them according to MATCH mode.
		videoFocusImage.setVisibility(View.GONE);
		videoFocusImage.setFocusable(false);
		videoFocusImage.setSelected(false);
		rightBlock.setVisibility(View.INVISIBLE);
		bottomBar.setVisibility(View.INVISIBLE);
		bindAdQrCodes(content, 160, 160, false);
		remoteHintText.setBackgroundResource(R.drawable.i02);
		remoteHintText.setText("");
	}

	private CallbackTask dynamicTask;
	/**
	 * Cancels the previous list fetch and runs the new one on the shared AsyncTask thread pool, so
	 * it does not wait behind other serial tasks.
	 */
	private void loadDynamicContent() {
		if (dynamicTask != null) {
			dynamicTask.cancel(true);
		}
		dynamicTask = new CallbackTask(contentLoader);
		dynamicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private ContentLoadTask.ContentLoadListener contentLoadListener = new ContentLoadTask.ContentLoadListener() {

		@Override  
		public void onPrepare() {
		}

		@Override
		public void onFinished(boolean result) {

			// Success waits 3600000 ms (1 hour) before the next load and refreshes the screen at
			// once. Failure retries after 5 s.
			if (result) {
				uiHandler.sendEmptyMessageDelayed(MSG_LOAD_CONTENT, 3600000);
				uiHandler.sendEmptyMessage(MSG_FRAGMENT_REFRESH);
			} else {
				// Try again in 5 seconds.
				uiHandler.sendEmptyMessageDelayed(MSG_LOAD_CONTENT, 5000);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			resetIdleTimer();
			Log.e("devlog", "mClickListener");
			// The IP block and renew button work offline. Every other view needs a network, or
			// checkNetworkOrShowDialog shows its dialog and the click is dropped.
			if (view.getId() == R.id.ll_ip || view.getId() == R.id.img_renew || AppUtils.checkNetworkOrShowDialog(activity)) {
				switch (view.getId()) {
				case R.id.tv_bonus:
					if (AppUtils.bannerContent != null) {
						// A missing "bonus_url" property, an empty item list and an empty value
						// all end in the catch, which falls back to startDownload for the banner
						// content. The "pay" case below does the same with "tvpay_url".
						try {
							Content.Property property = AppUtils.bannerContent.getPropertyMap().get("bonus_url");
							String url = property.getPropertyItemList().get(0).getValue();
							if (url == null || url.length() <= 0) {
								throw new Exception("");
							} else {
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
								startActivity(intent);
							}
						} catch (Exception e) {
							startDownload(AppUtils.bannerContent);
						}
					}
					break;

				case R.id.tv_pay:    
					if (AppUtils.favoriteContent != null) {
						try {
							Content.Property property = AppUtils.favoriteContent.getPropertyMap().get("tvpay_url");
							String url = property.getPropertyItemList().get(0).getValue();
							if (url == null || url.length() <= 0) {
								throw new Exception("");
							} else {
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
								startActivity(intent);
							}
						} catch (Exception e) {
							startDownload(AppUtils.favoriteContent);
						}
					}
					break;

				case R.id.img_renew:
					// The card-number dialog is opened on top of the renew dialog and receives it.
					// Without selected content, only a short toast is shown.
					if (AppUtils.selectedContent != null) {
						RenewDialog renewDialog = new RenewDialog(activity);
						renewDialog.show();
						InputCardNumberDialog dialog = new InputCardNumberDialog(activity, true, renewDialog);
						dialog.show();
					} else {
						Toast.makeText(activity, "尚未取得資料，請稍候再試", Toast.LENGTH_SHORT).show();
					}
					break;

				case R.id.tv_remaining_day:
					OrderListDialog orderListDialog = new OrderListDialog(activity);
					orderListDialog.show();
					break;

				case R.id.tv_external:
					AppUtils.launchApp(activity, "com.himedia.mediacenterentrance", null);
					break;

				case R.id.tv_setting:
					AppUtils.launchApp(activity, "com.android.hisiliconsetting", null);
					break;

				case R.id.tv_speed_test:
					SpeedTestDialog testDialog = new SpeedTestDialog(activity);
					testDialog.show();
					break;

				case R.id.img_contact:
				case R.id.img_goto:
					// The tag is the URL or contact text set by bindAdQrCodes, and it is null when
					// that property was absent. An exception from starting the viewer, such as no
					// matching activity, is only printed.
					if (view.getTag() != null) {
						String url = (String) view.getTag();
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;


				case R.id.ll_ip:
					Intent intent = new Intent();
					intent.setClass(activity, SystemInfoActivity.class);
					startActivity(intent);
					break;

				case R.id.img_video_focus:
					// In WRAP mode the tagged content opens the full-screen view. In MATCH mode
					// the image is gone, and the branch only shows the strip if it is hidden.
					if (displayMode == DisplayMode.WRAP) {
						showDynamicList((Content) view.getTag());	
					} else if (displayMode == DisplayMode.MATCH) {
						if (!dynamicMoreLayout.isShown()) {
							showDynamicList();
						}
					}
					break;
				}
			}
		} 
	};

	private AppOptionDialog appActionDialog;
	/**
	 * Handles the buttons of the dialog opened by appLongClickListener, which sets appActionDialog
	 * before either button can be pressed.
	 */
	private View.OnClickListener dialogClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			resetIdleTimer();
			switch (view.getId()) {
			case R.id.tv_delete:
				{
					// Deleting removes the shortcut from the database and rebuilds the list with
					// focus kept at the same position.
					ActivityInfo activityInfo = appActionDialog.getActivityInfo();
					int position = appActionDialog.getPosition();	

					// Remove from database
					AppShortcutDatabase.getInstance().removeShortcut(activityInfo.packageName, activityInfo.name);	
					updateAppList(position);

					if (appActionDialog != null && appActionDialog.isShowing()) {
						appActionDialog.dismiss();
					}
				}
				break;
			case R.id.tv_replace:
				{
					ActivityInfo activityInfo = appActionDialog.getActivityInfo();
					int position = appActionDialog.getPosition();

					// Replacing opens AllAppActivity in ADD mode with the current activity and
					// position. onActivityResult rebuilds the list when it returns RESULT_OK.
					Intent intent = new Intent();
					intent.setClass(activity, AllAppActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("mType", AllAppActivity.ListType.ADD);
					bundle.putParcelable("mActivityInfo", activityInfo);
					bundle.putInt("mPosition", position);
					intent.putExtras(bundle);
					startActivityForResult(intent, INTENT_REQUEST);

					if (appActionDialog != null && appActionDialog.isShowing()) {
						appActionDialog.dismiss();
					}
				}
				break;
			}
		}
	};

	/**
	 * Builds the side list in a fixed order: title at 0, caption at 1, footer at 2, then
	 * recommended contents, then stored shortcuts until the list holds 20 items. For example, 3
	 * fixed entries plus 5 recommendations leave room for 12 shortcuts.
	 */
	private void updateAppList(int selectPosition) {
		List<Object> items = new ArrayList<Object>();
		items.add(new TitleValue(getString(R.string.button_all_app)));
		items.add(new CaptionValue(getString(R.string.button_recommend_app)));  
		items.add(new FooterValue(getString(R.string.button_recommend_app_website)));   
		if (AppUtils.recommendContents != null && AppUtils.recommendContents.size() > 0) {
			items.addAll(AppUtils.recommendContents);
		}
		if (items.size() < 20) {
			PackageManager pm = getPackageManager();
			for (String[] entry : AppShortcutDatabase.getInstance().getShortcuts()) {
				if (items.size() >= 20) {
					break;
				}
				try {
					ComponentName componentName = new ComponentName(entry[0], entry[1]);
					ActivityInfo activityInfo = pm.getActivityInfo(componentName, 0);
					items.add(activityInfo);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					AppShortcutDatabase.getInstance().removeShortcut(entry[0], entry[1]);
				}
			}
		}
		// Cached before the "add" entry is appended, so AppUtils.cachedItems never includes that
		// entry.
		cacheAppList(items);
		// The "add" entry appears only while there is room below 20 items.
		if (items.size() < 20) {
			items.add(new EmptyStringValue(getString(R.string.button_add)));
		}
		// A rebuild keeps the existing adapter and moves focus only when a position other than -1
		// is given.
		if (appAdapter != null) {
			appAdapter.setItems(items);
			if (selectPosition != -1) {
				appAdapter.setFocusPosition(selectPosition);
			}
			appAdapter.notifyDataSetChanged();
		} else { 
			appAdapter = new AppAdapter(activity, items, appClickListener, appLongClickListener);
			appRecycler.setAdapter(appAdapter);
			// On first build, scrolling and focus start at position 2, the footer entry.
			appRecycler.scrollToPosition(2);
			appAdapter.setFocusPosition(2);
			appAdapter.notifyDataSetChanged();
		}
	}

	private View.OnClickListener appClickListener = new View.OnClickListener() {
		@Override  
		public void onClick(View view) {
			resetIdleTimer();
			Log.e("devlog", "mAppClickListener");
			if (!AppUtils.checkNetworkOrShowDialog(activity)) {
				return;
			}
			Object object = view.getTag();
			// The index stored under R.string.app_tag_key becomes mPosition, which tells
			// AllAppActivity where to place a newly added shortcut.
			int index = (int) view.getTag(R.string.app_tag_key);
			if (object instanceof ActivityInfo) {
				ActivityInfo activityInfo = (ActivityInfo) object;
				AppUtils.showAdThenLaunch(activity, activityInfo.applicationInfo.packageName, activityInfo.name);
			} else if (object instanceof Content) {
				Content content = (Content) object; 
				startDownload(content);
			} else if (object instanceof EmptyStringValue) {
				EmptyStringValue emptyValue = (EmptyStringValue) object;
				Intent intent = new Intent();
				intent.setClass(activity, AllAppActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mType", AllAppActivity.ListType.ADD);
				bundle.putInt("mPosition", index);
				intent.putExtras(bundle);
				startActivityForResult(intent, INTENT_REQUEST);
			} else if (object instanceof TitleValue) {
				TitleValue titleValue = (TitleValue) object;
				Intent intent = new Intent();
				intent.setClass(activity, AllAppActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mType", AllAppActivity.ListType.ALL);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (object instanceof CaptionValue) {
				DisclaimerDialog dialog = new DisclaimerDialog(activity);
				dialog.show();
			} else if (object instanceof FooterValue) {
				Intent intent = new Intent();
				intent.setClass(activity, WebViewActivity.class);
				startActivity(intent);
			} else if (object instanceof SubtitleValue) {
				SubtitleValue subtitleValue = (SubtitleValue) object;
			}
		}
	};

	private View.OnLongClickListener appLongClickListener = new View.OnLongClickListener() {
		@Override  
		public boolean onLongClick(View view) {
			Log.e("devlog", "mAppLongClickListener");
			resetIdleTimer();
			if (!AppUtils.checkNetworkOrShowDialog(activity)) {
				return true;
			}
			Object object = view.getTag();
			int position = (int) view.getTag(R.string.app_tag_key);
			if (object instanceof ActivityInfo) {
				ActivityInfo activityInfo = (ActivityInfo) object;
				appActionDialog = new AppOptionDialog(activity, activityInfo, position, dialogClickListener);
				appActionDialog.show();
				return true;
			} else if (object instanceof EmptyStringValue) {
				EmptyStringValue emptyValue = (EmptyStringValue) object;
			} else if (object instanceof TitleValue) {
				TitleValue titleValue = (TitleValue) object;
			} else if (object instanceof CaptionValue) {
				CaptionValue captionValue = (CaptionValue) object;
			} else if (object instanceof FooterValue) {
				FooterValue footerValue = (FooterValue) object;
			} else if (object instanceof SubtitleValue) {
				SubtitleValue subtitleValue = (SubtitleValue) object;
			}

			return false;
		}
	};

	private AppAdapter appAdapter;
	/**
	 * Computes the delay to the next multiple of AppUtils.defaultHeight minutes past midnight, so
	 * that value is used as an interval in minutes and must be positive, since zero throws
	 * ArithmeticException. At 10:47:20 with 30: nowMin 647, 647 % 30 = 17, delayMin 13, delay = 12
	 * * 60000 + 40 * 1000 = 760000 ms, landing on 11:00:00.
	 */
	private void scheduleRefresh() {
		Calendar rightNow = Calendar.getInstance();
		int min = AppUtils.defaultHeight;
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int minute = rightNow.get(Calendar.MINUTE);
		int seconds = rightNow.get(Calendar.SECOND);
		int nowMin = hour*60 + minute;
		int delayMin = min - (nowMin % min);
		Log.e("devlog", "delayMin:" + delayMin);
		// Exactly on a boundary, for example 10:30:00, gives delayMin 30 and a delay of 29 * 60000
		// + 60 * 1000, a full interval rather than zero.
		int delay = (delayMin - 1) * 60 * 1000 + (60 - seconds) * 1000;

		Log.e("devlog", "delay:" + delay);
		uiHandler.sendEmptyMessageDelayed(MSG_DISPATCH_RECOMMEND, delay);
	}

	/**
	 * Builds the same search as contentLoader, but with the "dynamic_adv" style and a fixed first
	 * page of 50. A null result, for example when the package map is empty, falls into the 5 s
	 * retry.
	 */
	private NoOpTaskListener advertLoader = new NoOpTaskListener() {
		@Override
		public Object doInBackground(Object... params) {

			ContentAPI contentAPI = new ContentAPI(activity, AppUtils.buildAuthInfo());
			APIClient apiClient = new APIClient(activity);

			List<String> list = new ArrayList<String>();
			HashMap<String, String> map = apiClient.getUserContentPackageMap();
			String id = null;
			ContentAPI.APIContentResult apiResult = null;
			if (map != null && map.size() > 0) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					id = entry.getValue();
					list.add(entry.getKey());
				}
				IdentityHashMap<String, String> styleMap = new IdentityHashMap<String, String>();
				styleMap.put(new String("style"), "dynamic_adv");
				apiResult = contentAPI.searchContent(id, null, "article", list, 0, 50, styleMap);
			}
			return apiResult;
		}

		@Override
		public void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (result != null) {
				ContentAPI.APIContentResult apiResult = (ContentAPI.APIContentResult) result;
				// The result list is read without checking isSuccess. A null or empty list retries
				// MSG_DISPATCH_RECOMMEND after 5 s.
				List<Content> contentList = (List<Content>) apiResult.getResult();
				if (contentList != null && contentList.size() > 0) {
					// Math.random() is below 1, so the index ranges from 0 to size - 1. For
					// example, 0.73 * 4 = 2.92 truncates to 2.
					int position = (int) (Math.random() * contentList.size()) % contentList.size();
					Content content = contentList.get(position);
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putParcelable("mContent", content);
					message.setData(bundle);
					message.what = MSG_DISPATCH_RESHOW;
					uiHandler.sendMessage(message);
				} else {
					uiHandler.sendEmptyMessageDelayed(MSG_DISPATCH_RECOMMEND, 5000);
				}
			} else {
				uiHandler.sendEmptyMessageDelayed(MSG_DISPATCH_RECOMMEND, 5000);
			}  
		}
	};
	private CallbackTask advertTask;
	/**
	 * Skipped while AppUtils.isLoading is set. The handler still calls scheduleRefresh, so the
	 * next boundary tries again.
	 */
	private void loadAdvert() {
		if (AppUtils.isLoading) {
			return; 
		}
		if (advertTask != null) {
			advertTask.cancel(true);
		}
		advertTask = new CallbackTask(advertLoader);
		TaskExecutor.execute(advertTask, new Object[0]); 
	}

	/**
	 * Runs once the VideoView has prepared. It hides the cover, rebinds the QR codes at the size
	 * for the current mode, chooses the badge, resumes any saved position and restarts the
	 * countdown loop.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.e("devlog", "onPrepared");
			if (playerMaskImage.isShown()) {
				playerMaskImage.setVisibility(View.GONE);
			}
			if (videoFocusImage.getTag() != null) {
				Content content = (Content) videoFocusImage.getTag();
				switch (displayMode) {
				case WRAP:
					bindAdQrCodes(content, 120, 120, true);
					break;
				case MATCH:
					bindAdQrCodes(content, 160, 160, true);
					break;
				}
				try {
					// Tags "1", "2" and "3" choose a badge image. Any other value, a missing
					// property or an empty item list hides the badge.
					Content.Property property = content.getPropertyMap().get("tag");
					String tagName = property.getPropertyItemList().get(0).getValue();
					switch (tagName) {
					case "1":
						videoTagImage.setImageResource(R.drawable.a34a);
						videoTagImage.setVisibility(View.VISIBLE);
						break;
					case "2":
						videoTagImage.setImageResource(R.drawable.a34b);
						videoTagImage.setVisibility(View.VISIBLE);
						break;
					case "3":
						videoTagImage.setImageResource(R.drawable.a34c);
						videoTagImage.setVisibility(View.VISIBLE);
						break;
					default:
						videoTagImage.setImageDrawable(null);
						videoTagImage.setVisibility(View.INVISIBLE);
					}
		
				} catch (Exception e) { 
					videoTagImage.setImageDrawable(null);
					videoTagImage.setVisibility(View.INVISIBLE);
				}
			}
			// A position saved by onPause, pausePlayer or the pause broadcast is applied once and
			// then cleared, so the next item starts from the beginning.
			if (playbackPosition > 0) {
				mp.seekTo(playbackPosition);
				mp.start();
				playbackPosition = 0;
			} else {
				mp.start();
			}	
			uiHandler.sendEmptyMessage(MSG_START_COUNT_DOWN);
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener, which would advance contentIndex a second time.
			contentIndex = contentIndex + 1;
			playNextChannel();
			return true;
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			contentIndex = contentIndex + 1;
			playNextChannel();
		}
	};

	/**
	 * Saves the position before pausing, so that onResume or the next prepare can continue from
	 * it.
	 */
	public void pausePlayer() {
		if (videoView != null && videoView.isPlaying()) {		
			playbackPosition = videoView.getCurrentPosition();
			videoView.pause();
		} 
	}
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A single receiver serves all four registered filters and branches on the action.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) || intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				scanUsbDevices();
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d("MainActivity", "NETWORK_STATE_CHANGED_ACTION");
				updateNetworkInfo();
			} else if (intent.getAction().equals("tvpay.launcher.player.pause")) {
				Log.e("MainActivity", "MainActivity INTENT_TVPAY_LAUNCHER_PLAYER_PAUSE");
				// The pause broadcast only saves a position when something is playing. A later
				// resume then reaches preparedListener, which seeks to that position.
				if (videoView != null && videoView.isPlaying()) {
					videoView.pause();
					playbackPosition = videoView.getCurrentPosition();
					resumePending = true;
				}
			} else if (intent.getAction().equals("tvpay.launcher.player.resume")) { 
				Log.e("MainActivity", "MainActivity INTENT_TVPAY_LAUNCHER_PLAYER_RESUME");
				// A resume broadcast received while the activity is paused is ignored. Otherwise
				// the current channel is fetched and played again from contentIndex.
				if (!paused) {
					Log.e("MainActivity", "MainActivity vv_video.resume()");
					playNextChannel();
					resumePending = false;
				}
			} else if (intent.getAction().equals("KEY_CHANGE_SHORTCUTS")) {
				Log.e("MainActivity", "MainActivity INTENT_CHANGE_SHORTCUTS");
				String[] mPackageNameArray = intent.getStringArrayExtra("mPackageNameArray");
				String[] mClassNameArray = intent.getStringArrayExtra("mClassNameArray");
				// The stored shortcuts are replaced wholesale. Both arrays are read at the same
				// index, so the class array must be at least as long as the package array.
				if (mPackageNameArray != null && mPackageNameArray.length > 0 && mClassNameArray != null && mClassNameArray.length > 0) {
					AppShortcutDatabase.getInstance().clearShortcuts();
					for (int i = 0; i < mPackageNameArray.length; i++) {
						Log.e("devlog", "i:" + i);
						Log.e("devlog", "mPackageNameArray:" + mPackageNameArray[i]);
						Log.e("devlog", "mClassNameArray:" + mClassNameArray[i]);
						AppShortcutDatabase.getInstance().insertRecord(mPackageNameArray[i], mClassNameArray[i]);
					}
					updateAppList(-1);
				}
			}
		}
	};

	private void registerReceivers() {
		IntentFilter broadcastFilter = new IntentFilter();
		broadcastFilter.addAction("tvpay.launcher.player.pause");
		broadcastFilter.addAction("tvpay.launcher.player.resume");
		IntentFilter shortcutFilter = new IntentFilter("KEY_CHANGE_SHORTCUTS");
		IntentFilter networkFilter = new IntentFilter();
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Mount and removal broadcasts carry file URIs, so without the "file" scheme this filter
		// would match none of them.
		mediaFilter.addDataScheme("file");
		registerReceiver(networkReceiver, broadcastFilter);
		// Only apps holding the signature permission (signed like this one) may replace the shortcuts.
		registerReceiver(networkReceiver, shortcutFilter, "com.welrovan.tvpay.permission.CHANGE_SHORTCUTS", null);
		registerReceiver(networkReceiver, networkFilter);
		registerReceiver(networkReceiver, mediaFilter);
	}

	/**
	 * Set to false in onResume and to true in onPause. The resume broadcast reads it.
	 */
	private boolean paused; 
	@Override  
	protected void onStart() {
		super.onStart();
	}

	private boolean resumePending;
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		Log.e("MainActivity", "onResume");
		// Continues the VideoView from the position saved in onPause. When nothing was playing at
		// pause time, the saved value is 0 and nothing is done here.
		if (videoView != null && playbackPosition > 0) {
			videoView.seekTo(playbackPosition);
			videoView.start();
			playbackPosition = 0;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		EventBus.getDefault().unregister(this);
		Log.e("devlog", "onPause");
		// Saves the position only if playback was active. Otherwise it clears the position, so
		// onResume does not seek.
		if (videoView != null &&  videoView.isPlaying()) {
			playbackPosition = videoView.getCurrentPosition();
			videoView.pause();
		} else {
			playbackPosition = 0;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the static TVCore stream whenever the activity leaves the screen.
		tvCore.stop();
	}

	/**
	 * Three separate try blocks keep a missing "adv_goto", "adv_contact" or "watch_count" property
	 * from affecting the others. A missing key, an empty item list or a blank value each clears
	 * only its own QR code or text. The full-screen codes are always 570 px, while width and
	 * height size the small ones.
	 */
	private void bindAdQrCodes(Content content, int width, int height, boolean playCaption) {
		if (content != null) {
			try {
				Content.Property property = content.getPropertyMap().get("adv_goto");
				String url = property.getPropertyItemList().get(0).getValue();
				if (url == null || url.length() <= 0) {
					throw new Exception();
				} else {
					gotoImage.setImageBitmap(AppUtils.createQrBitmap(url, BarcodeFormat.QR_CODE, width, height));
					gotoImage.setTag(url);
					fullscreenGotoImage.setImageBitmap(AppUtils.createQrBitmap(url, BarcodeFormat.QR_CODE, 570, 570));
					fullscreenGotoImage.setTag(url);
					fullscreenGotoLayout.setVisibility(View.VISIBLE);
					// With no goto code, the contact block loses its 285 px left margin, which
					// lets it take the freed space.
					AppUtils.setViewMargin(fullscreenContactLayout, 285, 0, 0, 0);
					gotoText.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				gotoImage.setImageDrawable(null);
				gotoImage.setTag(null);
				fullscreenGotoImage.setImageDrawable(null);
				fullscreenGotoImage.setTag(null);
				fullscreenGotoLayout.setVisibility(View.GONE);
				AppUtils.setViewMargin(fullscreenContactLayout, 0, 0, 0, 0);
				gotoText.setVisibility(View.INVISIBLE);
			}

			// Create contact qrcode		
			try {
				Content.Property property = content.getPropertyMap().get("adv_contact");
				String contact = property.getPropertyItemList().get(0).getValue();
				if (contact == null || contact.length() <= 0) {
					throw new Exception();
				} else {
					contactHintImage.setVisibility(View.VISIBLE);
					fullscreenContactImage.setImageBitmap(AppUtils.createQrBitmap(contact, BarcodeFormat.QR_CODE, 570, 570));
					contactImage.setImageBitmap(AppUtils.createQrBitmap(contact, BarcodeFormat.QR_CODE, width, height));
					contactImage.setTag(contact);
					fullscreenContactImage.setTag(contact);
					fullscreenContactLayout.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				contactHintImage.setVisibility(View.INVISIBLE);
				contactImage.setImageDrawable(null);
				contactImage.setTag(null);
				fullscreenContactImage.setImageDrawable(null);
				fullscreenContactImage.setTag(null);
				fullscreenContactLayout.setVisibility(View.GONE);
			}

			try {
				Content.Property property = content.getPropertyMap().get("watch_count");
				String watchCount = property.getPropertyItemList().get(0).getValue();
				String temp = String.format(getString(R.string.watch_count), watchCount);
				Spannable spannable = new SpannableString(temp);
				// The white span starts at index 5, so it covers everything after the first five
				// characters of the formatted text. A shorter string makes setSpan throw, and the
				// catch shows the text with an empty count instead.
				spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 5, temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				watchCountText.setText(spannable);
			} catch (Exception e) {
				watchCountText.setText(String.format(getString(R.string.watch_count), ""));
			}

			// When playCaption is false, the marquee keeps its current text.
			if (playCaption) {
				marqueeText.setContent(MarqueeTextView2.Direction.RIGHT, content);
			}
		}
	}

	/**
	 * Per-stream statistics written by playContentItem and handleTvEvent. As static fields, they
	 * are shared by every instance of the activity.
	 */
	private static long peerCount;
	private static long lastStartTime;
	private static long streamStartMillis;
	private static long playerRestartCount;
	private static long firstPlayLatency;
	/**
	 * Compared against System.nanoTime. It starts at 0, is set to Long.MAX_VALUE when a "tvbus"
	 * item starts, and is set 10 s ahead by each restartPlayer.
	 */
	private long playerCheckDeadline = 0L;
	private int downloadRate, uploadRate;
	private int bufferSize, downloadTotal, uploadTotal, tmPlayerConn;
	private static String mkCachePath = "";
	private static long hlsConnectTime;
	private static long startupTime;
	private static boolean useHttpStream;
	private static int tvCoreInitState;
	private static int tvCoreStopErrno;
	private static String streamUrl;

	/**
	 * Parses the callback JSON and records its fields. It returns false for unparseable JSON or
	 * unknown events, and true for every other event except the cases below. onInited and onStop
	 * report false when their field is 1 or missing, and onPrepared reports false when no usable
	 * URL is present.
	 */
	private boolean handleTvEvent(String event, String info) {
		boolean ok = true;
		JSONObject info_json = null;
		try {
			info_json = new JSONObject(info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (info_json == null) return false;
		switch (event) {
			case "onInited":
				tvCoreInitState = info_json.optInt("tvcore", 1);
				ok &= tvCoreInitState != 1;
				break;
			case "onStart" :
				mkCachePath = info_json.optString("mkcache", "");
				long now = System.currentTimeMillis();
				firstPlayLatency = now - streamStartMillis;
				peerCount = info_json.optInt("peers", -1);
				break;
			case "onPrepared":
				// optString with a null fallback returns null for a missing key. With
				// useHttpStream false and both "http" and "hls" present, the http branch only
				// records lastStartTime, and the hls branch stores the hls URL and returns true.
				if (null != info_json.optString("http", null)) {
					lastStartTime = System.currentTimeMillis() - streamStartMillis;
					if (useHttpStream) {
						streamUrl = info_json.optString("http", null);
						break;
					}
				}
				if (null != info_json.optString("hls", null)) {
					hlsConnectTime = System.currentTimeMillis() - streamStartMillis;
					if (!useHttpStream) {
						streamUrl = info_json.optString("hls", null);
						break;
					}
				}
				ok = false;
				break;
			case "onInfo":
				bufferSize = info_json.optInt("buffer", 0);
				downloadRate = info_json.optInt("download_rate", 0);
				uploadRate = info_json.optInt("upload_rate", 0);
				downloadTotal = info_json.optInt("download_total", 0);
				uploadTotal = info_json.optInt("upload_total", 0);
				tmPlayerConn = info_json.optInt("hls_last_conn", 0);
				// Converts a byte rate to megabits: 262144 * 8 / 1024 / 1024 gives "2.00 Mb".
				String download_rate_format = String.format("%.2f Mb",
						8.0 * downloadRate / 1024 / 1024);
				break;
			case "onStop" :
				tvCoreStopErrno = info_json.optInt("errno", 1);
				ok &= tvCoreStopErrno != 1;
				break;
			case "onQut" :
				break;
			default:
				ok = false;
		}
		return ok;
	}
	/**
	 * Posts to the UI thread because it is called from TVCore callbacks and from checkPlayer.
	 * streamDuration is formatted as seconds, a quote mark and the remaining milliseconds, so
	 * 12345 ms gives 12"345. The 10000000000 ns deadline gives each restart 10 s to start playing.
	 */
	private void restartPlayer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long streamStopMillis = System.currentTimeMillis();
				long streamDurationMillis = streamStopMillis - streamStartMillis;
				long streamDurationSeconds = streamDurationMillis/1000;
				long streamDurationMillisDecimal = streamDurationMillis % 1000;
				String streamDuration = streamDurationSeconds +"\"" +  streamDurationMillisDecimal;
				playerRestartCount += 1;
				playerCheckDeadline = System.nanoTime() + 10000000000L;
				Log.i("MainActivity", "MediaPlayer setVideoURI: " + Uri.parse(streamUrl));
				createPlayerAndPlay(streamUrl);
			}
		});
	}
	private static long MAX_BUFFER_SIZE = 50;
	private static int MAX_TM_PLAYER_CONN = 20;
	/**
	 * shouldRestart is only logged here. A restart happens only once the deadline has passed and
	 * the VideoView is not playing. For example, after a restart at T, an onInfo at T+4 s does
	 * nothing, while one at T+11 s with the player stopped restarts it and moves the deadline to
	 * T+21 s.
	 */
	private void checkPlayer() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				boolean shouldRestart = tmPlayerConn > MAX_TM_PLAYER_CONN && bufferSize > MAX_BUFFER_SIZE;
				if (shouldRestart) {
					Log.i("MainActivity", "player is going to restart");
				}
				if (System.nanoTime() > playerCheckDeadline) {
					boolean isPlaying = isPlayerPlaying();
					Log.i("MainActivity", "MPlayerChecker is running - isPlaying:" + isPlaying + " " + playerRestartCount
							+ " mTmPlayerConn:" + tmPlayerConn);
					if (!isPlaying) {
						restartPlayer();
					}
				}
			}
		});
	}
	/**
	 * Reports false when the VideoView has not been looked up yet.
	 */
	private boolean isPlayerPlaying() {
		boolean ok = false;
		if (videoView != null) {
			ok |= videoView.isPlaying();
		}
		return ok;
	}
	////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	// END TVPay ///////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////// 



	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// AppStore ////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void updateNetworkInfo() {
		// Connection types other than Wi-Fi, Ethernet and mobile leave the previous label and
		// address in place. Any connected network also closes an open NoNetworkDialog.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			Log.d("MainActivity", "CONNECTED");
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				networkText.setText(getString(R.string.network_wifi));
				ipText.setText(AppUtils.getWifiIpAddressAlt());
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				networkText.setText(getString(R.string.network_ethernet));
				ipText.setText(AppUtils.getIpv4Address());
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				networkText.setText(getString(R.string.network_mobile));
				ipText.setText(AppUtils.getIpv4Address());
			}
			if (NoNetworkDialog.getInstance() != null && NoNetworkDialog.getInstance().isShowing()) {
				NoNetworkDialog.getInstance().dismiss();
			}
		} else {
			Log.d("MainActivity", "DISCONNECTED");
			networkText.setText(R.string.no_network);
			ipText.setText("");
		}
	}

	/**
	 * Always stores a 10-slot array. With 7 items, slots 7 to 9 stay null.
	 */
	private void cacheAppList(List<Object> items) {
		Object[] objects = new Object[10];
		for (int i = 0; i < objects.length; i++) {
			if (i < items.size()) {
				objects[i] = items.get(i);
			}
		}
		AppUtils.cachedItems = objects;
	}

	/**
	 * Request code for AllAppActivity. onActivityResult only acts on results that carry it.
	 */
	private static final int INTENT_REQUEST = 9999;
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// END AppStore ////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////



	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//gesture
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is passed to the detector and consumed, so the activity never falls back to
		// its default touch handling.
		gestureDetector.onTouchEvent(event); 
		return true;
	}

	/**
	 * A horizontal fling must travel more than 100 px at more than 200 px/s. Right to left plays
	 * the previous strip item and left to right the next, but only in MATCH mode; qualifying
	 * flings in WRAP mode are still consumed.
	 */
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		private final int flingDistance = 100;
		private final int flingVelocity = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.e("devlog", "onFling");
			if (e1.getX() - e2.getX() > flingDistance && 
					Math.abs(velocityX) > flingVelocity) {
				if (DisplayMode.MATCH == displayMode) {
					previousVideo();
				}
				return true;
			} else if (e2.getX() - e1.getX() > flingDistance
					&& Math.abs(velocityX) > flingVelocity) {
				if (DisplayMode.MATCH == displayMode) {
					nextVideo();
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Log.e("devlog", "onSingleTapConfirmed"); 
			// In full-screen mode a single tap opens the strip. In WRAP mode the tap is consumed
			// with no effect.
			if (DisplayMode.MATCH == displayMode) {
				showDynamicList();
			}
			return true;
		}
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press resets the idle timer before the key is handled.
		resetIdleTimer();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// In full-screen mode, UP first closes an open strip and otherwise returns to WRAP
				// mode, giving focus back to the video target.
				if (displayMode == DisplayMode.MATCH) {
					if (dynamicMoreLayout.isShown()) {
						hideDynamicList();  
					} else {
						showWrapMode(false);
						videoFocusImage.requestFocus();
					}
					return true;
				}
				break; 

			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (displayMode == DisplayMode.MATCH) {
					showDynamicList();
					return true;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (displayMode == DisplayMode.MATCH) {
					// While the strip is open, LEFT and RIGHT go to the default handler so focus
					// can move between strip items. Otherwise they step through contentList.
					if (dynamicMoreLayout.isShown()) {
						return super.onKeyDown(keyCode, event);
					} else {
						previousVideo();
						return true;
					}
				}
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (displayMode == DisplayMode.MATCH) {
					if (dynamicMoreLayout.isShown()) {
						return super.onKeyDown(keyCode, event);
					} else {
						nextVideo();
						return true;
					}
				}
				break;

			// BACK is always consumed, so in WRAP mode it does nothing. In MATCH mode it closes,
			// in order, the full-screen QR view, the strip and then the full-screen view itself.
			case KeyEvent.KEYCODE_BACK:
				Log.e("devlog", "MAIN KEYCODE_BACK");
				if (displayMode == DisplayMode.MATCH) {
					if (fullscreenQrView != null && fullscreenQrView.isShown()) {
						fullscreenQrView.setVisibility(View.GONE);
						return true;
					}
					if (dynamicMoreLayout.isShown()) {
						hideDynamicList();
					} else {
						showWrapMode(false);
						videoFocusImage.requestFocus();
					}
				}
				return true; 

			case KeyEvent.KEYCODE_MENU:
				if (displayMode == DisplayMode.MATCH) {
					// The full-screen QR view opens only when bindAdQrCodes left at least one code
					// tagged.
					if (fullscreenGotoImage.getTag() != null || fullscreenContactImage.getTag() != null) {
						fullscreenQrView.setVisibility(View.VISIBLE);
					}
					return true;
				}
				break;

			// Digit keys 1 to 9 and 0 select list positions 0 to 9, where 0 is the title, 1 the
			// caption and 2 the footer. handleAppTag has no case for the footer or the "add"
			// entry, so those keys do nothing there.
			case KeyEvent.KEYCODE_1:
				if (appAdapter.getItemCount() >= 1) {
					Object object = appAdapter.getItem(0);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_2:
				if (appAdapter.getItemCount() >= 2) {
					Object object = appAdapter.getItem(1);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_3:
				if (appAdapter.getItemCount() >= 3) {
					Object object = appAdapter.getItem(2);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_4:
				if (appAdapter.getItemCount() >= 4) {
					Object object = appAdapter.getItem(3);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_5:
				if (appAdapter.getItemCount() >= 5) {
					Object object = appAdapter.getItem(4);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_6:
				if (appAdapter.getItemCount() >= 6) {
					Object object = appAdapter.getItem(5);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_7:
				if (appAdapter.getItemCount() >= 7) {
					Object object = appAdapter.getItem(6);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_8:
				if (appAdapter.getItemCount() >= 8) {
					Object object = appAdapter.getItem(7);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_9:
				if (appAdapter.getItemCount() >= 9) {
					Object object = appAdapter.getItem(8);
					handleAppTag(object);
				}
				return true;

			case KeyEvent.KEYCODE_0:
				if (appAdapter.getItemCount() >= 10) {
					Object object = appAdapter.getItem(9);
					handleAppTag(object);
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Wraps to the last item from position 0. contentList is only ever assigned a non-empty list,
	 * so the index stays in range.
	 */
	private void previousVideo() {
		if (contentList != null) {
			int position = currentVideoIndex();
			if (position > 0) {
				position = position -1;
			} else {
				position = contentList.size() - 1;
			}
			contentIndex = position;
			playContent(contentList.get(position));
		}
	}

	/**
	 * Wraps to 0 after the last item. Because currentVideoIndex returns 0 when the current item is
	 * not in the list, NEXT then plays index 1 and PREVIOUS plays the last item.
	 */
	private void nextVideo() {
		if (contentList != null) {
			int position = currentVideoIndex();
			if (position < contentList.size() - 1) {
				position = position + 1;
			} else {
				position = 0;
			}
			contentIndex = position;
			playContent(contentList.get(position));
		}
	}

	/**
	 * Finds the current item by a case-insensitive guid match, and defaults to 0 when nothing
	 * matches or no list is loaded.
	 */
	private int currentVideoIndex() {
		int position = 0;
		if (currentContent != null && contentList != null && contentList.size() > 0) {
			for (int i = 0; i < contentList.size(); i++) {
				if (currentContent.getGuid().equalsIgnoreCase(contentList.get(i).getGuid())) {
					position = i;
					break;
				}
			}
		}
		Log.e("devlog", "Main Current Video Position:" + position);
		return position;
	}

	private void handleAppTag(Object object) {
		if (object != null) {
			if (object instanceof ActivityInfo) {
				ActivityInfo activityInfo = (ActivityInfo) object;
				AppUtils.showAdThenLaunch(activity, activityInfo.applicationInfo.packageName, activityInfo.name);
			} else if (object instanceof Content) {
				Content content = (Content) object;
				startDownload(content);
			} else if (object instanceof TitleValue) {
				TitleValue titleValue = (TitleValue) object;
				Intent intent = new Intent();
				intent.setClass(activity, AllAppActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("mType", AllAppActivity.ListType.ALL);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (object instanceof CaptionValue) {
				DisclaimerDialog dialog = new DisclaimerDialog(activity);
				dialog.show();
			} else if (object instanceof SubtitleValue) {
				SubtitleValue subtitleValue = (SubtitleValue) object;
				Intent intent = new Intent();
			}
		}
	}


	/**
	 * The hint background switches between i02 with the strip closed and i03 with it open.
	 */
	private void hideDynamicList() {
		videoFocusImage.setVisibility(View.GONE);
		dynamicMoreLayout.setVisibility(View.GONE);
		remoteHintText.setBackgroundResource(R.drawable.i02);
	}

	/**
	 * dynamicAdapter is only created in showDynamicList(Content), which also sets MATCH mode.
	 * Every caller checks for MATCH first, so the adapter exists here. Before the first successful
	 * load, contentList may still be null.
	 */
	private void showDynamicList() {
		videoFocusImage.setVisibility(View.GONE);
		dynamicMoreLayout.setVisibility(View.VISIBLE);
		remoteHintText.setBackgroundResource(R.drawable.i03);
		dynamicRecycler.scrollToPosition(0);
		dynamicAdapter.setItems(contentList);
		dynamicAdapter.notifyDataSetChanged();
	}




	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver was registered against four filters, and one unregister call removes all of
		// them.
		unregisterReceiver(networkReceiver);
		if (contentLoadTask != null) { 
			contentLoadTask.cancel(true);
		}
		if (advertTask != null) {
			advertTask.cancel(true);
		}
		if (contentTask != null) {
			contentTask.cancel(true);
		}
		if (streamTask != null) {
			streamTask.cancel(true);
		}
		// Pending timer messages are dropped, so the handler does not touch the views of a
		// destroyed activity.
		uiHandler.removeMessages(MSG_LOAD_CONTENT);
		uiHandler.removeMessages(MSG_FRAGMENT_REFRESH);
		uiHandler.removeMessages(MSG_DISPATCH_RECOMMEND);
		uiHandler.removeMessages(MSG_DISPATCH_RESHOW);
		uiHandler.removeMessages(MSG_START_COUNT_DOWN);
		uiHandler.removeMessages(MSG_EXECUTE_CHECK_UPDATE);
		uiHandler.removeMessages(MSG_EXECUTE_CHECK_UPDATE_2);
		uiHandler.removeMessages(MSG_PLAY_CHANNEL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned mPosition picks the focused entry. A missing extra gives -1, which rebuilds
		// the list without moving focus.
		if (requestCode == INTENT_REQUEST && resultCode == RESULT_OK) {
			updateAppList(data.getIntExtra("mPosition", -1));
		}
	}
}
