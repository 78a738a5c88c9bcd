/*
 * Drives LevelScreen, the screen between the menu and the board, in a game started once in English
 * and left on the menu. Before each test cheat mode is turned off and progress is reset.
 * openLevelScreen writes level and chaptersSeen into SaveData before building the screen, and that
 * pair decides whether it opens on a chapter story (state 2) or on the map (state 1).
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelTest {

    @BeforeClass
    public static void startInEnglish() throws Exception {
        GameHost.startToMenu(0);
    }

    @Before
    public void newProgress() {
        BoardScreen.cheatMode = false;
        SaveData.resetGame();
    }

    /**
     * Reads the level screen's own private state field, which is separate from the static
     * GameScreen.state.
     */
    private static int state() {
        return (Integer) GameHost.field(GameHost.screen(), "state");
    }

    private static LevelScreen openLevelScreen(int level, int chaptersSeen) {
        SaveData.level = (byte) level;
        SaveData.chaptersSeen = (byte) chaptersSeen;
        // SaveData is filled in before setScreen, so the new screen already sees the level and
        // chapter count it is meant to open with.
        MainCanvas.instance.setScreen(new LevelScreen());
        return (LevelScreen) GameHost.screen();
    }

    @Test
    public void newGameOpensTheLevelScreenAtOnceOrAfterConfirmingTheReset() {
        // With no game in progress, SELECT on the menu's starting row goes straight to the level
        // screen without asking.
        MainCanvas.instance.setScreen(new GameScreen((byte) 4));
        GameHost.press(GameHost.SELECT);
        assertTrue(GameHost.screen() instanceof LevelScreen);

        SaveData.level = 5;
        SaveData.gameInProgress = true;
        // With a game in progress, New Game is one row down and asks first in state 10. The right
        // soft key backs out to the menu with level 5 kept, and confirming resets the level to 0.
        MainCanvas.instance.setScreen(new GameScreen((byte) 4));
        GameHost.press(GameHost.DOWN, GameHost.SELECT);
        assertEquals(10, GameScreen.state);
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(4, GameScreen.state);
        assertEquals(5, SaveData.level);
        GameHost.press(GameHost.SELECT, GameHost.SELECT);
        assertTrue(GameHost.screen() instanceof LevelScreen);
        assertEquals(0, SaveData.level);
    }

    @Test
    public void chapterStoryLightsWordsInTimePageByPageThenTheMapFollows() {
        // Level 7 with one chapter seen opens on the story.
        LevelScreen screen = openLevelScreen(7, 1);
        assertEquals(2, state());
        int[] delays = (int[]) GameHost.field(screen, "delays");
        int[] wordStarts = (int[]) GameHost.field(screen, "wordStarts");
        assertTrue(wordStarts.length > 1);
        // The last entry of wordStarts equals the number of delays, so there is one delay for each
        // word of the story.
        assertEquals(delays.length, wordStarts[wordStarts.length - 1]);
        assertEquals(0, GameHost.field(screen, "wordIndex"));
        // The delays count from the start of the story: after the fourth word's delay plus 100 ms,
        // at least four words are lit but not all of them.
        GameHost.pause(delays[3] + 100);
        int lit = (Integer) GameHost.field(screen, "wordIndex");
        assertTrue(lit >= 4 && lit < delays.length);

        // The story clock runs ahead, so the words light one a frame.
        screen.stateTime = -delays[delays.length - 1];
        // Because every delay has already passed, wordIndex climbs by one each frame, which lets
        // the test catch the page turning to 1 once wordIndex passes wordStarts[0].
        GameHost.waitFor(() -> (Integer) GameHost.field(screen, "wordIndex") > wordStarts[0], 10000);
        assertEquals(1, GameHost.field(screen, "pageIndex"));
        // After the last word lights, the screen stays in the story for a moment, then moves to
        // the map within 2.5 seconds and counts the chapter as seen.
        GameHost.waitFor(() -> (Integer) GameHost.field(screen, "wordIndex") == delays.length, 10000);
        assertEquals(2, state());
        GameHost.waitFor(() -> state() == 1, 2500);
        assertEquals(2, SaveData.chaptersSeen);
    }

    @Test
    public void skipLeavesTheStoryForTheMapAndASeenChapterGoesStraightToTheMap() {
        // The left soft key skips the story at level 14 and raises chaptersSeen from 2 to 3.
        // Reopened with 3 seen, the same level goes straight to the map.
        openLevelScreen(14, 2);
        assertEquals(2, state());
        GameHost.press(GameHost.SOFT_LEFT);
        assertEquals(1, state());
        assertEquals(3, SaveData.chaptersSeen);
        openLevelScreen(14, 3);
        assertEquals(1, state());
    }

    @Test
    public void mapShowsNickChapterAndItsNameAndPlayOpensTheBoard() {
        LevelScreen screen = openLevelScreen(9, 2);
        assertEquals(1, state());
        // The expected map text is built the way the screen builds it: entry 46 with the nick
        // marker replaced by the default name in entry 150, then entry 47 with chapter 2 filled
        // in, then entry 49.
        byte[] text = SnakeMenu.replaceBytes(SnakeMenu.levelText[46], SnakeMenu.nickMarker, SnakeMenu.levelText[150]);
        text = SnakeMenu.joinText(text, SnakeMenu.replaceBytes(SnakeMenu.levelText[47], SnakeMenu.chapterMarker, SnakeMenu.encodeNumber(2)), true);
        text = SnakeMenu.joinText(text, SnakeMenu.levelText[49], false);
        assertArrayEquals(text, screen.resourceBytes);

        // The right soft key leaves the map for the menu. SELECT there continues back to the map,
        // and SELECT on the map opens the board.
        GameHost.press(GameHost.SOFT_RIGHT);
        assertEquals(4, GameScreen.state);
        GameHost.press(GameHost.SELECT);
        assertTrue("continue comes to the map", GameHost.screen() instanceof LevelScreen);
        assertEquals(1, state());
        GameHost.press(GameHost.SELECT);
        assertTrue(GameHost.screen() instanceof BoardScreen);
    }

    @Test
    public void hidingTheGamePausesTheLevelScreenUntilSelect() {
        openLevelScreen(3, 1);
        // hideNotify pauses the screen in state 3. showNotify clears paused but keeps state 3, so
        // only SELECT brings back the map.
        MainCanvas.instance.hideNotify();
        assertEquals(3, state());
        assertTrue(GameHost.screen().paused);
        MainCanvas.instance.showNotify();
        assertFalse(GameHost.screen().paused);
        assertEquals(3, state());
        GameHost.press(GameHost.SELECT);
        assertEquals(1, state());
    }

    @Test
    public void aDamagedProgressRecordResetsTheGame() {
        // A two-byte Game record counts as damaged, so loadGame resets level and bonus; bonus
        // starts at 77 so that the reset can be seen.
        SaveData.bonus = 77;
        SaveData.writeRecord("Game", new byte[] {12, 0});
        SaveData.loadGame();
        assertEquals(0, SaveData.level);
        assertEquals(0, SaveData.bonus);
    }

    @Test
    public void cheatModeMovesTheLevelWithSixAndFour() {
        // '6' moves the level only in cheat mode. Three presses from 40 end at 41, not 43, and two
        // '4' presses from 1 end at 0, not -1.
        openLevelScreen(40, 6);
        GameHost.press('6');
        assertEquals("only in cheat mode", 40, SaveData.level);
        BoardScreen.cheatMode = true;
        GameHost.press('6', '6', '6');
        assertEquals(41, SaveData.level);
        SaveData.level = 1;
        GameHost.press('4', '4');
        assertEquals(0, SaveData.level);
    }
}
