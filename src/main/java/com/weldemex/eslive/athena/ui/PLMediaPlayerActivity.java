/*
 * Plays a live stream with PLMediaPlayer on a SurfaceView, next to a wide scrollable blackboard
 * bitmap and a courseware image with a drawing overlay. Two LiveContainers trade places between
 * the main frame and a floating sub view. A MediaController drives each trade, along with
 * orientation changes and the camera curtain. Surface callbacks attach or detach the player, and
 * play, setStatus and setLiveStreamStatus build, pause or release it while updating the loading
 * text. CURRENT_MODE and CAMERA_STATE are static and are read by almost every layout method, so
 * their current value decides which sizes apply. initBlackboard must run before the blackboard
 * drawing methods, and the list form of drawOnCourseware must run before the single-path form or
 * clearCourseware can draw.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.weldemex.eslive.GlideApp;
import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.entity.BrushPath;
import com.weldemex.eslive.athena.graphics.PaintAction;
import com.weldemex.eslive.athena.graphics.PaintFactory;
import com.weldemex.eslive.athena.util.Config;
import com.weldemex.eslive.athena.util.Constants;
import com.weldemex.eslive.athena.util.Utils;
import com.weldemex.eslive.athena.widget.LiveContainer;
import com.weldemex.eslive.athena.widget.MediaController;
import com.gyf.barlibrary.ImmersionBar;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.trello.navi.component.support.NaviAppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Its protected methods are the entry points for the stream address, live status, blackboard and
 * courseware drawing, and timestamp sync.
 */
public class PLMediaPlayerActivity extends NaviAppCompatActivity {
    private static final String TAG = "PLVideoViewActivity";

    private RelativeLayout mRoot;
    protected LiveContainer mMainViewContainer;
    private Toolbar mToolBar;
    private FrameLayout mControllerContainer;
    private FrameLayout mMainViewFrame;
    private LiveContainer mSubViewContainer;
    private ViewGroup mBottomLayout;
    private SurfaceView mSurfaceView;
    protected ImageView mBlackboardView;
    protected ImageView mResourcePlayer;
    private TextView mLoadTitleView;
    protected ProgressBar mChatLoadProgressBar;

    //视频直播关闭提示界面
    protected View mVideoLiveOffCover;
    protected TextView mVideoLiveOffCoverIcon;
    /**
     * Held for the whole container swap in onSwitch, so two swap requests cannot interleave their
     * remove and re-add steps.
     */
    private final Object mSwitchLock = new Object();
    /**
     * Last position given to slideBlackboard; it is applied again after an orientation change or a
     * swap so the visible part of the board stays the same.
     */
    private float mBlackboardPosition = 0f;
    protected String mCurrentImageUrl = "";
    private int mVideoHeight;
    private boolean isLiveStatusOn = true;
    private boolean isAudioStatusOn = true;
    private boolean isComplete = false;
    //直播标题
    private TextView mLiveTitleView;
    //播放控制组件
    private MediaController mMediaController;
    private Toast mToast = null;
    private String mVideoPath = null;
    private boolean mIsActivityPaused = true;
    private AVOptions mAVOptions;
    private boolean mIsStopped;

    private PLMediaPlayer mMediaPlayer;
    private int mLiveStatus;
    private long mTimeoutStartTime;
    /**
     * Milliseconds; passed to the player as its "timeout" option and also used by tryConnect as
     * the retry window.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private boolean isTimeout;
    protected int mCurrentCoursewarePage;

    private Bitmap mBlackboardBitmap;
    private Canvas mBlackboardCanvas;
    private int mBlackboardWidth;
    private int mBlackboardHeight;

    private Bitmap mCoursewareBitmap;
    private Canvas mCoursewareCanvas;
    /**
     * Minimum share of the courseware image height that must be visible; used when the courseware
     * is laid out again after a swap or configuration change.
     */
    protected float mPortion;
    /**
     * Share of the image height at which the current page ends; slideCourseware scrolls so that
     * this point is visible.
     */
    protected float mPageBottomPos;

    /**
     * Share of the courseware image height that fits in its parent, rounded to three decimals;
     * written by requestLayoutResourcePlayer and read by slideCourseware.
     */
    private float mResourcePlayerVisiblePortion;


    private int mSubViewWidth, mSubViewHeight;
    private int mSubViewBlackboardWidth;

    private static final int VIDEO_IN_MAIN_MODE = 0;
    private static final int DOC_IN_MAIN_MODE = 1;
    /**
     * Static, so it is shared by every instance of this activity and survives a recreated activity
     * until the constructor resets it.
     */
    private static int CURRENT_MODE;

    private static final float SCREEN_RATIO = 0.75f;

    /**
     * Milliseconds by which the player's RTMP timestamp may run ahead of the given timestamp
     * before syncLive restarts it.
     */
    private static final long SYNC_PLAYER_TIME = 3000;
    private static final int CAMERA_CLOSE = 0;
    private static final int CAMERA_OPEN = 1;
    /**
     * Static like CURRENT_MODE; it toggles between CAMERA_OPEN and CAMERA_CLOSE in the curtain
     * listener.
     */
    private static int CAMERA_STATE;
    /**
     * Portrait main-frame height divided by screen width; slideBlackboard uses it to shrink the
     * blackboard's slide range in portrait.
     */
    private float mOrientBlackboardRatio;

    /**
     * The ids setLoadingText may show directly; any other non-zero id passed there is ignored.
     */
    private List<Integer> mLoadingTextResIds = new ArrayList<Integer>() {{
        add(R.string.live_no_start);
        add(R.string.live_buffering);
        add(R.string.live_no_pause);
        add(R.string.live_load_elevate);
        add(R.string.live_load_leave);
        add(R.string.live_load_error);
        add(R.string.live_end);
        add(R.string.audio_live);
        add(R.string.stream_off);
    }};
    private int mScreenWidth, mScreenHeight;

    /**
     * Because both fields are static, this reset also applies to any other instance that is still
     * alive.
     */
    public PLMediaPlayerActivity() {
        // every new activity starts with the document in the main view and the camera open
        CURRENT_MODE = DOC_IN_MAIN_MODE;
        CAMERA_STATE = CAMERA_OPEN;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).keyboardEnable(true).init();
        setContentView(R.layout.athena_live_layout);
        // The views must exist before setMediaController installs listeners that use them, and the
        // screen sizes must be set before any blackboard or layout math.
        initView();
        initParams();
        // mAVOptions has to be set before the surface is created, since surfaceCreated calls
        // prepare, which builds the player with these options.
        mAVOptions = getOptions(getIntent());
        setMediaController();


        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested with no listener, so focus loss is not handled here; finish gives
        // focus up again.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing this flag lets showToastTips show toasts again.
        mIsActivityPaused = false;
        // A player that already exists, paused by onPause, is started again on return. A new one is
        // built only by surfaceCreated or play.
        if (mMediaPlayer != null) {
            setPlayOnBuffering();
            // The player is started directly, without a new prepare, because onPause only paused
            // it.
            mMediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set before pausing, so toasts raised by player callbacks while the activity is in the
        // background are dropped.
        mIsActivityPaused = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImmersionBar.with(this).destroy();
        // Only the blackboard bitmap is recycled here; the player is released in finish and the
        // courseware bitmap is left to the garbage collector.
        if (mBlackboardBitmap != null) {
            mBlackboardBitmap.recycle();
            mBlackboardBitmap = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every path that calls finish, including the error listener, stops and frees the player
        // this way.
        release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
    }

    protected void initView() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
        mMainViewFrame = (FrameLayout) findViewById(R.id.fl_live_container);
        mSubViewContainer = (LiveContainer) findViewById(R.id.container_sub_view);
        mMainViewContainer = (LiveContainer) findViewById(R.id.container_main_view);
        mBottomLayout = (ViewGroup) findViewById(R.id.chat_content);
        mLiveTitleView = (TextView) findViewById(R.id.tv_live_title);

        mChatLoadProgressBar = (ProgressBar) findViewById(R.id.pb_chat_load);
        mLoadTitleView = (TextView) findViewById(R.id.tv_live_loading);
        mSurfaceView = (SurfaceView) findViewById(R.id.SurfaceView);
        // Ties the player's display to the surface lifecycle: prepare on creation and detach on
        // destruction.
        mSurfaceView.getHolder().addCallback(mCallback);
        mResourcePlayer = (ImageView) findViewById(R.id.resource_player);
        mBlackboardView = (ImageView) findViewById(R.id.bv_blackboard);
        mRoot = (RelativeLayout) findViewById(R.id.rl_live_root);
        mControllerContainer = (FrameLayout) findViewById(R.id.vg_live_controller);

        mVideoLiveOffCover = findViewById(R.id.ll_video_live_off_cover);
        mVideoLiveOffCoverIcon = (TextView) findViewById(R.id.es_iv_video_live);
        mMainViewFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaController.isShowing()) {
                    mMediaController.hide();
                } else {
                    // Shows the controller for 3000 ms.
                    mMediaController.show(3000);
                }
            }
        });

    }

    private void initParams() {
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        // The blackboard is five screen widths wide and one screen width tall; for a
        // 1080-pixel-wide screen that is 5400 by 1080.
        mBlackboardWidth = getResources().getDisplayMetrics().widthPixels * 5;
        mBlackboardHeight = getResources().getDisplayMetrics().widthPixels;
        // Drawing coordinates are in thousandths, so 1000 * RATIO_WIDTH equals the bitmap width:
        // 5400 / 1000 = 5.4, and 5.4 * 1000 = 5400.
        Constants.RATIO_WIDTH = ((float) mBlackboardWidth) / 1000f;
        Constants.RATIO_HEIGHT = ((float) mBlackboardHeight) / 1000f;

        // For example, a 608-pixel video height on a 1080-pixel screen gives about 0.563.
        mOrientBlackboardRatio = (float) getResources().getDimensionPixelSize(R.dimen.live_video_height) / mScreenWidth;
        mSubViewWidth = getResources().getDimensionPixelOffset(R.dimen.sub_view_width);
        mSubViewHeight = getResources().getDimensionPixelOffset(R.dimen.sub_view_height);
        // Blackboard width scaled to the sub view's height, e.g. 5400 / (1080 / 180) = 900 for a
        // 180-pixel sub view.
        mSubViewBlackboardWidth = (int) (mBlackboardWidth / ((float) mBlackboardHeight / mSubViewHeight));

    }

    protected void setLiveTitle(String title) {
        mLiveTitleView.setText(title);
    }

    protected void setMediaController() {
        mMediaController = new MediaController(getBaseContext(), false, false);
        mMediaController.setOnShownListener(new MediaController.OnShownListener() {
            @Override
            public void onShown() {
                // While the controller is shown in landscape, the fullscreen flag is cleared so
                // the system bars come back; onHidden adds it again.
                getSupportActionBar().show();
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });

        mMediaController.setOnHiddenListener(new MediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                getSupportActionBar().hide();
                int currentOrientation = getResources().getConfiguration().orientation;
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
        mMediaController.setOnScreenChangeListener(new MediaController.OnScreenChangeListener() {
            @Override
            public void onChange(int desiredOrientation) {
                int currentOrientation = getResources().getConfiguration().orientation;
                // A request for the current orientation does nothing.
                if (desiredOrientation == currentOrientation) {
                    return;
                }
                if (Configuration.ORIENTATION_PORTRAIT == desiredOrientation) {
                    changeScreenToPortrait();
                    optimizeVideoRatio(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    changeScreenToLandscape();
                    optimizeVideoRatio(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                // The bitmap is set again so the ImageView picks it up after the layout change.
                mBlackboardView.setImageBitmap(mBlackboardBitmap);
            }
        });

        // Completes the swap that onSwitch starts: removing the floating container from mRoot
        // fires this callback, which reparents both containers.
        mRoot.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                // The floating sub container was removed, so it fills the main frame, and the main
                // container becomes the floating view at sub-view size in the saved position.
                if (child.getId() == R.id.container_sub_view) {
                    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    layoutParam.setMargins(0, 0, 0, 0);
                    layoutParam.gravity = Gravity.CENTER;
                    mSubViewContainer.setLayoutParams(layoutParam);
                    mSubViewContainer.animate().x(0);
                    mSubViewContainer.animate().y(0);
                    mMainViewFrame.addView(mSubViewContainer);
                    // This removal is from mMainViewFrame, not mRoot, so it does not trigger this
                    // listener again; only the removal from mRoot does.
                    mMainViewFrame.removeView(mMainViewContainer);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.sub_view_width), getResources().getDimensionPixelSize(R.dimen.sub_view_height));
                    mMainViewContainer.setLayoutParams(params);
                    mRoot.addView(mMainViewContainer);
                    mMainViewContainer.animate().x(mSurfacePosition[0]);
                    mMainViewContainer.animate().y(mSurfacePosition[1]);
                } else if (child.getId() == R.id.container_main_view) {
                    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    layoutParam.setMargins(0, 0, 0, 0);
                    layoutParam.gravity = Gravity.CENTER;
                    mMainViewContainer.setLayoutParams(layoutParam);
                    mMainViewContainer.animate().x(0);
                    mMainViewContainer.animate().y(0);
                    mMainViewFrame.addView(mMainViewContainer);
                    mMainViewFrame.removeView(mSubViewContainer);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.sub_view_width), getResources().getDimensionPixelSize(R.dimen.sub_view_height));
                    mSubViewContainer.setLayoutParams(params);
                    mRoot.addView(mSubViewContainer);
                    mSubViewContainer.animate().x(mSurfacePosition[0]);
                    mSubViewContainer.animate().y(mSurfacePosition[1]);
                }
                // The parent sizes depend on CURRENT_MODE, which onSwitch has already flipped, so
                // the courseware is sized for its new container.
                requestLayoutResourcePlayer(mResourcePlayer, mResourcePlayer.getDrawable(), getResourcePlayerParentWidth(), getResourcePlayerParentHeight(), mPortion);
            }
        });

        mMediaController.setOnScreenSwitchListener(new MediaController.OnScreenSwitchListener() {
            @Override
            public void onSwitch() {
                synchronized (mSwitchLock) {
                    // The floating container's position is saved and the mode is flipped before
                    // removeView, because the hierarchy callback runs during that call and reads
                    // both.
                    if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
                        mSurfacePosition[0] = mSubViewContainer.getX();
                        mSurfacePosition[1] = mSubViewContainer.getY();
                        CURRENT_MODE = VIDEO_IN_MAIN_MODE;
                        mRoot.removeView(mSubViewContainer);
                    } else if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
                        mSurfacePosition[0] = mMainViewContainer.getX();
                        mSurfacePosition[1] = mMainViewContainer.getY();
                        CURRENT_MODE = DOC_IN_MAIN_MODE;
                        mRoot.removeView(mMainViewContainer);
                    }


                    // Margins and blackboard offset are applied again for the new mode.
                    optimizeVideoRatio(getRequestedOrientation());
                    slideBlackboard(mBlackboardPosition);

                    // Bring the toolbar and controller back to the front, since the container that
                    // was just added to mRoot would otherwise cover them.
                    mToolBar.bringToFront();
                    mControllerContainer.bringToFront();
                    requestLoadingLayout();
                }
            }
        });

        mMediaController.setOnVideoCurtainListener(new MediaController.OnVideoCurtainListener() {
            @Override
            public void onSwitch() {
                // Closing the curtain always leaves the document in the main view with the video
                // container hidden; switching stays disabled until the curtain is opened again.
                if (CAMERA_STATE == CAMERA_OPEN) {
                    if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
                        mSubViewContainer.setVisibility(View.INVISIBLE);
                    } else if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
                        // In video-main mode the swap is performed first through the controller,
                        // so the video moves into the floating sub container before that container
                        // is hidden.
                        mMediaController.screenSwitchPerformClick();
                        mSubViewContainer.setVisibility(View.INVISIBLE);
                    }

                    CAMERA_STATE = CAMERA_CLOSE;
                    mMediaController.screenSwitchSetEnabled(false);
                } else if (CAMERA_STATE == CAMERA_CLOSE) {
                    mSubViewContainer.setVisibility(View.VISIBLE);
                    CAMERA_STATE = CAMERA_OPEN;
                    mMediaController.screenSwitchSetEnabled(true);
                }
            }
        });
        mMediaController.setAnchorView(mControllerContainer);
        mMediaController.show();
    }

    /**
     * x and y of the floating container, captured in onSwitch; the container that becomes the
     * floating view is animated to this point.
     */
    float[] mSurfacePosition = new float[2];

    //switch between portrait and landscape
    private void changeScreenToPortrait() {
        // Portrait shows the bottom chat area and gives the main frame the fixed
        // live_video_height.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mBottomLayout.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = mMainViewFrame.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.live_video_height);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mMainViewFrame.setLayoutParams(params);
        // Snaps the floating view to an edge that fits the new orientation.
        optimizeSuspendViewPosition(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        slideBlackboard(mBlackboardPosition);
    }

    private void changeScreenToLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mBottomLayout.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = mMainViewFrame.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mMainViewFrame.setLayoutParams(params);
        optimizeSuspendViewPosition(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        slideBlackboard(mBlackboardPosition);
    }

    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            prepare();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the display is detached; the player keeps running, and the next surfaceCreated
            // reattaches it through prepare's non-null branch.
            releaseWithoutStop();
        }
    };

    private void requestLoadingLayout() {

        // Text sizes and top margin follow the size of the area that holds the video: the small
        // floating view in document mode, or the main frame in portrait or landscape.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLoadTitleView.getLayoutParams();
        if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
            mVideoLiveOffCoverIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_stream_off_cover_sub_size));
            mLoadTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_xxs));
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.live_stream_off_cover_sub_margin_top), 0, 0);
        } else if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                mVideoLiveOffCoverIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_stream_off_cover_portion_size));
                mLoadTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_s));
                layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.live_stream_off_cover_portion_margin_top), 0, 0);
            } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                mVideoLiveOffCoverIcon.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.live_stream_off_cover_landscape_size));
                mLoadTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_m));
                layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.live_stream_off_cover_landscape_margin_top), 0, 0);
            }
        }
        mLoadTitleView.requestLayout();
    }

    // optimize video view ratio
    private void optimizeVideoRatio(int orientation) {
        // Only landscape with the video in the main view pillarboxes the surface to 4:3; every
        // other case removes the margins.
        if ((orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && (CURRENT_MODE == VIDEO_IN_MAIN_MODE)) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
            // mScreenWidth and mScreenHeight are read once in initParams; in portrait they give
            // the landscape sizes swapped. For example, 1080 by 1920 gives (1920 - 1080 * 4 / 3) /
            // 2 = 240 pixels on each side.
            int paddingLeft = (mScreenHeight - mScreenWidth * 4 / 3) / 2;
            layoutParams.setMargins(paddingLeft, 0, paddingLeft, 0);
            mSurfaceView.setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            mSurfaceView.setLayoutParams(layoutParams);
        }
    }

    // optimize suspend view position
    private void optimizeSuspendViewPosition(int orientation) {

        View suspendView;
        // The floating view is whichever container is not in the main frame.
        if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
            suspendView = mMainViewContainer;
        } else {
            suspendView = mSubViewContainer;
        }
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            // In portrait the view goes to the nearer side: x = 700 with a 320-pixel width on a
            // 1080-pixel screen moves by 60 to 760, flush right.
            if (suspendView.getX() > mScreenWidth / 2) {
                suspendView.animate().xBy((mScreenWidth - suspendView.getWidth() - suspendView.getX()));
            } else {
                suspendView.animate().x(0);
            }
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // In landscape mScreenWidth is the visible height, so a view whose bottom is past it
            // is moved up: y = 950 with height 180 moves by -50 to 900.
            if ((suspendView.getY() + suspendView.getHeight()) > mScreenWidth) {
                suspendView.animate().yBy(0 - (suspendView.getY() - (mScreenWidth - suspendView.getHeight())));
            }
            // mScreenHeight is the landscape width, so the right-hand snap places the view's right
            // edge at the screen edge.
            if (suspendView.getX() >= mScreenWidth / 2) {
                suspendView.animate().x(mScreenHeight - suspendView.getWidth());
            } else {
                suspendView.animate().x(0);
            }
        }
    }

    /**
     * switch video player mode
     *
     * @param mainView
     */
    protected void setMainViewMode(int mainView) {
        // Any value other than the two mode constants leaves both views as they are.
        if (mainView == DOC_IN_MAIN_MODE) {
            mResourcePlayer.setVisibility(View.VISIBLE);
            mBlackboardView.setVisibility(View.INVISIBLE);
        } else if (mainView == VIDEO_IN_MAIN_MODE) {
            mResourcePlayer.setVisibility(View.INVISIBLE);
            mBlackboardView.setVisibility(View.VISIBLE);
        }
    }

    protected void initBlackboard() {

        // After the first call, later calls keep the existing bitmap and whatever has been drawn
        // on it.
        if (mBlackboardBitmap == null) {
            // This is created only once. The drawOnBlackboard methods need it first, since they
            // draw on mBlackboardCanvas.
            mBlackboardBitmap = Bitmap.createBitmap(mBlackboardWidth, mBlackboardHeight, Bitmap.Config.ARGB_8888);
            mBlackboardCanvas = new Canvas(mBlackboardBitmap);
        }
    }

    protected void drawOnBlackboard(BrushPath points) {
        // Path thickness is a fraction of the blackboard height, e.g. 0.005 * 1080 = 5.4 pixels.
        float thickness = mBlackboardHeight * points.getThick();
        PaintAction action = PaintFactory.createPaint(Utils.color(points.getColor()), thickness, mBlackboardCanvas, points);
        // When createPaint returns null, the path is skipped and the view is not refreshed.
        if (action != null) {
            // The ratio passed equals the bitmap size in pixels, which scales the path's
            // coordinates to the board.
            action.setRatio(1000 * Constants.RATIO_WIDTH, 1000 * Constants.RATIO_HEIGHT).draw();
            mBlackboardView.setImageBitmap(mBlackboardBitmap);
        }
    }

    /**
     * Draws every path first and refreshes the view once at the end.
     */
    protected void drawOnBlackboard(List<BrushPath> allPoints) {
        for (BrushPath points : allPoints) {
            float thickness = mBlackboardHeight * points.getThick();
            PaintAction action = PaintFactory.createPaint(Utils.color(points.getColor()), thickness, mBlackboardCanvas, points);
            if (action != null) {
                action.setRatio(1000 * Constants.RATIO_WIDTH, 1000 * Constants.RATIO_HEIGHT).draw();
            }
        }
        mBlackboardView.setImageBitmap(mBlackboardBitmap);
    }

    protected void clearBlackboard() {
        // Does nothing until initBlackboard has run; it fills the whole board with
        // blackboard_color instead of making it transparent.
        if (mBlackboardCanvas != null && mBlackboardBitmap != null) {
            mBlackboardCanvas.drawColor(getResources().getColor(R.color.blackboard_color));
            mBlackboardView.setImageBitmap(mBlackboardBitmap);
        }
    }

    protected void slideBlackboard(float position) {
        // position runs from 0 (left edge of the board shown) to 1 (right edge aligned with the
        // view's right side).
        mBlackboardPosition = position;

        if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
            // In portrait with 1080-pixel width, limitWidth = 5400 * 0.563 ≈ 3040, so position 0.5
            // gives x = 0.5 * (1080 - 3040) = -980.
            int limitX = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? mScreenWidth : mScreenHeight;
            float limitWidth = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? mBlackboardWidth * mOrientBlackboardRatio : mBlackboardWidth;
            mBlackboardView.animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .x(position * (-limitWidth + limitX)).start();
        } else if (CURRENT_MODE == VIDEO_IN_MAIN_MODE) {
            // In video-main mode the board is in the floating view: with a 900-pixel board in a
            // 320-pixel view, position 1 gives x = -580.
            mBlackboardView.animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(250)
                    .x(position * (-mSubViewBlackboardWidth + mSubViewWidth)).start();
        }
    }

    /**
     * the height of this param will be changed because the width is known
     */
    protected void requestLayoutResourcePlayer(ImageView player, Drawable resource, int measuredWidth, int measuredHeight, float portion) {
        // Fitting to the parent width: a 1000 by 2000 image in 1080 pixels gives ratio 2.0 and
        // adaptedHeight 2160.
        int width = resource.getIntrinsicWidth();
        int height = resource.getIntrinsicHeight();
        double ratio = (double) height / width;
        int adaptedHeight = (int) Math.ceil(measuredWidth * ratio);

        // With a 608-pixel parent that is 608 / 2160 ≈ 0.281 of the image visible.
        mResourcePlayerVisiblePortion = (float) Math.round(((float) getResourcePlayerParentHeight() / adaptedHeight) * 1000) / 1000;

        // If fitting to width already shows at least the required portion, the image fills the
        // width at its full adapted height.
        if (mResourcePlayerVisiblePortion >= portion) {
            player.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            player.getLayoutParams().height = adaptedHeight;
            player.requestLayout();
        } else {
            // Otherwise the image is shrunk so that exactly portion is visible: with portion 0.5,
            // height = ceil(608 / 0.5) = 1216 and width = ceil(1216 / 2.0) = 608.
            int containerAdaptedHeight = (int) (Math.ceil((double) measuredHeight / portion));
            int containerAdaptedWidth = (int) (Math.ceil(containerAdaptedHeight / ratio));
            player.getLayoutParams().width = containerAdaptedWidth;
            player.getLayoutParams().height = containerAdaptedHeight;
            player.requestLayout();
            mResourcePlayerVisiblePortion = portion;//current preview portion
        }
        // Uses the stored page bottom, so a relayout keeps the current page in view.
        slideCourseware(mResourcePlayer, mPageBottomPos);
    }

    protected void slideCourseware(ImageView player, float currentPageBottomPos) {
        // If the page bottom is within the visible share, the image is aligned to the top;
        // otherwise it is moved up by the hidden share. For example, bottom 0.6 with 0.281 visible
        // on a 2160-pixel image gives y = -(2160 * 0.319) ≈ -689.
        if (mResourcePlayerVisiblePortion >= currentPageBottomPos) {
            player.animate().setInterpolator(new DecelerateInterpolator()).y(0).start();
        } else {
            float gap = currentPageBottomPos - mResourcePlayerVisiblePortion;
            int height = player.getLayoutParams().height;
            player.animate().setInterpolator(new DecelerateInterpolator()).y(-(height * gap));
        }
    }

    protected void loadCourseware(final ImageView player, String imageUrl, final float maxPortion, final float pageBottom, final List<BrushPath> pathCache) {
        // The image loads asynchronously; the layout and redraw run only when Glide delivers it.
        GlideApp.with(this)
                .asDrawable()
                .load(imageUrl)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        requestLayoutResourcePlayer(mResourcePlayer, resource, getResourcePlayerParentWidth(), getResourcePlayerParentHeight(), maxPortion);
                        // The page goes into the background, so that the ImageView's foreground
                        // image can hold the drawing overlay.
                        player.setBackground(resource);
                        slideCourseware(mResourcePlayer, pageBottom);
                        // The overlay is rebuilt at the new page's size and every cached path is
                        // drawn again.
                        drawOnCourseware(pathCache);
                    }
                });
        // Set when the load starts, so it holds the requested URL even while the image is still
        // loading.
        mCurrentImageUrl = imageUrl;
    }

    protected void drawOnCourseware(BrushPath points) {
        // Thickness is relative to the measured view height, while coordinates are scaled to the
        // overlay bitmap size.
        float thickness = mResourcePlayer.getMeasuredHeight() * points.getThick();
        PaintAction action = PaintFactory.createPaint(Utils.color(points.getColor()), thickness, mCoursewareCanvas, points);
        // Before a page has been loaded there is no overlay to draw on.
        if (action != null && mCoursewareBitmap != null) {
            action.setRatio(mCoursewareBitmap.getWidth(), mCoursewareBitmap.getHeight()).draw();
            mResourcePlayer.setImageBitmap(mCoursewareBitmap);
        }
    }

    protected void drawOnCourseware(List<BrushPath> allPoints) {
        // A new overlay is allocated on every call at the background's intrinsic size, replacing
        // the previous one. The single-path overload and clearCourseware draw nothing until this
        // method has run.
        mCoursewareBitmap = Bitmap.createBitmap(mResourcePlayer.getBackground().getIntrinsicWidth(), mResourcePlayer.getBackground().getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        mCoursewareCanvas = new Canvas(mCoursewareBitmap);
        for (BrushPath points : allPoints) {
            // Each path gets its thickness and color from its own fields, as in the single-path
            // overload.
            float thickness = mResourcePlayer.getMeasuredHeight() * points.getThick();
            PaintAction action = PaintFactory.createPaint(Utils.color(points.getColor()), thickness, mCoursewareCanvas, points);
            if (action != null) {
                action.setRatio(mCoursewareBitmap.getWidth(), mCoursewareBitmap.getHeight()).draw();
            }
        }
        mResourcePlayer.setImageBitmap(mCoursewareBitmap);
    }

    protected void clearCourseware() {
        if (mCoursewareCanvas != null) {
            // CLEAR mode erases to full transparency, so the courseware background shows through
            // again.
            mCoursewareCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mResourcePlayer.setImageBitmap(mCoursewareBitmap);
        }
    }

    protected int getResourcePlayerParentWidth() {
        if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
            // widthPixels follows the current orientation, so in landscape this is the long side.
            return getResources().getDisplayMetrics().widthPixels;
        } else {
            return getResources().getDimensionPixelSize(R.dimen.sub_view_width);
        }
    }

    protected int getResourcePlayerParentHeight() {
        if (CURRENT_MODE == DOC_IN_MAIN_MODE) {
            // In document mode the parent is the main frame: a fixed height in portrait, or the
            // full screen height in landscape.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                return getResources().getDimensionPixelSize(R.dimen.live_video_height);
            } else {
                return getResources().getDisplayMetrics().heightPixels;
            }
        } else {
            return getResources().getDimensionPixelSize(R.dimen.sub_view_height);
        }
    }

    protected void setLiveStreamStatus(boolean isLiveOn, boolean isAudioOn, boolean isComplete) {
        // Each call logs the three flags it receives.
        Log.d("flag--", "setLiveStreamStatus: isLiveOn" + isLiveOn);
        Log.d("flag--", "setLiveStreamStatus: isAudioOn" + isAudioOn);
        Log.d("flag--", "setLiveStreamStatus: isComplete" + isComplete);
        Log.d("flag--", "setLiveStreamStatus: ------------------------------------------------");
        // Nothing changes when both the video and the audio flags match the stored state.
        if (this.isLiveStatusOn == isLiveOn && this.isAudioStatusOn == isAudioOn) {
            return;
        }
        // The flags are updated before the branches, so setLoadingText(0) inside them reads the new
        // state.
        boolean wasAudioOn = this.isAudioStatusOn;
        // Captured before the update so that, once both flags have changed, the code can tell a
        // return from a full stream-off.
        boolean wasStreamOff = !this.isLiveStatusOn && !this.isAudioStatusOn;
        this.isLiveStatusOn = isLiveOn;
        this.isAudioStatusOn = isAudioOn;
        if (!isLiveOn && !isAudioOn) {
            mVideoLiveOffCover.setVisibility(View.VISIBLE);
            mVideoLiveOffCoverIcon.setText(R.string.icon_stream_off);
            setLoadingText(R.string.stream_off);
            // With both video and audio off the player is released; a later call that turns either
            // back on rebuilds it below.
            release();
        } else if (!isLiveOn) {
            mVideoLiveOffCover.setVisibility(View.VISIBLE);
            mVideoLiveOffCoverIcon.setText(R.string.icon_audio_live);
            setLoadingText(R.string.audio_live);
        } else {
            // With video on, a change in the audio flag alone is announced with a mic-on or
            // mic-off toast.
            if (wasAudioOn != isAudioOn) {
                mVideoLiveOffCover.setVisibility(View.GONE);
                showToastTips(isAudioOn ? getResources().getString(R.string.audio_mic_on) : getResources().getString(R.string.audio_mic_off));
                setLoadingText(0);
            } else {
                mVideoLiveOffCover.setVisibility(View.GONE);
                setLoadingText(0);
            }
        }
        if (wasStreamOff && mLiveStatus == 1) {
            // The player released when both went off is built again for the playing class.
            prepare();
        }

    }


    protected void play(String uri) {
        // An empty or null uri only shows a toast; the current player and status are kept.
        if (TextUtils.isEmpty(uri)) {
            showToastTips(getResources().getString(R.string.live_uri_error));
            return;
        }

        // Status 1 clears the black surface background and shows the buffering text.
        setStatus(1);
        mVideoPath = uri;
        // The old player must be released first, because prepare would otherwise just reattach it
        // instead of opening the new path.
        release();
        prepare();

    }

    public void releaseWithoutStop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(null);
        }
    }

    /**
     * Synchronized on the activity; after stopping and releasing, the field is nulled so the next
     * prepare builds a fresh player.
     */
    public synchronized void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private PLMediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = new PLMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(PLMediaPlayer mp, int width, int height) {
            Log.i(TAG, "onVideoSizeChanged, width = " + width + ",height = " + height);
        }
    };

    private PLMediaPlayer.OnPreparedListener mOnPreparedListener = new PLMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(PLMediaPlayer mp, int preparedTime) {
            // Playback starts as soon as async preparation ends; clearing mIsStopped makes start
            // resume the player directly.
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
            mIsStopped = false;
        }
    };

    private void prepare() {
        // Without a stream path nothing is built; the surface callback can fire before play has
        // set one.
        if (TextUtils.isEmpty(mVideoPath)) {
            return;
        }
        // An existing player is only attached to the current surface, for example after
        // surfaceDestroyed detached it.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            return;
        }
        try {
            mMediaPlayer = new PLMediaPlayer(this, mAVOptions);
            mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
            mMediaPlayer.setOnErrorListener(mOnErrorListener);
            mMediaPlayer.setOnInfoListener(mOnInfoListener);
            mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
            // Holds a partial wake lock during playback, in addition to the keep-screen-on flag
            // set in onCreate.
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setVolume(1.0f, 1.0f);
            mMediaPlayer.setDataSource(mVideoPath);
            mMediaPlayer.setDisplay(mSurfaceView.getHolder());
            // Returns at once; onPrepared starts playback, and errors arrive through
            // mOnErrorListener.
            mMediaPlayer.prepareAsync();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            // Reset before release, and the field is nulled, so start must rebuild the player
            // through prepare.
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
        mIsStopped = true;
        mMediaPlayer = null;
    }

    private void start() {
        // mIsStopped is set only by stop and cleared by onPrepared.
        if (mIsStopped) {
            prepare();
        } else {
            mMediaPlayer.start();
        }
    }

    protected void syncLive(long timestamp) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying() && mMediaPlayer.getRtmpVideoTimestamp() > 0 && timestamp > 0) {
            // The player is restarted when its RTMP video timestamp is ahead of the given
            // timestamp by more than SYNC_PLAYER_TIME. For example, 125000 - 121000 = 4000 > 3000.
            // Both values must be positive.
            // A stopped player is prepared again, and onPrepared starts it.
            if ((mMediaPlayer.getRtmpVideoTimestamp() - timestamp) > SYNC_PLAYER_TIME) {
                mMediaPlayer.stop();
                mMediaPlayer.prepareAsync();
            }
        }
    }

    private PLMediaPlayer.OnInfoListener mOnInfoListener = new PLMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(PLMediaPlayer mp, int what, int extra) {
            switch (what) {
                // video / audio rendering started
                case 3:
                case 10002:
                    setLoadingText(0);
                    mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
                    break;
                // buffering started
                case 701:
                    setLoadingText(R.string.live_buffering);
                    break;
                // buffering finished
                case 702:
                    setLoadingText(0);
                    break;
                default:
                    break;
            }
            // Returns true for every code, including the ignored ones.
            return true;
        }
    };

    private PLMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new PLMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(PLMediaPlayer mp, int percent) {
            Log.d(TAG, "onBufferingUpdate: " + percent + "%");
        }
    };

    private PLMediaPlayer.OnCompletionListener mOnCompletionListener = new PLMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(PLMediaPlayer mp) {
            showToastTips("直播完成");
        }
    };

    private PLMediaPlayer.OnErrorListener mOnErrorListener = new PLMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(PLMediaPlayer mp, int errorCode) {
            // Codes -4 and -2 stop the player and turn the loading text into a retry button; -3
            // goes through tryConnect's timeout window; any other code ends the activity.
            switch (errorCode) {
                case -4:
                case -2:
                    setPlayError();
                    stop();
                    mLoadTitleView.setOnClickListener(mVideoErrorClickListener);
                    // Returns false for these codes, unlike the default branch.
                    return false;
                case -3:
                    tryConnect();
                    return false;
                default:
                    showToastTips("unknown error !");
                    finish();
                    return true;
            }
        }
    };

    /**
     * set live status(0~5)
     */
    protected void setStatus(int status) {
        mLiveStatus = status;
        switch (mLiveStatus) {
            case 0:
                setPlayNotStart();
                break;
            case 1:
                mSurfaceView.setBackgroundColor(Color.TRANSPARENT);
                setPlayOnBuffering();
                break;
            case 2:
                // Status 2 pauses a playing player but keeps it, so onResume or start can continue
                // it.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                setPlayPause();
                break;
            case 3:
                setPlayEnd();
                break;
            case 4:
                setPlayLeave();
                // Statuses 3, 4 and 5 release the player, and play or setLiveStreamStatus must
                // build it again.
                release();
                break;
            case 5:
                setPlayElevate();
                release();
                break;
            default:
                break;
        }
    }

    public int getLiveStatus() {
        return mLiveStatus;
    }

    private void setPlayNotStart() {
        setLoadingText(R.string.live_no_start);
        mLoadTitleView.setOnClickListener(null);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayOnBuffering() {
        setLoadingText(R.string.live_buffering);
        mLoadTitleView.setOnClickListener(null);
    }

    private void setPlayPause() {
        getSupportActionBar().show();
        setLoadingText(R.string.live_no_pause);
        mLoadTitleView.setOnClickListener(null);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayElevate() {
        setLoadingText(R.string.live_load_elevate);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayLeave() {
        setLoadingText(R.string.live_load_leave);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayError() {
        setLoadingText(R.string.live_load_error);
        mSurfaceView.setBackgroundColor(Color.BLACK);
    }

    private void setPlayEnd() {
        getSupportActionBar().show();
        setLoadingText(R.string.live_end);
        mLoadTitleView.setOnClickListener(null);
        mSurfaceView.setBackgroundColor(Color.BLACK);
        release();
    }

    protected void setLiveChatLoadShowStatus(int status) {
        // status is a View visibility value such as View.VISIBLE or View.GONE.
        mChatLoadProgressBar.setVisibility(status);
    }

    /**
     * Only ids in mLoadingTextResIds are shown directly. 0 chooses the text from the stored
     * live/audio flags. Any other id leaves the text unchanged.
     */
    private void setLoadingText(int resId) {
        if (mLoadingTextResIds.contains(resId)) {
            mLoadTitleView.setText(resId);
        }
        if (resId == 0) {
            // For 0: stream_off when both flags are off, audio_live when only audio is on, and
            // empty text whenever video is on.
            if ((isLiveStatusOn || isAudioStatusOn) && !isComplete) {
                if (!isLiveStatusOn) {
                    mLoadTitleView.setText(R.string.audio_live);
                } else {
                    if (!isAudioStatusOn) {
                        mLoadTitleView.setText("");
                    } else {
                        mLoadTitleView.setText("");
                    }
                }
            } else {
                mLoadTitleView.setText(R.string.stream_off);
            }
        }
    }

    private View.OnClickListener mVideoErrorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A retry happens only when the network is available; it resets the timeout window and
            // restarts through start, which rebuilds a stopped player.
            if (Utils.isNetworkAvailable(PLMediaPlayerActivity.this)) {
                mTimeoutStartTime = 0;
                isTimeout = false;
                setPlayOnBuffering();
                start();

            } else {
                showToastTips(getString(R.string.network_error));
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape, Back returns to portrait instead of leaving the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                optimizeVideoRatio(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                changeScreenToPortrait();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button behaves like Back: it first leaves landscape, otherwise it
        // goes back.
        if (item.getItemId() == android.R.id.home) {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                optimizeVideoRatio(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                changeScreenToPortrait();
                return true;
            }
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation, the controller, courseware layout and loading-text sizes are updated for
        // the new orientation.
        mMediaController.updateStatus(newConfig.orientation);
        requestLayoutResourcePlayer(mResourcePlayer, mResourcePlayer.getDrawable(), getResourcePlayerParentWidth(), getResourcePlayerParentHeight(), mPortion);
        requestLoadingLayout();
    }

    private AVOptions getOptions(Intent intent) {
        AVOptions options = new AVOptions();
        // Intent extra "liveStreaming" defaults to 1; only other values set a cache directory.
        int isLiveStreaming = intent.getIntExtra("liveStreaming", 1);
        options.setInteger("timeout", CONNECT_TIMEOUT);
        if (isLiveStreaming != 1) {
            options.setString("cache-dir", Config.DEFAULT_CACHE_DIR);
        }
        // The "mediaCodec" extra defaults to 1.
        options.setInteger("mediacodec", getIntent().getIntExtra("mediaCodec", 1));
        return options;
    }

    /**
     * The first call records a start time; later calls do nothing until more than CONNECT_TIMEOUT
     * has passed. With a first call at 0 and another at 12000, 12000 - 0 > 10000, so the error is
     * shown and the player stops.
     */
    private void tryConnect() {
        if (!isTimeout && mTimeoutStartTime != 0 && (System.currentTimeMillis() - mTimeoutStartTime) > CONNECT_TIMEOUT) {
            setPlayError();
            stop();
            // Once timed out, further calls do nothing until the retry listener clears isTimeout
            // and the start time.
            isTimeout = true;
            mLoadTitleView.setOnClickListener(mVideoErrorClickListener);
        } else if (mTimeoutStartTime == 0) {
            mTimeoutStartTime = System.currentTimeMillis();
        }
    }

    private void showToastTips(final String tips) {
        // Toasts are dropped while the activity is paused.
        if (mIsActivityPaused) {
            return;
        }
        // The toast is built on the UI thread, so this may be called from any thread, and the
        // previous toast is cancelled so only one shows at a time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(PLMediaPlayerActivity.this, tips, Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

}
