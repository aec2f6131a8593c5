/*
 * Stand-in for the native live-stream player (the SDK is not served, and nothing here decodes
 * video). It opens a TCP connection to the stream URL's host and port, as a player would before
 * it reads the stream, and calls its listeners on the main thread as a player would: prepared
 * when the connection opens, rendering started on start(), completion when the peer closes the
 * stream, and an error when it cannot open it (-2 bad URL or unknown host, -4 connection refused,
 * -3 connect timeout, reported after each timed-out connect while it keeps trying).
 */
package com.pili.pldroid.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

public class PLMediaPlayer {
    private static final int DEFAULT_PORT = 1935;
    private static final int INFO_RENDERING_START = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTimeout;
    private String mDataSource;
    private Socket mSocket;
    private boolean isPrepared;
    private boolean isPlaying;
    private long mStartTime;
    private long mPlayedTime;
    private OnPreparedListener mOnPreparedListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mp, int preparedTime);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer mp, int width, int height);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(PLMediaPlayer mp, int percent);
    }

    public PLMediaPlayer(Context context, AVOptions options) {
        mTimeout = options.getInteger("timeout", 10000);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setWakeMode(Context context, int mode) {
    }

    public void setVolume(float left, float right) {
    }

    public void setDataSource(String path) throws IOException {
        mDataSource = path;
    }

    public void setDisplay(SurfaceHolder holder) {
        // nothing is decoded, so nothing is drawn on the surface
    }

    /**
     * Opens the stream's connection in the background. As with a player, it is refused while the
     * player is preparing or prepared: a new player, or one that stop() stopped, is prepared.
     */
    public synchronized void prepareAsync() {
        if (mSocket != null) {
            throw new IllegalStateException("prepareAsync called while preparing or prepared");
        }
        final Socket first = new Socket();
        mSocket = first;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long begin = SystemClock.elapsedRealtime();
                Socket connecting = first;
                while (true) {
                    try {
                        URI uri = URI.create(mDataSource);
                        if (uri.getHost() == null) {
                            throw new UnknownHostException(mDataSource);
                        }
                        connecting.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT), mTimeout);
                        break;
                    } catch (IllegalArgumentException | UnknownHostException e) {
                        fail(connecting, -2);
                        return;
                    } catch (SocketTimeoutException e) {
                        // tried again with a new connect, and reported, until stopped, reset or released
                        synchronized (PLMediaPlayer.this) {
                            if (connecting != mSocket) {
                                return;
                            }
                            connecting = mSocket = new Socket();
                        }
                        fail(connecting, -3);
                    } catch (IOException e) {
                        fail(connecting, e instanceof ConnectException ? -4 : -2);
                        return;
                    }
                }
                final Socket socket = connecting;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (socket != mSocket) {
                            return;
                        }
                        isPrepared = true;
                        if (mOnVideoSizeChangedListener != null) {
                            mOnVideoSizeChangedListener.onVideoSizeChanged(PLMediaPlayer.this, 640, 480);
                        }
                        mOnPreparedListener.onPrepared(PLMediaPlayer.this, (int) (SystemClock.elapsedRealtime() - begin));
                    }
                });
                readUntilClosed(socket);
            }
        }).start();
    }

    private void readUntilClosed(Socket socket) {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = socket.getInputStream();
            while (in.read(buffer) >= 0) {
                if (mOnBufferingUpdateListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            mOnBufferingUpdateListener.onBufferingUpdate(PLMediaPlayer.this, 100);
                        }
                    });
                }
            }
        } catch (IOException e) {
            // closed by stop() or release()
        }
        if (socket == mSocket && !socket.isClosed()) {
            closeQuietly(socket);
            post(new Runnable() {
                @Override
                public void run() {
                    isPlaying = false;
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(PLMediaPlayer.this);
                    }
                }
            });
        }
    }

    private void fail(final Socket socket, final int errorCode) {
        post(new Runnable() {
            @Override
            public void run() {
                if (socket == mSocket && mOnErrorListener != null) {
                    mOnErrorListener.onError(PLMediaPlayer.this, errorCode);
                }
            }
        });
    }

    public void start() {
        if (!isPrepared || isPlaying) {
            return;
        }
        isPlaying = true;
        mStartTime = SystemClock.elapsedRealtime();
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, INFO_RENDERING_START, 0);
        }
    }

    public void pause() {
        if (isPlaying) {
            mPlayedTime = getRtmpVideoTimestamp();
            isPlaying = false;
        }
    }

    /**
     * Stops playing and closes the stream, a connect still pending too; start() plays again only
     * after prepareAsync().
     */
    public synchronized void stop() {
        pause();
        mPlayedTime = 0;
        isPrepared = false;
        closeQuietly(mSocket);
        mSocket = null;
    }

    public synchronized void reset() {
        stop();
    }

    public void release() {
        reset();
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * The milliseconds of the stream played since it was prepared.
     */
    public long getRtmpVideoTimestamp() {
        return isPlaying ? mPlayedTime + SystemClock.elapsedRealtime() - mStartTime : mPlayedTime;
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
