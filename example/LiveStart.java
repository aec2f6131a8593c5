/*
 * Launches the live player activity under Robolectric with a ticket read from a JSON file named by
 * a system property. It then advances the main looper in real time until a time limit passes or
 * the activity finishes. Afterwards it prints the visible texts of the window, the latest toast
 * and any showing dialog, and writes a PNG of the window. start drives the whole run, and texts
 * walks a view tree for both the activity window and the dialog window.
 */
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldemex.eslive.athena.entity.LiveTicket;
import com.weldemex.eslive.athena.ui.AthenaLivePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the live player as its host would: reads a ticket (JSON of LiveTicket), opens
 * AthenaLivePlayerActivity with it, runs for a while, then prints what the screen shows and saves
 * a screenshot to target/live-start.png. Not a test: run it with
 * mvn -q test -Dtest=LiveStart -Dlive.ticket=FILE -Dlive.title=TITLE -Dlive.seconds=N
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveStart {

    @Test
    public void start() throws Exception {
        // The live.ticket property must name a readable file; without it getProperty returns null
        // and opening the reader throws before any activity exists.
        LiveTicket ticket = new Gson().fromJson(new FileReader(System.getProperty("live.ticket")), LiveTicket.class);
        // live.title defaults to an empty title, and Boolean.getBoolean is true only when the
        // live.mobile property is set to true, so the mobile-network flag is off by default.
        Intent intent = new Intent()
                .putExtra(AthenaLivePlayerActivity.LIVE_TICKET, ticket)
                .putExtra(AthenaLivePlayerActivity.COURSE_TITLE, System.getProperty("live.title", ""))
                .putExtra(AthenaLivePlayerActivity.IS_MOBILE_NETWORK, Boolean.getBoolean("live.mobile"));
        ActivityController<AthenaLivePlayerActivity> controller =
                Robolectric.buildActivity(AthenaLivePlayerActivity.class, intent);
        // the system applies the manifest's screen orientation; under Robolectric the host does
        controller.get().setRequestedOrientation(RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), AthenaLivePlayerActivity.class), 0)
                .screenOrientation);
        // setup runs the activity through create, start, resume and visible, so the orientation
        // requested above is already in place when the layout is first built.
        controller.setup();
        // live.seconds defaults to 5, giving a limit of 5000 ms; for example, 3 gives 3000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("live.seconds", 5);
        while (System.currentTimeMillis() < end && !controller.get().isFinishing()) {
            Thread.sleep(100);
            // Sleeping in real time and then idling the main looper by the same 100 ms gives
            // background work such as HTTP answers time to arrive, and lets their posted callbacks
            // run alongside delayed tasks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = controller.get().getWindow().getDecorView();
        System.out.println("finishing: " + controller.get().isFinishing());
        System.out.println("screen: " + texts(root, new StringBuilder()));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
        }
        // The decor view must already have a laid-out, nonzero size, because Bitmap.createBitmap
        // rejects a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target if needed so the PNG stream below can be opened.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/live-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().stop().destroy();
    }

    /**
     * Appends each nonempty TextView text as " [text]" in depth-first order and returns the same
     * builder. A view that is not VISIBLE is skipped together with its whole subtree, so hidden
     * panels add nothing.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
