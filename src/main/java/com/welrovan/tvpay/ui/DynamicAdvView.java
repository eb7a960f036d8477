/*
 * Shows a video advert in system overlay windows, first as a small, muted 550x294 player with a
 * watch button, and then, once that button is pressed, as a full-screen interactive player with QR
 * codes, a marquee and a horizontal bar of more adverts. show() adds a black background window and
 * the root window, starts a paged search that fills contentList, and hooks the player surface.
 * When the surface is created, a detail request runs, and its first media item is played through a
 * YouTube resolver, a direct URL, or the tvcar engine, whose prepared URL comes back over
 * EventBus. A Handler drives the countdown labels, a 30-second limit in small mode, a failsafe
 * exit and the hiding of the cover mask, while key, touch and completion listeners move through
 * contentList. stop() removes the windows, the player, the tasks and the paging state so that
 * show() can start fresh.
 */
package com.welrovan.tvpay.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.drarito.api.data.Content;
import com.drarito.api.data.ContentItem;
import com.drarito.api.tools.APIClient;
import com.drarito.api.tools.ContentAPI;
import com.welrovan.tvpay.BSVODService;
import com.welrovan.tvpay.MainActivity;
import com.welrovan.tvpay.R;
import com.welrovan.tvpay.adapter.DynamicAdapter;
import com.welrovan.tvpay.task.CallbackTask;
import com.welrovan.tvpay.task.NoOpTaskListener;
import com.welrovan.tvpay.task.TaskExecutor;
import com.welrovan.tvpay.util.AppUtils;
import com.welrovan.tvpay.f.GetYoutubeUrlTask;
import com.squareup.picasso.Picasso;

import go.libtvcar.Libtvcar;

import io.vov.vitamio.MediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DynamicAdvView {

    /**
     * Every constructor call assigns this field, so getInstance returns the most recently built
     * view, even one that was created directly with new.
     */
    public static DynamicAdvView instance;
    private Context context;
    private View rootView;
    private SurfaceView playerSurface;
    private MediaPlayer player;
    private ImageView contactImage, gotoImage, videoTagImage, contactHintImage,playerMask ;
    private MarqueeTextView2 marqueeView, smallMarquee;
    private TextView gotoTextView, remainingView, watchCountView, remoteHintView,
            smallRemainingView, fullscreenGotoText, fullscreenContactText;
    private LinearLayout fullscreenGotoLayout, fullscreenContactLayout;
    private WindowManager.LayoutParams windowParams;
    private View backgroundView;
    private RelativeLayout backgroundLayout;

    private RecyclerView recyclerView;
    private RelativeLayout moreLayout;
    private RelativeLayout fillView;

    private View fullscreenQrView;

    private ImageView fullscreenGotoImage, fullscreenContactImage;

    /**
     * This is true only between showQrOverlay and stop. It decides whether playback is muted with
     * a 30-second limit, whether completion plays the next item or closes everything, and whether
     * the arrow keys and swipes switch items.
     */
    private boolean interactive;
    private GetYoutubeUrlTask youtubeTask;
    private CallbackTask searchTask, detailTask;
    private List<Content> contentList;
    /**
     * offset is the index of the first item that the next search asks for. It grows by pageSize
     * each time the bar settles on its last item, so the second request asks for 48 items starting
     * at index 48.
     */
    private int totalCount, offset = 0, pageSize = 48;
    /**
     * loadingMore blocks a second page request while one is in flight. allLoaded is set once
     * contentList holds at least totalCount items. lastReached only records that the bar was
     * scrolled to its end after everything had loaded.
     */
    private boolean loadingMore, allLoaded, lastReached;
    /**
     * This is the advert being shown. bindContentInfo, loadCover and loadDetail all read it, and
     * indexOfCurrent finds it in contentList by guid to step to its neighbours.
     */
    private Content currentContent;
    /**
     * setupSurface sets it from playerSurface and surfaceCreated sets it again; surfaceDestroyed
     * clears it. playUrl hands whatever it holds to each new player.
     */
    private SurfaceHolder surfaceHolder;
    private DynamicAdapter adapter;

    /**
     * This listener is attached to the watch button of the small view. Back closes the whole
     * advert, and other keys return false so that default focus and click handling still run.
     */
    private View.OnKeyListener buttonKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        stop();
                        return true;
                }
            }
            return false;
        }
    };


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("ricky", "mClickListener");
            int id = v.getId();
            // Removing message 1000 ends the small-mode tick, so the 30-second limit no longer
            // applies once the viewer chooses to watch.
            if (id == R.id.btn_watch) {
                handler.removeMessages(1000);
                showQrOverlay();
            } else if (id == R.id.img_contact || id == R.id.img_goto) {
            } else if (id == R.id.sfv_player) {
                // 如果是互动广告
                if (interactive) {
                    // Tapping the player in full mode opens the bar only when it is hidden. The
                    // adapter gets contentList again so that pages which arrived while the bar was
                    // closed are shown, starting from the first item.
                    if (!moreLayout.isShown()) {
                        moreLayout.setVisibility(View.VISIBLE);
                        remoteHintView.setBackgroundResource(R.drawable.i03);
                        recyclerView.scrollToPosition(0);
                        adapter.setItems(contentList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };


    /**
     * This listener handles keys on the overlay root. Every key it handles returns true, so the
     * event is consumed. Up and Back share one path that closes layers from the top: first the
     * full-screen QR view, then the bar, and only then the whole advert.
     */
    private View.OnKeyListener rootKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Log.e("ricky", "onKey:" + keyCode);
            Log.e("ricky", "onKeyAction:" + event.getAction());
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_BACK:
                        // 点击返回的时候，如果再显示二维码，先回到二维码
                        if (fullscreenQrView != null && fullscreenQrView.isShown()) {
                            fullscreenQrView.setVisibility(View.GONE);
                        } else {
                            // 如果是互动广告
                            if (interactive) {
                                // 如果底部以显示，则把底部隐藏
                                if (moreLayout.isShown()) {
                                    moreLayout.setVisibility(View.GONE);
                                    remoteHintView.setBackgroundResource(R.drawable.i04);
                                    rootView.requestFocus();
                                } else {
                                    // 否则
                                    stop();
                                }
                            } else {
                                stop();
                            }
                        }
                        return true;
                    // The full-screen QR view is shown only if bindContentInfo tagged at least one
                    // of its images, which happens when the content carried a non-empty goto or
                    // contact value.
                    case KeyEvent.KEYCODE_MENU: {
                        // menu
                        if (fullscreenGotoImage.getTag() != null || fullscreenContactImage.getTag() != null) {
                            // 显示二维码
                            fullscreenQrView.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }

                    case KeyEvent.KEYCODE_DPAD_DOWN: {
                        // 点击下键的时候，显示底部
                        if (interactive) {
                            moreLayout.setVisibility(View.VISIBLE);
                            remoteHintView.setBackgroundResource(R.drawable.i03);

                            // Handing contentList to the adapter again and scrolling to 0 shows
                            // every page loaded so far, starting from the first item.
                            recyclerView.scrollToPosition(0);
                            adapter.setItems(contentList);
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_DPAD_LEFT: {
                        // 点击左键时，如果底部隐藏，并且是互动广告，播放上一个
                        if (!moreLayout.isShown() && interactive) {
                            playPrevious();
                            return true;
                        }
                        // When the bar is open or the advert is not interactive, the key is not
                        // consumed and ends in return false, so the focused bar item can move.
                        break;
                    }
                    case KeyEvent.KEYCODE_DPAD_RIGHT: {
                        if (!moreLayout.isShown() && interactive) {
                            playNext();
                            return true;
                        }
                        break;
                    }
                }
            }
            return false;
        }
    };

    /**
     * This listener is given to the adapter for the bar's item views. Up hides the bar and hands
     * focus back to the root, so rootKeyListener handles the next keys.
     */
    private View.OnKeyListener moreKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    moreLayout.setVisibility(View.GONE);
                    remoteHintView.setBackgroundResource(R.drawable.i04);
                    rootView.requestFocus();
                    return true;
                }
            }
            return false;
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {

        }

        // Playback starts only from here. The detail result builds a player that is displayed on
        // this holder, so the detail request waits until the surface exists instead of running in
        // show().
        @Override
        public void surfaceCreated(SurfaceHolder h) {
            Log.e("ricky", "surfaceCreated1");
            surfaceHolder = h;
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            loadDetail();
        }

        // The player is released because its display is going away. A later surfaceCreated
        // requests the detail again, and a new player is built for it.
        @Override
        public void surfaceDestroyed(SurfaceHolder h) {
            Log.e("ricky", "surfaceDestroyed1");
            if (player != null) {
                player.setDisplay(null);
                player.release();
                player = null;
            }
            surfaceHolder = null;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            // Only info code 704 is acted on: the player's audioTrackInit result is passed back to
            // its audioInitedOk. Every info event is reported as handled.
            if (what == 704) {
                mediaPlayer.audioInitedOk(mediaPlayer.audioTrackInit());
            }
            return true;
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // In full mode the list loops on completion, and playNext wraps from the last item
            // back to the first. In small mode the advert closes once its video ends.
            if (interactive) {
                playNext();
            } else {
                stop();
            }
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.e("ricky", "mPreparedListener");
            // The cover mask is hidden as soon as the video is ready, which is earlier than the
            // 7-second message 1004 that loadCover schedules as a fallback.
            if (playerMask.isShown()){
                playerMask.setVisibility(View.GONE);
            }
            mediaPlayer.start();
            // Small mode plays muted and starts the once-a-second tick that both counts down and
            // enforces the 30-second limit. Full mode plays at full volume.
            if (!interactive) {
                // mute
                player.setVolume(0, 0);
                handler.sendEmptyMessageDelayed(1000, 1000);
            } else {
                player.setVolume(1, 1);
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The error is only logged and the failing player reset. Nothing replays it, so if
            // playback does not resume, the failsafe message 1003 armed in playUrl closes the
            // overlay once it fires.
            Log.i("DynamicAdvView", "MediaPlayer encounter errors, restart " + what + " " + extra);
            mp.reset();
            return true;
        }
    };

    /**
     * This Handler is created without a Looper, so it posts to the thread that constructs this
     * object, and all message cases touch views and the player on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // This is the small-mode tick. Removing pending copies first keeps a single tick
                // queued. While the video plays, a position above 30000 ms closes the advert.
                // Otherwise the remaining time is shown; for example, a duration of 45000 and a
                // position of 12000 give (45000-12000)/1000 = 33 seconds to format. While nothing
                // plays, the tick just re-arms.
                case 1000:
                    removeMessages(1000);
                    if (player != null && player.isPlaying()) {
                        if (player.getCurrentPosition() > 30000) {
                            stop();
                        } else {
                            smallRemainingView.setText(String.format(context.getString(R.string.ad_remaining_time),
                                    AppUtils.formatDuration((int) ((player.getDuration() - player.getCurrentPosition()) / 1000))));
                            sendEmptyMessageDelayed(1000, 1000);
                        }
                    } else {
                        sendEmptyMessageDelayed(1000, 1000);
                    }
                    break;
                // This is the full-screen countdown. It uses the same arithmetic, writes into
                // remainingView and has no time limit. It keeps re-arming until stop removes it.
                case 1001:
                    removeMessages(1001);
                    if (player != null && player.isPlaying()) {
                        remainingView.setText(String.format(context.getString(R.string.ad_remaining_time),
                                AppUtils.formatDuration((int) ((player.getDuration() - player.getCurrentPosition()) / 1000))));
                        sendEmptyMessageDelayed(1001, 1000);
                    } else {
                        sendEmptyMessageDelayed(1001, 1000);
                    }
                    break;
                // This is the failsafe set by playUrl and the tvcar path. If nothing is playing 30
                // seconds after a play request, everything is closed.
                case 1003:
                    if (player == null || !player.isPlaying()) {
                        stop();
                    }
                    break;
                // This is the cover fallback from loadCover. It hides the mask 7 seconds later
                // even if onPrepared has not fired.
                case 1004:
                    removeMessages(1004);
                    playerMask.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * The background step fetches the detail for the guid of the Content that loadDetail passed
     * in. The result step plays the first media item. A null result, a failed result or an empty
     * item list leaves the screen unchanged, and the failsafe may then close it.
     */
    private NoOpTaskListener contentDetailCallback = new NoOpTaskListener() {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object... params) {
            Content content = (Content) params[0];
            ContentAPI contentAPI = new ContentAPI(context, AppUtils.buildAuthInfo());
            return contentAPI.getContentDetail(content.getGuid());
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (o != null) {
                ContentAPI.APIContentResult result = (ContentAPI.APIContentResult) o;
                if (result.isSuccess()) {
                    Content content = (Content) result.getResult();
                    List<ContentItem> items = content.getMediaItemList();
                    if (items != null && items.size() > 0) {
                        ContentItem item = items.get(0);
                        playItem(item);
                    }
                }
            }
        }
    };

    /**
     * This listener receives the stream address resolved by the YouTube task and plays it the same
     * way as a direct URL.
     */
    private GetYoutubeUrlTask.OnUrlListener resolverListener = new GetYoutubeUrlTask.OnUrlListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onUrlReady(String url) {
            playUrl(url);
        }
    };

    private NoOpTaskListener searchCallback = new NoOpTaskListener() {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Setting loadingMore before the request starts keeps scrollListener from requesting
            // the next page while this one is pending.
            loadingMore = true;
        }

        @Override
        public Object doInBackground(Object... params) {
            ContentAPI contentAPI = new ContentAPI(context, AppUtils.buildAuthInfo());
            APIClient apiClient = new APIClient(context);
            HashMap<String, String> map = apiClient.getUserContentPackageMap();
            String owner = null;
            List<String> list = new ArrayList<>();
            // Every entry of the user's content-package map adds its key to the package list.
            // owner ends up as the value of the last entry that the loop visits.
            if (map != null && map.size() > 0) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    owner = entry.getValue();
                    list.add(entry.getKey());
                }
                // An IdentityHashMap compares keys by reference, and new String makes the style
                // key an object separate from any other string with the same characters.
                IdentityHashMap inputMap = new IdentityHashMap();
                inputMap.put(new String("style"), "dynamic_adv");
                return contentAPI.searchContent(owner, null, "article", list, offset, pageSize, inputMap);
            }

            // With no packages, nothing is searched, and the result step receives null and changes
            // nothing except clearing loadingMore.
            return null;
        }

        @Override
        public void onPostExecute(Object o) {
            super.onPostExecute(o);
            loadingMore = false;
            if (o != null) {
                ContentAPI.APIContentResult result = (ContentAPI.APIContentResult) o;
                if (result.isSuccess()) {
                    List<Content> list = (List<Content>) result.getResult();
                    // Each page is appended; the first page becomes the list itself. The bar's
                    // adapter, once the full overlay made it, is handed the grown list.
                    if (contentList != null) {
                        contentList.addAll(list);
                    } else {
                        contentList = list;
                    }
                    if (adapter != null) {
                        adapter.setItems(contentList);
                        adapter.notifyDataSetChanged();
                    }
                    // The total reported by the server decides when paging stops. For example,
                    // with a total of 100, pages of 48, 48 and 4 bring contentList to 100, and
                    // allLoaded is set after the third page.
                    totalCount = result.getTotalCount();
                    if (contentList.size() >= totalCount) {
                        allLoaded = true;
                    }
                    Log.i("ricky", "totalSize:" + totalCount);
                    Log.i("ricky", "mContentList size:" + list.size());
                }
            }
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        private int lastVisibleItem;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // When the bar comes to rest with its last item visible, no page is loading and more
            // remain, the offset advances one page and the next page is requested. For example,
            // with 48 items shown and last visible index 47, the offset becomes 48.
            if (!loadingMore && !allLoaded) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (lastVisibleItem + 1 == adapter.getItemCount()) {
                        offset += pageSize;
                        loadMore();
                    }
                }
            }

            // This is set once, when the end is reached after everything has loaded; it does not
            // affect paging.
            if (!lastReached && lastVisibleItem + 1 == adapter.getItemCount() && allLoaded) {
                lastReached = true;
                Log.i("ricky", "last");
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // The last visible position is recorded on every scroll, so the idle check in
            // onScrollStateChanged sees where the bar finally stopped.
            lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            Log.i("ricky", "lastVisibleItem:" + lastVisibleItem);
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each item view carries its Content as its tag. Clicking it makes that item current
            // and plays it, and playContent also closes the bar.
            Content content = (Content) v.getTag();
            currentContent = content;
            playContent(currentContent);
        }
    };

    public DynamicAdvView(Context context) {
        this.context = context;
        instance = this;
    }

    /**
     * This creates the view lazily. The context given by the first caller is kept for every later
     * call.
     */
    public static DynamicAdvView getInstance(Context context) {
        if (instance == null) {
            instance = new DynamicAdvView(context);
        }
        return instance;
    }

    /**
     * This tears down the overlay in either mode and resets it so that show() can run again.
     */
    public void stop() {
        EventBus.getDefault().unregister(this);
        // Both windows are removed only while the root is on screen. Setting rootView to null is
        // what lets show() add new windows later.
        if (rootView != null && rootView.isShown()) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(backgroundView);
            wm.removeView(rootView);
            rootView = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        // Pending detail, search and YouTube tasks are cancelled so that none of them start
        // playback or fill contentList after the overlay is gone.
        if (detailTask != null) {
            detailTask.cancel(true);
        }
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (youtubeTask != null) {
            youtubeTask.cancel(true);
        }
        // The resume broadcast pairs with the pause broadcast sent by showQrOverlay, so it is sent
        // only if full mode had been entered.
        if (interactive) {
            Intent intent = new Intent("tvpay.launcher.player.resume");
            context.sendBroadcast(intent);
        }
        interactive = false;
        // Clearing the list and the paging state makes the next show page again from the first
        // item into a fresh list instead of appending to the old one; a page request cancelled
        // above no longer counts as loading.
        contentList = null;
        offset = totalCount = 0;
        allLoaded = lastReached = loadingMore = false;
        handler.removeMessages(1000);
        handler.removeMessages(1001);
    }

    /**
     * This does nothing if the overlay is already showing, if overlay drawing is not permitted on
     * Android M or later, or if AppUtils.isLoading is set.
     */
    public void show(Content content) {
        if (rootView == null || !rootView.isShown()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    return;
                }
            }
            if (AppUtils.isLoading) {
                return;
            }
            // Registering here lets onMessageEvent receive the tvcar service's prepared message.
            // stop() unregisters it.
            EventBus.getDefault().register(this);
            // The tvcar engine's host runs before a tvcar item can start.
            context.startService(new Intent(context, BSVODService.class));
            currentContent = content;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            rootView = LayoutInflater.from(context).inflate(R.layout.view_dynamic_adv, null);
            ((TestRelativeLayout) rootView).setOnKeyListener(rootKeyListener);
            playerSurface = (SurfaceView) rootView.findViewById(R.id.sfv_player);


            // horizontal swipe switches to the previous / next video
            playerSurface.setOnTouchListener(new View.OnTouchListener() {


                // startX holds the x coordinate where the touch went down, and lastX holds the
                // latest x coordinate seen. Only their difference at ACTION_UP matters.
                float startX = 0;

                float lastX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.e("ricky", "event:" + event.getAction());
                    Log.e("ricky", "event getX:" + event.getX());
                    Log.e("ricky", "event getY:" + event.getY());
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        startX = event.getX();
                        lastX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        lastX = event.getX();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && interactive) {

                        // In the full overlay only, a finger moving left plays the previous video
                        // and moving right plays the next one; the event is consumed only when a
                        // switch happens.
                        if (startX > lastX) {
                            // The threshold scales with AppUtils.scaleX; with a scaleX of 1, a
                            // drag of 150 falls short and returns false. The touch is then not
                            // consumed, so the surface's click listener, once full mode has set
                            // it, can still open the bar.
                            if ((startX - lastX) > 200 * AppUtils.scaleX) {
                                playPrevious();
                                return true;
                            }
                        } else {
                            if ((lastX - startX) > 200 * AppUtils.scaleX) {
                                playNext();
                                return true;
                            }
                        }
                    }


                    return false;
                }
            });

            playerMask = (ImageView) rootView.findViewById(R.id.img_player_mask);
            RelativeLayout smallView = (RelativeLayout) rootView.findViewById(R.id.rl_small_view);
            fillView = (RelativeLayout) rootView.findViewById(R.id.rl_fill_view);
            smallRemainingView = (TextView) rootView.findViewById(R.id.tv_sec);
            Button watchBtn = (Button) rootView.findViewById(R.id.btn_watch);
            smallMarquee = (MarqueeTextView2) rootView.findViewById(R.id.tv_small_marquee);

            // The full-screen parts stay hidden until showQrOverlay shows them.
            fillView.setVisibility(View.INVISIBLE);

            AppUtils.setViewSize(playerSurface, 550, 294);
            AppUtils.setViewSize(playerMask,550,294);
            AppUtils.setViewSize(smallView, 550, 294);
            AppUtils.setViewSize(smallRemainingView, 250, 30);
            AppUtils.setViewSize(watchBtn, 114, 62);
            AppUtils.setViewMargin(smallRemainingView, 15, 0, 0, 34);
            AppUtils.setViewMargin(watchBtn, 0, 0, 0, 18);
            AppUtils.setViewTextSize(smallRemainingView, 22);
            AppUtils.setViewTextSize(watchBtn, 22);
            AppUtils.setViewSize(smallMarquee, 550, 50);
            AppUtils.setViewTextSize(smallMarquee, 36);

            // Both windows share these parameters and cover the whole screen.
            windowParams = new WindowManager.LayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }

            // Clearing FLAG_NOT_FOCUSABLE lets the overlay take key focus, which the watch button
            // and rootKeyListener rely on.
            windowParams.flags = windowParams.flags & ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            windowParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            windowParams.x = 0;
            windowParams.y = 0;
            windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            windowParams.format = PixelFormat.RGBA_8888;

            backgroundView = LayoutInflater.from(context).inflate(R.layout.view_dynamic_background, null);
            backgroundLayout = (RelativeLayout) backgroundView.findViewById(R.id.rl_background);
            backgroundLayout.setBackgroundColor(Color.BLACK);

            AppUtils.setViewSize(backgroundLayout, 550, 344);

            // The background window is added first, so the root window is placed above it.
            wm.addView(backgroundView, windowParams);
            wm.addView(rootView, windowParams);

            // The small marquee scrolls only when the content has a non-empty description.
            if (currentContent.getDescription() != null && currentContent.getDescription().length() > 0) {
                smallMarquee.setContent(MarqueeTextView2.Direction.RIGHT, currentContent);
            }
            watchBtn.setOnClickListener(clickListener);
            watchBtn.setOnKeyListener(buttonKeyListener);
            // Focus goes to the watch button, so Back in small mode reaches buttonKeyListener.
            watchBtn.requestFocus();
            // The surface callback is registered before anything plays, because playback begins
            // from surfaceCreated. loadMore then fetches the first page, and loadCover shows the
            // cover until the video is ready.
            setupSurface();
            loadMore();
            loadCover();
        }
    }

    /**
     * EventBus calls this on the main thread. The URL it carries goes through playUrl like any
     * other, so a null URL only arms the failsafe.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BSVODService.BSServicePreparedMessage event) {
        Log.d("DynamicAdvView", "BSVODService.BSServicePreparedMessage:" + event.code + " url:" + event.url);
        playUrl(event.url);
    }

    /**
     * Switches the overlay to full-screen interactive mode. It pauses the launcher's player,
     * enlarges the surface and the windows, builds the bar and its adapter, binds the QR codes and
     * text, and starts the full countdown. The full-screen views are looked up only here, so every
     * field they fill stays null until the first switch to full mode.
     */
    private void showQrOverlay() {
        Intent intent = new Intent("tvpay.launcher.player.pause");
        context.sendBroadcast(intent);

        interactive = true;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        AppUtils.setViewSize(playerSurface, 1920, 1080);
        AppUtils.setViewSize(playerMask, 1920, 1080);

        rootView.setFocusable(true);
        rootView.requestFocus();
        ((TestRelativeLayout) rootView).setOnKeyListener(rootKeyListener);


        View qrView = rootView.findViewById(R.id.view_qrcode);
        LinearLayout gotoLayout = (LinearLayout) qrView.findViewById(R.id.ll_goto);
        gotoImage = (ImageView) qrView.findViewById(R.id.img_goto);
        LinearLayout contactLayout = (LinearLayout) qrView.findViewById(R.id.ll_contact);
        contactImage = (ImageView) qrView.findViewById(R.id.img_contact);
        contactHintImage = (ImageView) qrView.findViewById(R.id.img_contact_hint);
        LinearLayout bottomLayout = (LinearLayout) qrView.findViewById(R.id.ll_bottom);
        gotoTextView = (TextView) qrView.findViewById(R.id.tv_goto);
        marqueeView = (MarqueeTextView2) qrView.findViewById(R.id.tv_marquee);
        watchCountView = (TextView) qrView.findViewById(R.id.tv_watch);
        remainingView = (TextView) qrView.findViewById(R.id.tv_sec);
        videoTagImage = (ImageView) qrView.findViewById(R.id.img_video_tag);

        moreLayout = (RelativeLayout) rootView.findViewById(R.id.rl_dynamic_more);
        ImageView coverImage = (ImageView) rootView.findViewById(R.id.img_dynamic_more_left);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_dynamic);
        ImageView chatImage = (ImageView) rootView.findViewById(R.id.img_dynamic_more_right);
        remoteHintView = (TextView) rootView.findViewById(R.id.tv_remote_hint);

        fullscreenQrView = rootView.findViewById(R.id.view_fullscreen_qrcode);
        fullscreenGotoLayout = (LinearLayout) fullscreenQrView.findViewById(R.id.ll_fullscreen_goto);
        fullscreenGotoImage = (ImageView) fullscreenQrView.findViewById(R.id.img_fullscreen_goto);
        fullscreenGotoText = (TextView) fullscreenQrView.findViewById(R.id.tv_fullscreen_goto);
        fullscreenContactLayout = (LinearLayout) fullscreenQrView.findViewById(R.id.ll_fullscreen_contact);
        fullscreenContactImage = (ImageView) fullscreenQrView.findViewById(R.id.img_fullscreen_contact);
        fullscreenContactText = (TextView) fullscreenQrView.findViewById(R.id.tv_fullscreen_contact);

        RelativeLayout smallView = (RelativeLayout) rootView.findViewById(R.id.rl_small_view);

        fillView.setVisibility(View.VISIBLE);
        smallView.setVisibility(View.GONE);
        marqueeView.setVisibility(View.VISIBLE);
        smallMarquee.setVisibility(View.INVISIBLE);
        fullscreenQrView.setVisibility(View.INVISIBLE);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The adapter starts with no items. contentList is handed to it when the bar opens or a
        // new page arrives.
        adapter = new DynamicAdapter(context, null, itemClickListener, moreKeyListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        AppUtils.setViewSize(fillView, 1920, 1080);

        AppUtils.setViewSize(moreLayout, 1920, 1080);
        AppUtils.setViewSize(coverImage, 78, 90);
        AppUtils.setViewSize(recyclerView, 1600, 238);
        AppUtils.setViewSize(chatImage, 78, 90);
        AppUtils.setViewMargin(coverImage, 30, 0, 50, 0);
        AppUtils.setViewMargin(chatImage, 50, 0, 30, 0);

        AppUtils.setViewSize(bottomLayout, 1920, 70);
        AppUtils.setViewSize(gotoTextView, 388, 70);
        AppUtils.setViewSize(marqueeView, 1144, 70);
        AppUtils.setViewSize(watchCountView, 388, 70);

        AppUtils.setViewSize(gotoLayout, 160, 160);
        AppUtils.setViewSize(gotoImage, 160, 160);
        AppUtils.setViewMargin(gotoLayout, 20, 0, 0, 0);

        AppUtils.setViewSize(contactLayout, 526, 160);
        AppUtils.setViewSize(contactImage, 160, 160);
        AppUtils.setViewSize(contactHintImage, 366, 160);
        AppUtils.setViewMargin(contactLayout, 0, 0, 20, 0);

        AppUtils.setViewWidth(fullscreenGotoText, 570);
        AppUtils.setViewSize(fullscreenGotoImage, 570, 570);
        AppUtils.setViewWidth(fullscreenContactText, 570);
        AppUtils.setViewSize(fullscreenContactImage, 570, 570);

        AppUtils.setViewMargin(fullscreenContactLayout, 285, 0, 0, 0);

        AppUtils.setViewMargin(remainingView, 267, 0, 0, 129);

        AppUtils.setViewSize(remoteHintView, 772, 100);
        AppUtils.setViewMargin(remoteHintView, 0, 0, 0, 95);

        AppUtils.setViewSize(videoTagImage, 174, 44);
        AppUtils.setViewSize(contactHintImage, 366, 158);

        AppUtils.setViewPadding(gotoTextView, 20, 0, 0, 0);
        AppUtils.setViewPadding(watchCountView, 30, 0, 0, 0);

        AppUtils.setViewTextSize(gotoTextView, 30);
        AppUtils.setViewTextSize(watchCountView, 30);
        AppUtils.setViewTextSize(remainingView, 32);
        AppUtils.setViewTextSize(remoteHintView, 28);
        AppUtils.setViewTextSize(marqueeView, 36);
        AppUtils.setViewTextSize(fullscreenGotoText, 50);
        AppUtils.setViewTextSize(fullscreenContactText, 50);

        contactHintImage.setImageResource(R.drawable.a20);
        remoteHintView.setBackgroundResource(R.drawable.i04);
        remoteHintView.setText("");
        // This starts the once-a-second full countdown that replaces the small-mode tick.
        handler.sendEmptyMessage(1001);
        bindContentInfo();

        AppUtils.setViewSize(backgroundLayout, 1920, 1080);

        // The updated parameters and the enlarged background have to be pushed to both windows
        // with updateViewLayout before the full-size layout takes effect.
        windowParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        wm.updateViewLayout(backgroundView, windowParams);
        wm.updateViewLayout(rootView, windowParams);

        contactImage.setOnClickListener(clickListener);
        gotoImage.setOnClickListener(clickListener);
        playerSurface.setOnClickListener(clickListener);

        // Volume is raised here because the player may already have been prepared and muted in
        // small mode.
        if (player != null) {
            player.setVolume(1, 1);
        }
        ((MainActivity)context).pausePlayer();
    }

    /**
     * This fills the full-screen texts and QR codes from currentContent's properties. Each section
     * has its own try, so a missing property, an empty item list or an empty value hides only that
     * section's views.
     */
    private void bindContentInfo() {
        if (currentContent != null) {
            // config goto
            try {
                // A missing adv_goto property, an empty list or an empty value all end in the
                // catch. The catch clears both goto QR codes and their tags and removes the
                // contact layout's left margin, so the contact code takes the freed space.
                Content.Property p = currentContent.getPropertyMap().get("adv_goto");
                Content.Property.PropertyItem item = p.getPropertyItemList().get(0);
                String gotoUrl = item.getValue();
                if (gotoUrl != null && gotoUrl.length() > 0) {
                    gotoImage.setTag(gotoUrl);
                    gotoImage.setImageBitmap(AppUtils.createQrBitmap(gotoUrl, BarcodeFormat.QR_CODE, 160, 160));
                    gotoTextView.setVisibility(View.VISIBLE);

                    fullscreenGotoImage.setImageBitmap(AppUtils.createQrBitmap(gotoUrl, BarcodeFormat.QR_CODE, 570, 570));
                    fullscreenGotoImage.setTag(gotoUrl);
                    fullscreenGotoLayout.setVisibility(View.VISIBLE);
                    // The 285 left margin separates the contact code from the goto code only while
                    // the goto code is present.
                    AppUtils.setViewMargin(fullscreenContactLayout, 285, 0, 0, 0);
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {
                e.printStackTrace();

                fullscreenGotoImage.setImageBitmap(null);
                fullscreenGotoImage.setTag(null);
                fullscreenGotoLayout.setVisibility(View.GONE);
                AppUtils.setViewMargin(fullscreenContactLayout, 0, 0, 0, 0);

                gotoImage.setTag(null);
                gotoImage.setImageDrawable(null);
                gotoTextView.setVisibility(View.INVISIBLE);
            }

            // config contact
            try {
                Content.Property p = currentContent.getPropertyMap().get("adv_contact");
                Content.Property.PropertyItem item = p.getPropertyItemList().get(0);
                String contactUrl = item.getValue();
                if (contactUrl != null && contactUrl.length() > 0) {
                    contactHintImage.setVisibility(View.VISIBLE);
                    // Tagging the contact images lets the Menu key in rootKeyListener tell whether
                    // any QR code is available.
                    contactImage.setTag(contactUrl);
                    contactImage.setImageBitmap(AppUtils.createQrBitmap(contactUrl, BarcodeFormat.QR_CODE, 160, 160));

                    fullscreenContactImage.setImageBitmap(AppUtils.createQrBitmap(contactUrl, BarcodeFormat.QR_CODE, 570, 570));
                    fullscreenContactImage.setTag(contactUrl);
                    fullscreenContactLayout.setVisibility(View.VISIBLE);
                } else {
                    throw new Exception();
                }
            } catch (Exception e) {
                e.printStackTrace();
                contactHintImage.setVisibility(View.INVISIBLE);
                contactImage.setImageDrawable(null);
                fullscreenContactImage.setImageBitmap(null);
                fullscreenContactImage.setTag(null);
                fullscreenContactLayout.setVisibility(View.GONE);
                contactImage.setTag(null);

            }

            // config watch count
            try {
                Content.Property p = currentContent.getPropertyMap().get("watch_count");
                Content.Property.PropertyItem item = p.getPropertyItemList().get(0);
                String watchCount = item.getValue();
                String text = String.format(context.getString(R.string.watch_count), watchCount);
                Spannable styledText = new SpannableString(text);
                // The span starts at index 5, so the first five characters of the formatted text
                // keep their colour and the rest turns white. A text shorter than five characters
                // makes setSpan throw, and the catch below then leaves the view as it was.
                styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 5, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                watchCountView.setText(styledText);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // config marquee
            if (currentContent.getDescription() != null && currentContent.getDescription().length() > 0) {
                marqueeView.setContent(MarqueeTextView2.Direction.RIGHT, currentContent);
            }

            // config tag
            try {
                Content.Property p = currentContent.getPropertyMap().get("tag");
                Content.Property.PropertyItem item = p.getPropertyItemList().get(0);
                String tag = item.getValue();
                // Only the values "1", "2" and "3" show a tag image; any other value, or a missing
                // tag property, hides it.
                switch (tag) {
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
                        break;
                }
            } catch (Exception e) {
                videoTagImage.setImageDrawable(null);
                videoTagImage.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Removing the callback before adding it keeps a single registration of surfaceCallback on the
     * holder.
     */
    private void setupSurface() {
        surfaceHolder = playerSurface.getHolder();
        surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder.addCallback(surfaceCallback);
    }

    private void playUrl(String url) {
        // failsafe exit
        handler.removeMessages(1003);
        // The failsafe is armed before the null check, so even a null URL leads to stop() 30
        // seconds later unless something is playing by then.
        handler.sendEmptyMessageDelayed(1003, 30000);

        if (url != null) {
            // The previous player is released before the new one is built, so only one player is
            // ever attached to the surface.
            if (player != null) {
                player.release();
                player = null;
            }
            player = new MediaPlayer(context, true);
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnInfoListener(infoListener);
            player.setOnErrorListener(errorListener);

            try {
                player.setDisplay(surfaceHolder);
                player.setDataSource(context, Uri.parse(url));
                // Preparation runs asynchronously, and preparedListener starts playback. Setup
                // exceptions are only printed, which leaves the failsafe to close the overlay.
                player.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This moves to the next item and wraps around. For example, with 5 items and the current one
     * at index 4, index 0 plays next. If the current item is not found, indexOfCurrent gives 0, so
     * index 1 plays.
     */
    private void playNext() {
        if (contentList != null) {
            int position = indexOfCurrent();
            if (position < contentList.size() - 1) {
                position++;
            } else {
                position = 0;
            }
            playContent(contentList.get(position));
        }
    }

    /**
     * This moves to the previous item and wraps around. For example, with 5 items and the current
     * one at index 0, index 4 plays. If the current item is not found, the last item plays.
     */
    private void playPrevious() {
        if (contentList != null) {
            int position = indexOfCurrent();
            if (position > 0) {
                position--;
            } else {
                position = contentList.size() - 1;
            }
            playContent(contentList.get(position));
        }
    }

    /**
     * Switches to another advert in full mode. It closes the bar and gives focus back to the root,
     * replaces the QR codes and texts, requests the new detail and shows the new cover. The old
     * player keeps running until the new URL reaches playUrl and replaces it.
     */
    private void playContent(Content content) {
        currentContent = content;

        moreLayout.setVisibility(View.GONE);
        rootView.requestFocus();
        remoteHintView.setBackgroundResource(R.drawable.i04);

        clearViews();
        bindContentInfo();
        loadDetail();

        if (fullscreenQrView.isShown()) {
            fullscreenQrView.setVisibility(View.GONE);
        }

        loadCover();

    }

    /**
     * With a cover image, the mask shows it over the surface, and message 1004 hides it after 7
     * seconds if preparation is slower. Without a cover, the mask is hidden at once.
     */
    private void loadCover(){
        if (currentContent.getImageURL() != null && currentContent.getImageURL().length() > 0) {
            playerMask.setVisibility(View.VISIBLE);
            Picasso.with(context).load(AppUtils.encodeUrl(currentContent.getImageURL())).into(playerMask);
            handler.sendEmptyMessageDelayed(1004,7000);
        }else {
            playerMask.setVisibility(View.GONE);
        }
    };

    /**
     * Any earlier detail request is cancelled before a new one starts with currentContent as its
     * parameter.
     */
    private void loadDetail() {
        if (detailTask != null) {
            detailTask.cancel(true);
        }
        detailTask = new CallbackTask(contentDetailCallback);
        detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentContent);
    }

    /**
     * Media item types other than youtube, http and tvcar are ignored.
     */
    private void playItem(ContentItem item) {
        switch (item.getType()) {
            case "youtube":
                String videoId = extractYoutubeId(item.getUrl());
                // A YouTube item without a v parameter plays nothing; no failsafe is armed for it.
                if (videoId != null) {
                    if (youtubeTask != null) {
                        youtubeTask.cancel(true);
                    }
                    youtubeTask = new GetYoutubeUrlTask(videoId, resolverListener);
                    TaskExecutor.executeNoArgs(youtubeTask);
                }
                break;
            case "http":
                playUrl(item.getUrl());
                break;
            // No player is built on this path; playback relies on playUrl running once
            // onMessageEvent receives the service's prepared URL.
            case "tvcar":
                // failsafe exit
                handler.removeMessages(1003);
                handler.sendEmptyMessageDelayed(1003, 30000);
                Libtvcar.start(item.getUrl());
                break;
        }
    }

    /**
     * Returns the value of the v query parameter, or null for a null URL, a URL without that
     * parameter, or an opaque URI, whose query lookup throws.
     */
    private String extractYoutubeId(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            try {
                return uri.getQueryParameter("v");
            } catch (NullPointerException | UnsupportedOperationException e) {

            }
        }
        return null;
    }

    /**
     * Any pending search is cancelled and a new one started; the search reads offset and pageSize
     * when its background step runs.
     */
    private void loadMore() {
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        searchTask = new CallbackTask(searchCallback);
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Guids are compared ignoring case. The result is 0 both for the first item and when the
     * current content is missing from the list or the list is empty.
     */
    private int indexOfCurrent() {
        int result = 0;
        if (currentContent != null && contentList != null && contentList.size() > 0) {
            for (int i = 0; i < contentList.size(); i++) {
                if (currentContent.getGuid().equalsIgnoreCase(contentList.get(i).getGuid())) {
                    result = i;
                    break;
                }
            }
        }
        Log.e("ricky", "Current Video Position:" + result);
        return result;
    }

    /**
     * Clears the small QR images and stops the marquee before bindContentInfo fills them for the
     * next item, so the old item's codes and text do not linger.
     */
    private void clearViews() {
        gotoImage.setImageDrawable(null);
        contactImage.setImageDrawable(null);
        marqueeView.stop();
        marqueeView.setText("");
    }

}
