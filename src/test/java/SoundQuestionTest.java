/*
 * Picks the first language and answers yes to sound. State 3 must last past two seconds, then give
 * way within three more to a menu whose title joins entry 1 with the default name.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SoundQuestionTest {

    @Test
    public void yesTurnsEffectsAndMusicOnAndPlaysTheMenuMusicThenSplashThenMenu() throws Exception {
        GameHost.startPastLogo();
        GameHost.press(GameHost.SELECT);
        assertEquals(2, GameScreen.state);
        // Effects, music and the track request are cleared first, so the values checked after
        // SELECT can only come from the yes.
        SaveData.effectsOn = SaveData.musicOn = false;
        SnakeMenu.requestedTrack = -1;
        GameHost.press(GameHost.SELECT);
        assertTrue(SaveData.effectsOn);
        assertTrue(SaveData.musicOn);
        assertEquals(0, SnakeMenu.requestedTrack);
        assertTrue(SnakeMenu.requestedLoop);
        assertEquals(3, GameScreen.state);
        GameHost.pause(2000);
        assertEquals(3, GameScreen.state);
        GameHost.waitFor(() -> GameScreen.state == 4, 3000);
        assertArrayEquals(SnakeMenu.joinText(SnakeMenu.levelText[1], SnakeMenu.levelText[150], false), GameHost.screen().titleText);
    }
}
