/*
 * Picks the first language, then answers no to sound with the right soft key; effects, music and
 * the music request stay off, and state 3 then gives way to the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SilentStartTest {

    @Test
    public void noTurnsEffectsAndMusicOff() throws Exception {
        GameHost.startPastLogo();
        GameHost.press(GameHost.SELECT, GameHost.SOFT_RIGHT);
        assertFalse(SaveData.effectsOn);
        assertFalse(SaveData.musicOn);
        assertFalse("no music asked for", SnakeMenu.requestedLoop);
        assertEquals(3, GameScreen.state);
        GameHost.waitFor(() -> GameScreen.state == 4, 4000);
    }
}
