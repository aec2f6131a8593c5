/*
 * Runs a live class screen on top of PLMediaPlayerActivity. It reads a LiveTicket and title from
 * the launching intent and builds the presenter; on valid entry params it fetches members, starts
 * the IM client and registers broadcast receivers. receiverMessage then dispatches each room
 * message by its type string, updating playback, courseware, blackboard, chat-ban and member state
 * held in shared fields. The chat list fragment is only attached from the IM connect callback, so
 * handlers that use mMessageListFragment assume that callback has already run. Receivers are
 * registered after entry params exist and are unregistered in onPause.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.contract.IMMessageListContract;
import com.weldemex.eslive.athena.contract.LiveViewContract;
import com.weldemex.eslive.athena.entity.AthenaMessage;
import com.weldemex.eslive.athena.entity.BrushPath;
import com.weldemex.eslive.athena.entity.ChatMessageEntity;
import com.weldemex.eslive.athena.entity.Courseware;
import com.weldemex.eslive.athena.entity.CoursewarePath;
import com.weldemex.eslive.athena.entity.EntryParams;
import com.weldemex.eslive.athena.entity.LiveMembers;
import com.weldemex.eslive.athena.entity.LiveMessageBody;
import com.weldemex.eslive.athena.entity.LiveTicket;
import com.weldemex.eslive.athena.entity.LiveUserEntity;
import com.weldemex.eslive.athena.entity.MediaDocument;
import com.weldemex.eslive.athena.presenter.AthenaLivePlayerPresenter;
import com.weldemex.eslive.athena.receiver.AthenaIMBroadcastReceiver;
import com.weldemex.eslive.athena.receiver.NetworkChangeBroadcastReceiver;
import com.weldemex.eslive.athena.util.ESAlertDialog;
import com.weldemex.eslive.athena.util.GsonUtil;
import com.weldemex.eslive.athena.util.LiveImClient;
import com.weldemex.eslive.athena.util.LogUtils;
import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AthenaLivePlayerActivity extends PLMediaPlayerActivity
        implements LiveViewContract.View, NetworkChangeBroadcastReceiver.MobileConnectListener {

    /**
     * Page image URLs of the currently open courseware document; replaced by showCourseware and
     * indexed by page in the scroll handler, which bounds-checks against its size.
     */
    private List<String> mCloudResources = new ArrayList<>();
    /**
     * Chat list view; stays null until addChatRoomView runs from the IM connect callback.
     */
    private IMMessageListContract.View mMessageListFragment;
    private LiveTicket mLiveTicket;
    private String mCourseTitle;
    /**
     * Set only by the room-entry state message; playing a stream requires it together with
     * mServerStatus == 1.
     */
    private boolean isJoinInLiveRoom;
    private AthenaIMBroadcastReceiver mIMReceiver;
    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver;
    private IntentFilter mIntentFilter;
    private EntryParams mEntryParams;
    /**
     * Taken from the intent; when true the network-change receiver is never registered.
     */
    private boolean isMobileNetwork;
    /**
     * Every brush stroke received for the open document, across all pages; getCoursewarePath
     * filters it by page whenever a page is loaded.
     */
    private List<BrushPath> mCoursewarePaths = new ArrayList<>();

    /**
     * Room members from the presenter; getRole, isTeacherLeave and updateMembers read or edit
     * these objects in place and treat null as no members.
     */
    private List<LiveMembers.Member> mMembers;

    public static final String ACTION = "athena.ui.AthenaLivePlayerActivity";
    public static final String COVER = "cover";
    /**
     * Room-wide ban value: 1 leads to allBan, anything else to relieve; while it is 1 the
     * per-client ban state message is ignored.
     */
    private int mAllBan;
    private int mClientBan;
    /**
     * Set to 1 by the room-entry and per-client ban state messages, set to 0 when a teacher
     * leaves; a stream is only played while it is 1.
     */
    private int mServerStatus;
    public static final String LIVE_TICKET = "live_ticket";
    public static final String IS_MOBILE_NETWORK = "is_mobile_network";
    public static final String COURSE_TITLE = "course_title";
    private LiveViewContract.Presenter mLivePresenter;
    /**
     * URL last passed to play; isAvailableLiveUrl compares against it so the same stream is not
     * restarted.
     */
    private String mCurrentLiveUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLiveParams();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration waits for initModules to store valid entry params, so a room that failed to
        // initialise gets no IM or network broadcasts.
        if (mEntryParams != null) {
            registerIMReceiver();
            registerNetworkChangeBroadcastReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null checks are needed because both receivers are created lazily on first registration.
        if (mIMReceiver != null) {
            unregisterReceiver(mIMReceiver);
        }
        if (mNetworkChangeBroadcastReceiver != null) {
            unregisterReceiver(mNetworkChangeBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // Shuts down the IM client obtained for the application context before the superclass
        // cleanup.
        LiveImClient client = LiveImClient.getIMClient(getApplicationContext());
        if (null != client) {
            client.destory();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the options menu so it matches the new configuration.
        invalidateOptionsMenu();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Needs a LiveTicket extra under LIVE_TICKET and a non-empty COURSE_TITLE; if either is
     * missing it toasts and returns, leaving mLivePresenter null.
     */
    private void initLiveParams() {
        if (getIntent().getSerializableExtra(LIVE_TICKET) != null && getIntent().getSerializableExtra(LIVE_TICKET) instanceof LiveTicket) {
            mLiveTicket = (LiveTicket) getIntent().getSerializableExtra(LIVE_TICKET);
            mCourseTitle = getIntent().getStringExtra(COURSE_TITLE);
            isMobileNetwork = getIntent().getBooleanExtra(IS_MOBILE_NETWORK, false);
        }
        // Example: a valid ticket with an empty title still fails here, so no presenter is
        // created.
        if (mLiveTicket == null || TextUtils.isEmpty(mCourseTitle)) {
            Toast.makeText(this, "直播数据初始化失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The presenter gets the ticket's HTTP URL and token plus the user's role and nickname;
        // the last argument is an empty string.
        mLivePresenter = new AthenaLivePlayerPresenter(this,
                mLiveTicket.getExtra().getHttpUrl(),
                mLiveTicket.getExtra().getToken(),
                mLiveTicket.getUser().role,
                mLiveTicket.getUser().nickname,
                "");
        mLivePresenter.initLiveParams();
        setLiveTitle(mCourseTitle);
    }

    @Override
    public void receiverSignal(MessageEntity entity) {
        // Only two commands act: "connected" joins the room with the stored entry params,
        // "replace" shows a dialog whose confirm closes the screen; any other command is ignored.
        String cmd = entity.getCmd();
        if ("connected".equals(cmd)) {
            mLivePresenter.joinLiveRoom(mEntryParams);
        } else if ("replace".equals(cmd)) {
            ESAlertDialog.newInstance(getString(R.string.account_error), getString(R.string.account_error_message),
                    getString(R.string.confirm), null)
                    .setConfirmListener(new ESAlertDialog.DialogButtonClickListener() {
                        @Override
                        public void onClick(DialogFragment dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    }).show(getSupportFragmentManager(), "ESAlertDialog");
        }
    }

    @Override
    public void initModules(EntryParams entryParams) {
        // Empty entry params put the player into status 3 and hide the chat loading indicator;
        // nothing is connected or registered.
        if (entryParams.isNull()) {
            setStatus(3);
            setLiveChatLoadShowStatus(View.INVISIBLE);
        } else {
            mEntryParams = entryParams;
            mLivePresenter.initLiveMembers(mEntryParams);
            connectServer(mEntryParams);
            // Registered here as well as in onResume because params can arrive after onResume; the
            // register methods reuse receiver objects created on the first call.
            registerIMReceiver();
            registerNetworkChangeBroadcastReceiver();
        }
    }

    public void initLiveMembers(LiveMembers liveMembers) {
        mMembers = liveMembers.getMembers();
    }

    /**
     * 连接聊天服务器，接收和发送聊天信息
     */
    private void connectServer(final EntryParams entryParams) {
        // Each server address gets the socket token appended, e.g. server S with token T becomes
        // "S?token=T".
        List<String> serverUrls = new ArrayList<String>();
        List<String> servers = entryParams.getSocketToken().getServers();
        for (String server : servers) {
            server += "?token=" + entryParams.getSocketToken().getToken();
            serverUrls.add(server);
        }

        LiveImClient client = LiveImClient.getIMClient(this);
        // This callback is the only place the chat fragment gets attached, after hiding the
        // loading indicator.
        client.setOnConnectedCallback(new LiveImClient.OnConnectedCallback() {
            @Override
            public void onConnected() {
                setLiveChatLoadShowStatus(View.INVISIBLE);
                addChatRoomView(entryParams);
            }
        });

        String clientId = entryParams.getClientId();
        String name = entryParams.getClientName();
        // The client id is parsed with Integer.parseInt, so a non-numeric id throws
        // NumberFormatException here; the third argument is an empty list.
        client.start(Integer.parseInt(clientId), name, new ArrayList<String>(), serverUrls);
    }

    @Override
    public void showCourseware(MediaDocument mediaDocument, List<BrushPath> coursePathList) {
        // Accepts the document only when images exist and the page lies in [0, size); e.g. 5
        // images with page 5 only shows the not-found toast.
        if (mediaDocument.getImages() != null && mediaDocument.getImages()
                .size() > mediaDocument.getPage() && mediaDocument.getPage() >= 0) {
            mCoursewarePaths = coursePathList;
            mCurrentCoursewarePage = mediaDocument.getPage();
            mCloudResources = mediaDocument.getImages();
            mPageBottomPos = mediaDocument.getPageBottomPos();
            mPortion = mediaDocument.getDelta();
            // If the page image is already displayed only slide to offset 0; otherwise load that
            // image with its delta, bottom position and the strokes stored for that page.
            if (mCurrentImageUrl.equals(mCloudResources.get(mediaDocument.getPage()))) {
                slideCourseware(mResourcePlayer, 0);
            } else {
                loadCourseware(mResourcePlayer, mCloudResources.get(mediaDocument.getPage()),
                        mPortion,
                        mediaDocument
                                .getPageBottomPos(),
                        getCoursewarePath(mediaDocument.getPage())
                );
            }
        } else {
            Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showBlackboardPath(List<BrushPath> pathList) {
        drawOnBlackboard(pathList);
    }

    @Override
    public void setNetworkState(int isConnected) {
        // Forwards to the chat fragment, which must already be attached.
        mMessageListFragment.setConnectState(isConnected);
    }

    @Override
    public void receiverMessage(MessageEntity messageEntity) {
        // The body data is parsed before the room check; a message whose conversation number
        // matches none of the three entry conversation numbers is then dropped.
        final LiveMessageBody messageBody = new LiveMessageBody(messageEntity);
        AthenaMessage athenaMessage = GsonUtil.parseJson(messageBody.getData(), AthenaMessage.class);
        if (!isCurrentLiveRoom(mEntryParams, messageEntity.getConvNo())) {
            return;
        }
        // The raw msg is parsed as a LiveUserEntity for every type, and the switch below picks the
        // handler by the type string.
        final LiveUserEntity liveUserEntity = GsonUtil.parseJson(messageEntity.getMsg(), LiveUserEntity.class);
        Log.d("flag--", "liveUserEntity: " + LogUtils.getString(messageBody.getType()));
        switch (messageBody.getType()) {
            //个人禁言状态
            case "0102000000001":
                // Per-client ban applies only while the room-wide ban is not 1, and only the
                // student role is actually banned; other roles are relieved.
                if (mAllBan != 1) {
                    mClientBan = liveUserEntity.getLiveState().getBan();
                    if (mClientBan == 1 && "student".equals(mEntryParams.getCurrentRole())) {
                        mMessageListFragment.ban();
                    } else {
                        mMessageListFragment.relieve();
                    }
                }
                mServerStatus = 1;
                break;

            // Room-entry state: marks the room joined, applies room-wide ban, status, blackboard,
            // main view mode, then fetches blackboard paths and the opened courseware.
            case "0101000000001":
                isJoinInLiveRoom = true;
                mAllBan = liveUserEntity.getLiveState().getBan();
                if (mAllBan == 1 && "student".equals(mEntryParams.getCurrentRole())) {
                    mMessageListFragment.allBan();
                }

                mServerStatus = 1;
                // Class status 0 to 3 maps to the same setStatus value; any other value leaves the
                // status unchanged.
                if (liveUserEntity.getLiveState().getClassStatus() == 0) {
                    setStatus(0);
                } else if (liveUserEntity.getLiveState().getClassStatus() == 2) {
                    setStatus(2);
                } else if (liveUserEntity.getLiveState().getClassStatus() == 3) {
                    setStatus(3);
                } else if (liveUserEntity.getLiveState().getClassStatus() == 1) {
                    setStatus(1);
                }

                //初始化黑板大小
                initBlackboard();
                // The "pos" entry is parsed with Float.parseFloat, so a non-numeric value throws
                // NumberFormatException.
                if (liveUserEntity.getLiveState().getBlackboard().size() > 0 && liveUserEntity.getLiveState()
                        .getBlackboard().get("pos") != null) {
                    slideBlackboard(Float.parseFloat(liveUserEntity.getLiveState()
                            .getBlackboard()
                            .get("pos")));
                }

                //设置主视图模式
                setMainViewMode(liveUserEntity.getLiveState().getMainView());

                //初始化黑板路径
                mLivePresenter.getBlackboardPaths(mEntryParams.getRoomNo());

                //加载文档
                if (liveUserEntity.getLiveState().getCourseWare().size() > 0) {
                    // Only the first courseware with opened == 1 is fetched; the loop stops there.
                    for (Courseware courseware : liveUserEntity.getLiveState().getCourseWare()) {
                        if (courseware.getOpened() == 1) {
                            mLivePresenter.getCourseware(mEntryParams.getRoomNo(),
                                   courseware.getMediaId());
                            break;
                        }
                    }
                }
                break;

            //直播状态
            case "0102000100001":
                // Same 0 to 3 mapping as the entry state; other values are ignored.
                if (liveUserEntity.getLiveState().getClassStatus() == 0) {
                    setStatus(0);
                } else if (liveUserEntity.getLiveState().getClassStatus() == 2) {
                    setStatus(2);
                } else if (liveUserEntity.getLiveState().getClassStatus() == 3) {
                    setStatus(3);
                } else if (liveUserEntity.getLiveState().getClassStatus() == 1) {
                    setStatus(1);
                }
                break;
            case "0102000000011":
                //成员退出，只处理老师离开
                if (isTeacherLeave(liveUserEntity.getLiveState().getClientId(), mMembers)) {
                    mServerStatus = 0;
                    setStatus(4);
                }
                break;

            case "0102000000031":
                // 成员更新
                // 如果是老师，则将 fromId 对应的成员设为 guest
                if ("teacher".equals(liveUserEntity.getLiveState().getRole())) {
                    if (getLiveStatus() == 1) {
                        setStatus(5);
                    }
                    updateMembers(liveUserEntity.getLiveState().getClientId(),
                            liveUserEntity.getLiveState().getRole(), messageEntity.getFromId());
                } else {
                    updateMembers(liveUserEntity.getLiveState().getClientId(),
                            liveUserEntity.getLiveState().getRole(),
                            null);
                }
                break;

            //直播聊天消息
            case "0102000500011":
                // Messages from this client are skipped; the sender's role comes from mMembers and
                // is "" if unknown.
                if (!messageEntity.getFromId().equals(mEntryParams.getClientId())) {
                    ChatMessageEntity chatMessageEntity = new ChatMessageEntity(true
                            , getRole(messageEntity.getFromId())
                            , messageEntity.getFromName()
                            , liveUserEntity.getLiveState().getText()
                            , messageEntity.getTime());
                    mMessageListFragment.receiver(chatMessageEntity);
                }
                break;
            case "0102000500021":
                // Applies only when the message targets this client; unlike the per-client ban
                // state message, it checks neither role nor room-wide ban.
                if (mEntryParams.getClientId().equals(liveUserEntity.getLiveState().getClientId())) {
                    mClientBan = liveUserEntity.getLiveState().getBan();
                    if (mClientBan == 1) {
                        mMessageListFragment.ban();
                    } else {
                        mMessageListFragment.relieve();
                    }
                }
                break;
            case "0102000500031":
                // Room-wide ban applies only when this client's current role is in the message's
                // roles list; a null list means no change.
                if (isRoleInBanList(mEntryParams.getCurrentRole(), liveUserEntity.getLiveState().getRoles())) {
                    mAllBan = liveUserEntity.getLiveState().getBan();
                    if (mAllBan == 1) {
                        mMessageListFragment.allBan();
                    } else {
                        mMessageListFragment.relieve();
                    }
                }
                break;

            //切换文档
            case "0102000300051":
                // The msg's "data" object is parsed as a Courseware and the presenter fetches it
                // by media id; a JSON parse failure only toasts.
                try {
                    JSONObject object = new JSONObject(messageEntity.getMsg());
                    if (object.opt("data") != null) {
                        Courseware courseware = GsonUtil.parseJson(object.opt("data").toString(), Courseware.class);
                        mLivePresenter.getCourseware(mEntryParams.getRoomNo(), courseware.getMediaId());
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "获取文档出错", Toast.LENGTH_SHORT).show();
                }

                break;

            //滚动文档
            case "0102000300031":
                try {
                    JSONObject object = new JSONObject(messageEntity.getMsg());
                    if (object.opt("data") != null) {
                        CoursewarePath coursewarePath = GsonUtil.parseJson(object.optString("data"), CoursewarePath.class);
                        // An out-of-range page toasts and the break leaves the whole switch, so
                        // the stored page state is not updated.
                        if (coursewarePath.getPage() < 0 || coursewarePath.getPage() >= mCloudResources.size()) {
                            Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Same image, non-zero current portion and equal delta means only a slide
                        // to the new bottom position; e.g. a different delta on the same image
                        // clears and reloads the page with its strokes.
                        if (mCurrentImageUrl.equals(mCloudResources.get(coursewarePath.getPage()))
                                && mPortion != 0
                                && coursewarePath.getDelta() == mPortion) {
                            slideCourseware(mResourcePlayer, coursewarePath.getPageBottomPos());
                        } else {
                            clearCourseware();
                            loadCourseware(mResourcePlayer, mCloudResources.get(coursewarePath.getPage()), coursewarePath.getDelta(), coursewarePath.getPageBottomPos(), getCoursewarePath(coursewarePath.getPage()));
                        }
                        // Stored after drawing so the next scroll message compares against this
                        // page, position and delta.
                        mCurrentCoursewarePage = coursewarePath.getPage();
                        mPageBottomPos = coursewarePath.getPageBottomPos();
                        mPortion = coursewarePath.getDelta();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "文档滚动出错", Toast.LENGTH_SHORT).show();
                }

                break;

            //文档绘图
            case "0102000300011":
                try {
                    JSONObject object = new JSONObject(messageEntity.getMsg());
                    if (object.opt("data") != null) {
                        // Stored so later reloads of this page redraw it through
                        // getCoursewarePath, and drawn immediately.
                        BrushPath brushPath = GsonUtil.parseJson(object.optString("data"), BrushPath.class);
                        addCoursewarePath(brushPath);
                        drawOnCourseware(brushPath);
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "文档绘制出错", Toast.LENGTH_SHORT).show();
                }

                break;
            case "0102000300021":
                // Removes stored strokes for the current page before clearing the drawing, so a
                // reload will not bring them back.
                clearCoursewarePath(mCurrentCoursewarePage);
                clearCourseware();
                break;
            case "0102000100011":
                setMainViewMode(liveUserEntity.getLiveState().getMainView());
                break;

            //黑板绘图
            case "0102000200011":
                try {
                    JSONObject object = new JSONObject(messageEntity.getMsg());
                    if (object.opt("data") != null) {
                        BrushPath brushPath = GsonUtil.parseJson(object.optString("data"), BrushPath.class);
                        drawOnBlackboard(brushPath);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "黑板数据出错", Toast.LENGTH_SHORT).show();
                }

                break;
            case "0102000200021":
                slideBlackboard(liveUserEntity.getLiveState().getPos());
                break;
            case "0102000200031":
                clearBlackboard();
                break;
            //直播流信息
            // 通知播放直播流
            case "0102000400011":
                // Only "main-video" streams are handled; the stream status update below runs
                // whenever the use is main-video, regardless of join state.
                if ("main-video".equals(athenaMessage.getUseFor())) {
                    // The stream URL is playUrl followed by playStream; a new URL is played, while
                    // the same URL triggers syncLive with the state time instead.
                    if (isJoinInLiveRoom
                            && mServerStatus == 1
                            && isAvailableLiveUrl(athenaMessage.getPlayUrl() + athenaMessage.getPlayStream())) {
                        mCurrentLiveUrl = athenaMessage.getPlayUrl() + athenaMessage.getPlayStream();
                        play(mCurrentLiveUrl);
                    } else if (isJoinInLiveRoom
                            && mServerStatus == 1
                            && !isAvailableLiveUrl(athenaMessage.getPlayUrl() + athenaMessage.getPlayStream())) {
                        syncLive(liveUserEntity.getLiveState().getTime());
                    }

                    //更新音视频状态
                    setLiveStreamStatus(
                            athenaMessage.isVideoStatusOn(),
                            athenaMessage.isAudioStatusOn(),
                            athenaMessage.isComplete());
                }
                break;
        }
    }

    /**
     * Returns a new list of strokes whose page matches, in arrival order; empty when none match.
     */
    private List<BrushPath> getCoursewarePath(int page) {
        List<BrushPath> pathList = new ArrayList<>();
        for (BrushPath brushPath : mCoursewarePaths) {
            if (page == brushPath.getPage()) {
                pathList.add(brushPath);
            }
        }
        return pathList;
    }

    private void addCoursewarePath(BrushPath brushPath) {
        mCoursewarePaths.add(brushPath);
    }

    /**
     * Removes through the iterator so the list can shrink while it is being traversed.
     */
    private void clearCoursewarePath(int page) {
        Iterator<BrushPath> brushPathIterator = mCoursewarePaths.iterator();
        while (brushPathIterator.hasNext()) {
            BrushPath cloudPath = brushPathIterator.next();
            if (cloudPath.getPage() == page) {
                brushPathIterator.remove();
            }
        }
    }

    /**
     * The receiver is created once and reused, while a fresh filter for the IM message action is
     * built on every call.
     */
    private void registerIMReceiver() {
        if (mIMReceiver == null) {
            mIMReceiver = new AthenaIMBroadcastReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.weldemex.kuozhi.push.action.IM_MESSAGE");
        registerReceiver(mIMReceiver, filter);
    }

    private void registerNetworkChangeBroadcastReceiver() {
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        // Skipped on mobile network or when the "offlineType" preference in "config" is 1; a
        // missing key defaults to -1, so the receiver is registered.
        if (!isMobileNetwork && preferences.getInt("offlineType", -1) != 1) {
            // The receiver and its connectivity filter are created together once and reused on
            // later registrations.
            if (mNetworkChangeBroadcastReceiver == null) {
                mNetworkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver(this);
                mIntentFilter = new IntentFilter();
                mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            }
            registerReceiver(mNetworkChangeBroadcastReceiver, mIntentFilter);
        }
    }

    /**
     * True when the URL differs from the last played one, including when nothing has been played
     * yet and mCurrentLiveUrl is null.
     */
    public boolean isAvailableLiveUrl(String url) {
        return !url.equals(mCurrentLiveUrl);
    }

    /**
     * An existing fragment tagged "im_container" is reused; otherwise a new one goes into
     * chat_content, and commitAllowingStateLoss does not throw if the state is already saved when
     * the callback arrives.
     */
    public void addChatRoomView(EntryParams entryParams) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment oldChatRoomFragment = getSupportFragmentManager().findFragmentByTag("im_container");
        if (oldChatRoomFragment != null) {
            mMessageListFragment = (AthenaMessageListFragment) oldChatRoomFragment;
        } else {
            mMessageListFragment = AthenaMessageListFragment.newInstance(entryParams);
            transaction.add(R.id.chat_content, (AthenaMessageListFragment) mMessageListFragment, "im_container");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Linear search by client id; returns "" when members are null or no id matches.
     */
    private String getRole(String userId) {
        if (mMembers != null) {
            for (LiveMembers.Member member : mMembers) {
                if (member.getClientId().equals(userId)) {
                    return member.getCurrentRole();
                }
            }
        }
        return "";
    }

    /**
     * Exact string match against each listed role; a null list gives false.
     */
    private boolean isRoleInBanList(String role, List<String> roles) {
        if (roles != null) {
            for (String liveRole : roles) {
                if (liveRole.equals(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the given id belongs to a member whose recorded role is "teacher"; unknown
     * ids give false.
     */
    private boolean isTeacherLeave(String clientId, List<LiveMembers.Member> members) {
        if (members != null) {
            for (LiveMembers.Member member : members) {
                if (member.getClientId().equals(clientId)) {
                    if ("teacher".equals(member.getCurrentRole())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Per member, the id match gets the new role, then the fromId match becomes "guest"; e.g.
     * teacher update for A from B leaves A as teacher and B as guest, and if A equals B the member
     * ends as guest.
     */
    private void updateMembers(String clientId, String role, String fromId) {
        if (mMembers != null) {
            for (LiveMembers.Member member : mMembers) {
                if (member.getClientId().equals(clientId)) {
                    member.setCurrentRole(role);
                }
                if (fromId != null) {
                    if (member.getClientId().equals(fromId)) {
                        member.setCurrentRole("guest");
                    }
                }
            }
        }
    }

    /**
     * Continue only dismisses the dialog; exit closes the screen.
     */
    @Override
    public void invokeMobileNetwork() {
        ESAlertDialog.newInstance(null, getString(R.string.play_with_4g_info), getString(R.string.goon),
                getString(R.string.exit)).setConfirmListener(new ESAlertDialog.DialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog) {
                dialog.dismiss();
            }
        }).setCancelListener(new ESAlertDialog.DialogButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog) {
                finish();
            }
        }).show(getSupportFragmentManager(), "ESAlertDialog");
    }

    /**
     * A null or empty conversation number is never a match; otherwise it must equal one of the
     * three conversation numbers.
     */
    private boolean isCurrentLiveRoom(EntryParams entryParams, String convNo) {
        if (TextUtils.isEmpty(convNo)) {
            return false;
        }

        if (convNo.equals(entryParams.getNormalConversationNo())
                || convNo.equals(entryParams.getChatConversationNo())
                || convNo.equals(entryParams.getConversationNo())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only finger-up is handled: taps inside the chat fragment's touch views pass through
        // untouched, other taps outside a focused EditText hide the keyboard; the event is
        // dispatched to super in every case.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mMessageListFragment != null
                    && isTouchView(ev, ((AthenaMessageListFragment) mMessageListFragment).getTouchViewIds())) {
                return super.dispatchTouchEvent(ev);
            }
            View view = getCurrentFocus();
            if (isShouldHideInput(view, ev)) {
                hideSoftInput(view.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 判断点击位置是否在获得焦点的 edittext 之外
    // 必须是edittext并且是焦点状态才继续判断焦点范围
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // Uses window coordinates and strict inequalities, so a tap exactly on an edge counts as
        // outside; e.g. an EditText at top 1000 and height 100 with a tap at y 900 returns true.
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * HIDE_NOT_ALWAYS asks the input method to hide unless it was shown explicitly.
     */
    private void hideSoftInput(IBinder token) {
        InputMethodManager im = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        if (im != null) {
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Checks each id against screen coordinates, skipping ids with no view; the location array is
     * reused across views.
     */
    private boolean isTouchView(MotionEvent event, int... ids) {
        int[] location = new int[2];
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.getLocationOnScreen(location);
                if (event.getX() > location[0]
                        && event.getX() < location[0] + view.getWidth()
                        && event.getY() > location[1]
                        && event.getY() < location[1] + view.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }
}
