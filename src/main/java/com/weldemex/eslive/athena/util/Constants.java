package com.weldemex.eslive.athena.util;

public class Constants {
    /**
     * The blackboard's size in thousandths, set by the player screen from the display width.
     */
    public static float RATIO_WIDTH;
    public static float RATIO_HEIGHT;
}
