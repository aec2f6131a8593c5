/*
 * Drives the player screen against the local live server, checking chat lines in both directions,
 * recovery after the server drops, personal and role-wide bans, and hiding the keyboard on a tap
 * outside the input. A second WebSocket client, opened with another token, plays a classmate and
 * records the raw frames it receives. Room messages are injected with post(), and each check waits
 * through waitFor() and idle() from the base class.
 */
package com.weldemex.eslive.athena.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.weldemex.eslive.R;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import livestub.LiveServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat, bans and the keyboard.
 */
public class ChatTest extends LiveTestBase {

    @Test
    public void chatsWithTheRoom() throws Exception {
        // Filled on the socket's own thread and read from the test thread, hence a copy-on-write
        // list.
        final List<String> frames = new CopyOnWriteArrayList<>();
        WebSocketClient classmate = new WebSocketClient(new URI("ws://127.0.0.1:" + server.wsPort() + "/?token=t-s2")) {
            public void onOpen(ServerHandshake handshake) { }
            public void onMessage(String message) { frames.add(message); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        // connectBlocking() waits for the handshake, and the assertion stops the test if it fails.
        assertTrue(classmate.connectBlocking());
        join("t-s1");
        ListView list = view(R.id.lv_chat_message);
        // Sent as post()'s sender id 100; the row shows the sender's name with the role in
        // parentheses.
        post("0102000500011", "{\"text\":\"同学们好\"}");
        waitFor("the teacher's line", () -> list.getCount() == 1);
        assertEquals("王老师（teacher）：同学们好", chatLine(0));

        ((EditText) view(R.id.et_chat_input)).setText("老师好");
        // The sent line is checked at once, with no wait for the server, and the input must be
        // empty afterwards.
        view(R.id.btn_chat_send).performClick();
        assertEquals("李雷（student）：老师好", chatLine(1));
        assertEquals("", text(R.id.et_chat_input));
        waitFor("the line at a classmate", () -> frames.toString().contains("老师好"));
        // The relayed frame carries id 101, the id the ban tests give this student.
        assertTrue(frames.toString().contains("\"fromId\":\"101\""));
        // After 500 ms more of looper time the list still has two lines, so no further line is
        // added for the sent message.
        idle(500);
        assertEquals(2, list.getCount());
        classmate.closeBlocking();

        // the socket is lost, and comes back with the server
        int httpPort = server.httpPort();
        int wsPort = server.wsPort();
        server.stop();
        // Stopping the server closes the screen's socket, which must bring up the notice.
        waitFor("the cut-off notice", () -> view(R.id.tv_chat_disconnected).getVisibility() == View.VISIBLE);
        server = new LiveServer(new File("stubs/room.json"), new File("stubs/files"), httpPort, wsPort);
        server.start();
        // The notice must go away once the screen is connected to the restarted server.
        waitFor("the notice hidden", () -> view(R.id.tv_chat_disconnected).getVisibility() == View.GONE);
    }

    @Test
    public void bansStopTheStudentFromSending() {
        join("t-s1");
        // A ban naming clientId 101 disables the send button and shows the personal ban hint; ban
        // 0 enables it again.
        post("0102000500021", "{\"clientId\":\"101\",\"ban\":1}");
        waitFor("the student's ban", () -> !view(R.id.btn_chat_send).isEnabled());
        assertEquals(activity.getString(R.string.chat_ban_hint), ((EditText) view(R.id.et_chat_input)).getHint().toString());
        post("0102000500021", "{\"clientId\":\"101\",\"ban\":0}");
        waitFor("the ban lifted", () -> view(R.id.btn_chat_send).isEnabled());

        // A teacher-only ban leaves the student's button enabled after 300 ms of looper time; a
        // student ban disables the input itself and shows the all-ban hint.
        post("0102000500031", "{\"ban\":1,\"roles\":[\"teacher\"]}");
        idle(300);
        assertTrue(view(R.id.btn_chat_send).isEnabled());
        post("0102000500031", "{\"ban\":1,\"roles\":[\"student\"]}");
        waitFor("the role's ban", () -> !view(R.id.et_chat_input).isEnabled());
        assertEquals(activity.getString(R.string.chat_all_ban_hint), ((EditText) view(R.id.et_chat_input)).getHint().toString());
        post("0102000500031", "{\"ban\":0,\"roles\":[\"student\"]}");
        waitFor("the role's ban lifted", () -> view(R.id.et_chat_input).isEnabled());
    }

    @Test
    public void aRoomBannedAtJoinBansStudentsOnly() {
        // Posted before the join, so the ban has to come from the room's state when the screen
        // opens.
        post("0102000500031", "{\"ban\":1,\"roles\":[\"student\"]}");
        join("t-s1");
        waitFor("the student banned", () -> !view(R.id.btn_chat_send).isEnabled());
        // The first screen is torn down before a teacher token opens a second one; closeAll() then
        // handles only the last controller.
        controller.pause().stop().destroy();

        join("t-t1");
        waitFor("the chat panel", () -> activity.findViewById(R.id.btn_chat_send) != null);
        // 500 ms of looper time gives a late ban the chance to land before the button is checked.
        idle(500);
        assertTrue(view(R.id.btn_chat_send).isEnabled());
    }

    @Test
    public void aTapOutsideTheInputHidesTheKeyboard() {
        join("t-s1");
        waitFor("the chat panel", () -> activity.findViewById(R.id.et_chat_input) != null);
        idle(200);
        EditText input = view(R.id.et_chat_input);
        input.requestFocus();
        shadowOf(activity).setCurrentFocus(input); // Robolectric keeps the activity's focus apart
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(input, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A tap on the send button keeps the keyboard, while one on the video container hides it.
        tapOn(view(R.id.btn_chat_send));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        tapOn(view(R.id.fl_live_container));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /**
     * Sends only an ACTION_UP at the target's centre, with down and event time both now and no
     * meta state, through the activity's dispatchTouchEvent.
     */
    private void tapOn(View target) {
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                location[0] + target.getWidth() / 2f, location[1] + target.getHeight() / 2f, 0));
    }
}
