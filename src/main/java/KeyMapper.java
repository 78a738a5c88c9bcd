/*
 * Translates a device key code into a game action number for a Canvas. With useNativeActions set,
 * the platform's getGameAction decides alone; otherwise the fixed keyMap table, filled once in the
 * static block, is searched first and the platform is asked only for codes missing from it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
    public static final int[][] keyMap;
    public static boolean useNativeActions;

    /**
     * Every path returns a number: 999 comes back whenever getGameAction throws for the code, so
     * callers never see the exception.
     */
    public static int toGameAction(Canvas canvas, int keyCode) {
        if (KeyMapper.useNativeActions) {
            try {
                return canvas.getGameAction(keyCode);
            } catch (Exception ex) {
                System.out.println("invalid getGameAction key");
                return 999;
            }
        } else {
            // Linear scan where the first row with a matching key code wins, so a repeated key
            // code further down the table would never be reached.
            for(int i = 0; i < KeyMapper.keyMap.length; ++i) {
                if (KeyMapper.keyMap[i][0] == keyCode) {
                    return KeyMapper.keyMap[i][1];
                }
            }

            int action = 999;

            try {
                action = canvas.getGameAction(keyCode);
            } catch (Exception ex) {
               
            }

            return action;
        }
    }

    static {
        // Pairs of key code and game action
        keyMap = new int[][]{
            {-1, 1}, {-4, 5}, {-2, 6}, {-3, 2}, 
            {-6, 0}, {-7, 0}, {-5, 8}, 
            {-10, 8}, {49, 0}, {50, 1}, {51, 0}, 
            {52, 2}, {53, 8}, {54, 5}, {55, 9}, 
            {56, 6}, {57, 10}, {48, 0}, {42, 11}, 
            {35, 12}
        };
        KeyMapper.useNativeActions = false;
        int[][] mappings = {
            {0, Canvas.KEY_NUM1}, {1, Canvas.KEY_NUM2}, {2, Canvas.KEY_NUM4}, {8, Canvas.KEY_NUM5}, 
            {5, Canvas.KEY_NUM6}, {9, Canvas.KEY_NUM7}, {6, Canvas.KEY_NUM8}, {10, Canvas.KEY_NUM9}, 
            {11, Canvas.KEY_STAR}, {12, Canvas.KEY_POUND}
        };
        new Hashtable();
        new Hashtable();
        new Hashtable();
    }
    }
