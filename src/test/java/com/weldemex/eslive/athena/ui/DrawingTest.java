/*
 * Checks how posted drawing frames reach the screen. It covers strokes, clears and scrolls on the
 * document page, a page beyond the document, strokes, slides and clears on the blackboard strip,
 * and switching which of the two is the main view. Pixels are read straight from the bitmaps
 * behind the ImageViews' drawables and backgrounds. Strokes come from the base class's STROKE
 * template, a horizontal line at half height from 10% to 90% of the width.
 */
package com.weldemex.eslive.athena.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.weldemex.eslive.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The courseware, the blackboard and the main view.
 */
public class DrawingTest extends LiveTestBase {
    /**
     * Background colour of the first page at pixel (5, 5); BLUE is that of the second page.
     */
    private static final int YELLOW = 0xfffff4c0;
    private static final int BLUE = 0xffc8e0ff;

    @Test
    public void showsScrollsDrawsAndClearsTheCourseware() {
        // Posted before the join, so the stroke must be drawn from the room's state when the page
        // opens.
        post("0102000300011", String.format(STROKE, "#ff0000"));
        join("t-s1");
        ImageView page = view(R.id.resource_player);
        waitFor("the page", () -> page.getBackground() != null);
        assertEquals(YELLOW, bitmap(page.getBackground()).getPixel(5, 5));
        Bitmap strokes = bitmap(page.getDrawable());
        // The stroke crosses the centre at half height, so the centre pixel takes the opaque ARGB
        // form of "#ff0000".
        assertEquals(0xffff0000, strokes.getPixel(strokes.getWidth() / 2, strokes.getHeight() / 2));

        post("0102000300021", "{}");
        // A clear turns the stroke layer transparent (0) but keeps the page background; the lambda
        // reads the drawable afresh on each check.
        waitFor("the page cleared", () -> bitmap(page.getDrawable()).getPixel(strokes.getWidth() / 2, strokes.getHeight() / 2) == 0);
        assertEquals(YELLOW, bitmap(page.getBackground()).getPixel(5, 5));
        post("0102000300011", String.format(STROKE, "#0000ff"));
        waitFor("a new stroke", () -> bitmap(page.getDrawable()).getPixel(strokes.getWidth() / 2, strokes.getHeight() / 2) == 0xff0000ff);

        // a scroll within the page slides it, one to another page loads that page
        post("0102000300031", "{\"page\":0,\"delta\":0.5,\"pageBottomPos\":1.0}");
        // delta 0.5 on the shown page moves the view up; a Y below -1 allows for rounding.
        waitFor("the page slid up", () -> page.getY() < -1);
        post("0102000300031", "{\"page\":1,\"delta\":0.5,\"pageBottomPos\":0.5}");
        // page 1 is recognised by its background pixel turning BLUE.
        waitFor("the second page", () -> bitmap(page.getBackground()).getPixel(5, 5) == BLUE);
    }

    @Test
    public void aPagePastTheDocumentIsNotShown() {
        post("0102000300031", "{\"page\":5,\"delta\":0.5,\"pageBottomPos\":0.5}");
        join("t-s1");
        // A page index of 5, past the document, gives the file_not_exist toast.
        waitFor("the toast", () -> activity.getString(R.string.file_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        // with no page shown, strokes and clears change nothing and a scroll is refused too
        post("0102000300011", String.format(STROKE, "#ff0000"));
        post("0102000300021", "{}");
        post("0102000300031", "{\"page\":0,\"delta\":0.5,\"pageBottomPos\":0.5}");
        // Exactly two toasts: the stroke and the clear add none, and the refused scroll adds the
        // second.
        waitFor("the second toast", () -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void drawsSlidesAndClearsTheBlackboard() {
        join("t-s1");
        ImageView blackboard = view(R.id.bv_blackboard);
        Bitmap board = bitmap(blackboard.getDrawable());
        // a stroke of a kind it cannot draw is left out
        post("0102000200011", "{\"page\":0,\"type\":\"laser\",\"color\":\"#ff0000\",\"thick\":0.05,\"points\":[0.1,0.2,0.9,0.2]}");
        post("0102000200011", String.format(STROKE, "#00ff00"));
        waitFor("the stroke", () -> board.getPixel(board.getWidth() / 2, board.getHeight() / 2) == 0xff00ff00);
        assertEquals(0, board.getPixel(board.getWidth() / 2, board.getHeight() / 5));
        // pos 1 slides the strip to its right end, where x equals the container width minus the
        // strip width, within 2 px.
        post("0102000200021", "{\"pos\":1}");
        int end = view(R.id.fl_live_container).getWidth() - blackboard.getWidth();
        waitFor("the strip's right end", () -> Math.abs(blackboard.getX() - end) < 2);
        post("0102000200031", "{}");
        int boardColour = activity.getResources().getColor(R.color.blackboard_color);
        // A blackboard clear fills with blackboard_color rather than leaving the pixel
        // transparent.
        waitFor("the board cleared", () -> board.getPixel(board.getWidth() / 2, board.getHeight() / 2) == boardColour);
    }

    @Test
    public void switchesTheMainView() {
        join("t-s1");
        // mainView 0 shows the blackboard and makes the document invisible; 1 swaps them back.
        post("0102000100011", "{\"mainView\":0}");
        waitFor("the blackboard", () -> view(R.id.bv_blackboard).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, view(R.id.resource_player).getVisibility());
        post("0102000100011", "{\"mainView\":1}");
        waitFor("the document", () -> view(R.id.resource_player).getVisibility() == View.VISIBLE);
        assertTrue(view(R.id.bv_blackboard).getVisibility() == View.INVISIBLE);
    }
}
