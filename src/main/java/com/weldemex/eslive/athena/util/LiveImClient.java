/*
 * Keeps one WebSocket connection per application and relays each parsed frame as a broadcast
 * limited to the app's own package. start() stores the server list and the ignored conversation
 * numbers, then opens the first server. Each close not caused by destory() or a replace command
 * moves the index on and, after RECONNECT_DELAY, opens the next server in round-robin order.
 * Socket callbacks run on the socket's thread, so state changes and broadcasts are posted to the
 * main looper, and openSocket() and destory() share the instance lock.
 */
package com.weldemex.eslive.athena.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The IM connection of the application: one WebSocket to the live server at a time. Every frame
 * is handed on as a broadcast with {@link #ACTION}; a lost socket is opened again on the next
 * server of the list until {@link #destory()}.
 */
public class LiveImClient {
    /**
     * An intent with this action carries either EXTRA_MESSAGE with a MessageEntity or EXTRA_STATE,
     * with 1 for a reopened connection and 0 for a lost one.
     */
    public static final String ACTION = "com.weldemex.kuozhi.push.action.IM_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_STATE = "state";
    /**
     * Milliseconds between a close and the next attempt; attempts have no upper count.
     */
    private static final long RECONNECT_DELAY = 1000;

    /**
     * Cleared by destory(), so the next getIMClient() call builds a fresh client whose isDestroyed
     * is false.
     */
    private static LiveImClient sClient;

    private final Context mContext;
    /**
     * Socket callbacks hop onto this main-thread handler, and destory() clears every runnable on
     * it, which cancels a pending reconnect.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnConnectedCallback mOnConnectedCallback;
    private List<String> mIgnoredConvNos = new ArrayList<>();
    private List<String> mServers = new ArrayList<>();
    /**
     * Grows by one per close and is taken modulo the list size, so with three servers index 4
     * opens server 1.
     */
    private int mServerIndex;
    private WebSocketClient mSocket;
    /**
     * Set on the first open and never reset, which tells a reconnect apart from the first
     * connection.
     */
    private boolean isOpened;
    private boolean isDestroyed;
    /**
     * Written on the socket thread in onMessage and read on the main thread in onClose; once true
     * it stays true.
     */
    private volatile boolean isReplaced;

    public interface OnConnectedCallback {
        void onConnected();
    }

    private LiveImClient(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so two first calls cannot each build a client; only the application context is
     * kept.
     */
    public static synchronized LiveImClient getIMClient(Context context) {
        if (sClient == null) {
            sClient = new LiveImClient(context.getApplicationContext());
        }
        return sClient;
    }

    public void setOnConnectedCallback(OnConnectedCallback callback) {
        mOnConnectedCallback = callback;
    }

    public void start(int clientId, String name, List<String> ignoredConvNos, List<String> servers) {
        mIgnoredConvNos = ignoredConvNos;
        mServers = servers;
        mServerIndex = 0;
        openSocket();
    }

    /**
     * Sends a message text, such as a chat line, to a conversation of the room.
     */
    public void sendMessage(String convNo, String msg) {
        // Drops the message without notice when no socket is open, such as during the delay before
        // a reconnect.
        if (mSocket == null || !mSocket.isOpen()) {
            return;
        }
        try {
            mSocket.send(new JSONObject().put("convNo", convNo).put("msg", msg).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The flag is set before close() so the onClose that follows schedules no reconnect; already
     * pending reconnects and broadcasts are removed.
     */
    public synchronized void destory() {
        isDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        if (mSocket != null) {
            mSocket.close();
        }
        sClient = null;
    }

    private synchronized void openSocket() {
        if (isDestroyed || mServers.isEmpty()) {
            return;
        }
        mSocket = new WebSocketClient(URI.create(mServers.get(mServerIndex % mServers.size()))) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On the first open isOpened is still false, so state 1 goes out only from
                        // the second open onward; the callback runs on every open.
                        if (isOpened) {
                            broadcastState(1);
                        }
                        isOpened = true;
                        if (mOnConnectedCallback != null) {
                            mOnConnectedCallback.onConnected();
                        }
                    }
                });
            }

            @Override
            public void onMessage(String frame) {
                // Gson returns null for an empty frame, which is dropped like a frame from an
                // ignored conversation.
                MessageEntity entity = GsonUtil.parseJson(frame, MessageEntity.class);
                if (entity == null || mIgnoredConvNos.contains(entity.getConvNo())) {
                    return;
                }
                // a socket replaced by another login of the same client is not opened again
                isReplaced = isReplaced || "replace".equals(entity.getCmd());
                broadcast(new Intent(ACTION).putExtra(EXTRA_MESSAGE, entity));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed || isReplaced) {
                            return;
                        }
                        // State 0 is sent only if a connection had ever opened, so failed first
                        // attempts go unannounced.
                        if (isOpened) {
                            broadcastState(0);
                        }
                        mServerIndex++;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openSocket();
                            }
                        }, RECONNECT_DELAY);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // connect() returns at once and opens the socket on its own thread; the outcome arrives
        // through the callbacks above.
        mSocket.connect();
    }

    private void broadcastState(int state) {
        broadcast(new Intent(ACTION).putExtra(EXTRA_STATE, state));
    }

    private void broadcast(final Intent intent) {
        intent.setPackage(mContext.getPackageName());
        // Posted so that sendBroadcast runs on the main thread, whichever thread produced the
        // frame.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }
}
