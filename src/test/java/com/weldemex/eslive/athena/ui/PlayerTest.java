/*
 * Drives the live player activity under Robolectric and checks its views, toasts, dialogs and
 * private player field. The inputs are stream status messages, controller buttons, orientation
 * changes, network changes and lifecycle calls. A local ServerSocket plays the media server, and
 * its accept thread records each connection in streams. The number of connections shows how often
 * the player opened the stream, and closedByPeer shows when the player let one go. Each test joins
 * a room through the base class, and a stream server is started before a stream message points the
 * player at its port.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pili.pldroid.player.PLMediaPlayer;
import com.weldemex.eslive.R;
import com.weldemex.eslive.athena.util.LiveImClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stream, the controls, player errors, mobile data and the lifecycle.
 */
public class PlayerTest extends LiveTestBase {
    /**
     * Template of a stream status message: %d is the port of the local stream server and the two
     * %b are videoStatusOn and audioStatusOn; tests change the time field by text replacement.
     */
    private static final String STREAM = "{\"useFor\":\"main-video\",\"playUrl\":\"rtmp://127.0.0.1:%d/live/\",\"playStream\":\"r1\","
            + "\"videoStatusOn\":%b,\"audioStatusOn\":%b,\"complete\":false,\"time\":0}";
    /**
     * Every connection the stream server accepted, in order; a CopyOnWriteArrayList because the
     * accept thread adds while the test thread reads size and elements.
     */
    private final List<Socket> streams = new CopyOnWriteArrayList<>();
    private ServerSocket streamServer;

    /**
     * Stands for the media server: accepts stream connections, or closes them at once.
     */
    private int startStreamServer(final int port, final boolean closeAtOnce) throws IOException {
        // Listens on loopback only with a backlog of 5; port 0 lets the system pick a free port,
        // which the method returns.
        streamServer = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // Loops until stopStreamServer closes the server, which makes accept throw and
                // ends the thread.
                while (true) {
                    Socket socket = streamServer.accept();
                    streams.add(socket);
                    // Closing each accepted socket at once lets the player connect and then see
                    // its stream end right away.
                    if (closeAtOnce) {
                        socket.close();
                    }
                }
            } catch (IOException e) {
                // the server is closed
            }
        }).start();
        return streamServer.getLocalPort();
    }

    @After
    public void stopStreamServer() throws IOException {
        // Only tests that started a stream server have one to close; the field holds the last
        // server started.
        if (streamServer != null) {
            streamServer.close();
        }
    }

    private PLMediaPlayer player() throws Exception {
        // The player sits in a private field of PLMediaPlayerActivity and is read by reflection;
        // the tests expect it null once the player is released.
        Field field = PLMediaPlayerActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (PLMediaPlayer) field.get(activity);
    }

    private static boolean closedByPeer(Socket socket) {
        try {
            // A 10 ms timeout keeps the check short: read gives -1 only once the app has closed
            // its end, while a timeout throws and yields false, so waitFor tries again.
            socket.setSoTimeout(10);
            return socket.getInputStream().read() < 0;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void playsTheStreamAndFollowsItsStatus() throws Exception {
        int port = startStreamServer(0, false);
        join("t-s1");
        post("0102000400011", String.format(STREAM, port, true, true));
        waitFor("the stream playing", () -> player() != null && player().isPlaying());
        // Once the stream plays, the loading text is empty.
        assertEquals("", text(R.id.tv_live_loading));
        post("0102000400011", String.format(STREAM, port, true, true));
        idle(500);
        // Posting the same stream again keeps the one connection instead of opening another.
        assertEquals(1, streams.size());
        // a player ahead of the teacher's time by more than 3 s is started again
        idle(4000);
        post("0102000400011", String.format(STREAM, port, true, true).replace("\"time\":0", "\"time\":500"));
        // The restart shows up as a second accepted connection.
        waitFor("the stream restarted", () -> streams.size() == 2 && player().isPlaying());

        post("0102000400011", String.format(STREAM, port, false, true));
        // Video off with audio on shows the cover with the audio icon.
        waitFor("the audio-only cover", () -> view(R.id.ll_video_live_off_cover).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.icon_audio_live), text(R.id.es_iv_video_live));
        post("0102000400011", String.format(STREAM, port, true, false));
        // Video on with audio off hides the cover and reports the muted mic by a toast.
        waitFor("the mic toast", () -> activity.getString(R.string.audio_mic_off).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, view(R.id.ll_video_live_off_cover).getVisibility());
        assertEquals("", text(R.id.tv_live_loading));
        post("0102000400011", String.format(STREAM, port, false, false));
        waitFor("the stream-off cover", () -> activity.getString(R.string.icon_stream_off).equals(text(R.id.es_iv_video_live)));
        // Both off releases the player, which closes the connection it opened last (index 1, after
        // the restart).
        assertNull(player());
        waitFor("the stream closed", () -> closedByPeer(streams.get(1)));
        post("0102000400011", String.format(STREAM, port, true, true));
        // Turning both on again opens a third connection.
        waitFor("the stream back", () -> streams.size() == 3 && player() != null && player().isPlaying());
    }

    @Test
    public void theControllerAndTheScreenOrientation() {
        join("t-s1");
        // After 3500 ms with no tap the action bar is expected hidden; each tap on the container
        // toggles it together with the controller buttons.
        idle(3500);
        assertFalse(activity.getSupportActionBar().isShowing());
        view(R.id.fl_live_container).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, controllerButton(0).getVisibility());
        view(R.id.fl_live_container).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());

        controllerButton(0).performClick();
        // Button 0 asks for landscape and turnTo applies it; in landscape the chat is hidden and
        // the small window still lies within the root.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, turnTo("land"));
        assertEquals(View.GONE, view(R.id.chat_content).getVisibility());
        assertInsideTheRoot(R.id.container_sub_view);
        // The back key in landscape is consumed (returns true) and asks for portrait.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Configuration.ORIENTATION_PORTRAIT, turnTo("port"));
        assertEquals(View.VISIBLE, view(R.id.chat_content).getVisibility());
        assertInsideTheRoot(R.id.container_sub_view);

        controllerButton(0).performClick();
        turnTo("land");
        // The home item of the action bar also returns to portrait.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Configuration.ORIENTATION_PORTRAIT, turnTo("port"));
        assertInsideTheRoot(R.id.container_sub_view);
        // After the swap it is container_main_view that floats inside the root.
        controllerButton(1).performClick();
        idle(500);
        assertInsideTheRoot(R.id.container_main_view);
    }

    private void assertInsideTheRoot(int id) {
        View window = view(id);
        View root = view(R.id.rl_live_root);
        // The window must be a direct child of the root and lie horizontally within its width; on
        // failure the message gives x and the root width.
        assertSame(root, window.getParent());
        assertTrue(window.getX() + " in " + root.getWidth(), window.getX() >= 0 && window.getX() + window.getWidth() <= root.getWidth());
    }

    /**
     * Applies the orientation the activity asked for, as the system would, and returns it.
     */
    private int turnTo(String qualifier) {
        // Reads the request before the change: 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE and
        // any other value counts as portrait. The return value is therefore what the activity
        // asked for, not what the qualifier set.
        int asked = activity.getRequestedOrientation() == 0 ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        // the window's animation ends before the new configuration arrives, as on a device
        idle(500);
        // The + prefix adds the qualifier to the current ones, and configurationChange then hands
        // the new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+" + qualifier);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        idle(500);
        return asked;
    }

    @Test
    public void swapsTheViewsClosesTheCameraAndDragsTheWindow() {
        join("t-s1");
        View main = view(R.id.container_main_view);
        View sub = view(R.id.container_sub_view);
        // Button 1 swaps parents: the sub view moves into fl_live_container and the main view into
        // the root; a second click swaps them back.
        controllerButton(1).performClick();
        idle(500);
        assertSame(view(R.id.fl_live_container), sub.getParent());
        assertSame(view(R.id.rl_live_root), main.getParent());
        controllerButton(1).performClick();
        idle(500);
        assertSame(view(R.id.fl_live_container), main.getParent());
        assertSame(view(R.id.rl_live_root), sub.getParent());

        // Button 2 hides the sub view and disables the swap button while it stays hidden.
        controllerButton(2).performClick();
        assertEquals(View.INVISIBLE, sub.getVisibility());
        assertFalse(controllerButton(1).isEnabled());
        controllerButton(2).performClick();
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertTrue(controllerButton(1).isEnabled());

        idle(500);
        float x = sub.getX();
        long now = SystemClock.uptimeMillis();
        // Worked drag: down at x 10 and a move to x 180 should shift the window by 180 - 10 = 170
        // px, within 1 px.
        sub.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sub.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 180, 10, 0));
        assertEquals(x + 170, sub.getX(), 1);
        // back in portrait it snaps to the nearer side
        controllerButton(0).performClick();
        turnTo("land");
        controllerButton(0).performClick();
        turnTo("port");
        // After the drag to the right, the window ends flush with the root's right edge, so x +
        // width equals the root width.
        assertEquals(view(R.id.rl_live_root).getWidth(), sub.getX() + sub.getWidth(), 1);
    }

    @Test
    public void playerErrorsAreRetriedOnATap() throws Exception {
        // Binds a free port and closes it at once, so the stream URL points at a port nothing
        // listens on and the player fails to load.
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        join("t-s1");
        post("0102000400011", String.format(STREAM, port, true, true));
        waitFor("the error", () -> activity.getString(R.string.live_load_error).equals(text(R.id.tv_live_loading)));

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, a tap on the error text only shows the network_error toast; the
        // saved network is then restored.
        shadowOf(manager).setActiveNetworkInfo(null);
        view(R.id.tv_live_loading).performClick();
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        shadowOf(manager).setActiveNetworkInfo(network);

        // The same port now accepts and closes each connection, so the retry shows buffering and
        // then the stream ends, which gives the completion toast.
        startStreamServer(port, true);
        view(R.id.tv_live_loading).performClick();
        assertEquals(activity.getString(R.string.live_buffering), text(R.id.tv_live_loading));
        waitFor("the stream completed", () -> "直播完成".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void asksBeforePlayingOverMobileData() {
        join("t-s1");
        switchToMobileData();
        // Switching to mobile data in the joined room brings up a dialog, and its negative button
        // finishes the activity.
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.play_with_4g_info), dialogMessage(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
        // Tears the activity down before the next launch in the same test.
        controller.pause().stop().destroy();

        // Launches with IS_MOBILE_NETWORK set; the dialog count at the end shows that no second
        // dialog follows.
        launch("t-s1", "物理第一课", new Intent().putExtra(AthenaLivePlayerActivity.IS_MOBILE_NETWORK, true));
        waitFor("the room", () -> activity.findViewById(R.id.btn_chat_send) != null);
        switchToMobileData();
        controller.pause().stop().destroy();

        // commit writes synchronously, so the join below already sees offlineType 1.
        activity.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("offlineType", 1).commit();
        join("t-s1");
        switchToMobileData();
        // Shown dialogs are counted over the whole test, so only the first case asked; the
        // IS_MOBILE_NETWORK launch and offlineType 1 both go without the dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private void switchToMobileData() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected TYPE_MOBILE network the active one; the CONNECTIVITY_ACTION broadcast
        // lets the activity react, and 100 ms of idle lets its receiver run.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    @Test
    public void pausesResumesAndReleasesThePlayer() throws Exception {
        int port = startStreamServer(0, false);
        join("t-s1");
        post("0102000400011", String.format(STREAM, port, true, true));
        waitFor("the stream playing", () -> player() != null && player().isPlaying());
        // Pausing stops playback, and resuming starts it again on the same player.
        controller.pause();
        assertFalse(player().isPlaying());
        controller.resume();
        waitFor("the stream playing again", () -> player().isPlaying());
        // Kept so it can be compared with the client handed out after destroy.
        LiveImClient client = LiveImClient.getIMClient(activity);
        activity.finish();
        // Finishing releases the player at once and closes its only connection, streams index 0.
        assertNull(player());
        waitFor("the stream closed", () -> closedByPeer(streams.get(0)));
        controller.pause().stop().destroy();
        // After destroy, getIMClient gives a new client, so the teardown let go of the one the
        // activity used.
        assertNotSame(client, LiveImClient.getIMClient(activity));
    }
}
