/*
 * Checks the player screen's life in the room. It covers what a joined screen shows, the outcome
 * of an empty title or an unknown token, the network error when the server is down, class status
 * changes, a role change, the teacher leaving, and the dialog after a second login with the same
 * token. Each test opens the screen through launch() or join() and pushes room frames through
 * post(). It then reads views, toasts and dialogs through Robolectric's shadows.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import android.support.v7.app.AlertDialog;

import com.weldemex.eslive.R;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Open a class, join its room, follow its status, lose the account.
 */
public class LiveRoomTest extends LiveTestBase {

    @Test
    public void opensAndJoinsTheRoom() {
        // A blackboard stroke posted before joining must already be drawn when join() returns.
        post("0102000200011", String.format(STROKE, "#ff0000"));
        join("t-s1");
        assertEquals("物理第一课", text(R.id.tv_live_title));
        assertEquals(View.INVISIBLE, view(R.id.pb_chat_load).getVisibility());
        // The chat fragment must be attached under the tag im_container.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("im_container") != null);
        assertEquals(activity.getString(R.string.live_buffering), text(R.id.tv_live_loading));
        assertEquals(View.VISIBLE, view(R.id.resource_player).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.bv_blackboard).getVisibility());
        ImageView blackboard = view(R.id.bv_blackboard);
        int width = blackboard.getDrawable().getIntrinsicWidth();
        int height = blackboard.getDrawable().getIntrinsicHeight();
        assertEquals(0xffff0000, bitmap(blackboard.getDrawable()).getPixel(width / 2, height / 2));
        // the strip is five frames wide and slid to pos 0.3 of its travel
        int frameHeight = view(R.id.fl_live_container).getHeight();
        // Tolerance 1 px; a frame 200 px high gives a strip 1000 px wide.
        assertEquals(5 * frameHeight, blackboard.getWidth(), 1);
        idle(500);
        // With a 480 px container that strip sits at 0.3 × (480 − 1000) = −156, past the left
        // edge; tolerance 2 px, read after 500 ms of looper time.
        assertEquals(0.3f * (view(R.id.fl_live_container).getWidth() - 5 * frameHeight), blackboard.getX(), 2);
        waitFor("the opened document", () -> view(R.id.resource_player).getBackground() != null);
        assertEquals(0xfffff4c0, bitmap(view(R.id.resource_player).getBackground()).getPixel(5, 5));
    }

    @Test
    public void aMissingTitleOrAnEndedClassIsNotOpened() {
        // An empty title gives the initialisation-failure toast at once; the screen is then torn
        // down so that launch() can build a new one.
        launch("t-s1", "", new Intent());
        assertEquals("直播数据初始化失败", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();

        // With the token unknown the screen ends on the end text and hides pb_chat_load.
        launch("unknown", "物理第一课", new Intent());
        waitFor("the end", () -> activity.getString(R.string.live_end).equals(text(R.id.tv_live_loading)));
        assertEquals(View.INVISIBLE, view(R.id.pb_chat_load).getVisibility());
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheNetworkError() {
        // Stopped before launch, so the first request finds no server: the toast shows and
        // pb_chat_load stays visible.
        server.stop();
        launch("t-s1", "物理第一课", new Intent());
        waitFor("the toast", () -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view(R.id.pb_chat_load).getVisibility());
    }

    @Test
    public void followsTheClassStatus() {
        join("t-s1");
        // Status 0, 2, 1 and 3 give the not-started, paused, buffering and end texts in turn.
        post("0102000100001", "{\"classStatus\":0}");
        waitFor("not started", () -> activity.getString(R.string.live_no_start).equals(text(R.id.tv_live_loading)));
        post("0102000100001", "{\"classStatus\":2}");
        waitFor("paused", () -> activity.getString(R.string.live_no_pause).equals(text(R.id.tv_live_loading)));
        post("0102000100001", "{\"classStatus\":1}");
        waitFor("playing", () -> activity.getString(R.string.live_buffering).equals(text(R.id.tv_live_loading)));
        // the student is made teacher: the old teacher becomes a guest
        post("0102000000031", "{\"clientId\":\"101\",\"role\":\"teacher\"}");
        waitFor("elevated", () -> activity.getString(R.string.live_load_elevate).equals(text(R.id.tv_live_loading)));
        post("0102000500011", "{\"text\":\"换人了\"}");
        ListView list = view(R.id.lv_chat_message);
        waitFor("a chat line", () -> list.getCount() == 1);
        assertEquals("王老师（guest）：换人了", chatLine(0));
        post("0102000100001", "{\"classStatus\":3}");
        waitFor("ended", () -> activity.getString(R.string.live_end).equals(text(R.id.tv_live_loading)));
    }

    @Test
    public void theTeacherLeaving() {
        join("t-s1");
        // The wait comes only after both posts, so the test checks the end state once 102 and then
        // 100 have left.
        post("0102000000011", "{\"clientId\":\"102\"}");
        post("0102000000011", "{\"clientId\":\"100\"}");
        waitFor("left", () -> activity.getString(R.string.live_load_leave).equals(text(R.id.tv_live_loading)));
    }

    @Test
    public void anotherLoginClosesTheScreen() throws Exception {
        join("t-s1");
        // Same token t-s1 as the joined screen, opened as a second login.
        WebSocketClient other = new WebSocketClient(new URI("ws://127.0.0.1:" + server.wsPort() + "/?token=t-s1")) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(other.connectBlocking());
        // The dialog may come after a delay, so it is polled; its positive button must finish the
        // activity within 100 ms of looper time.
        waitFor("the account dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.account_error_message), dialogMessage(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
        other.closeBlocking();
    }
}
