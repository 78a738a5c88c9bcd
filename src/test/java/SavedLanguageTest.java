import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class SavedLanguageTest {

    @Test
    public void aLaterStartSkipsTheLanguageScreenAndLoadsTheSavedLanguage() throws Exception {
        GameHost.start();
        // What an earlier start saved; the logo reads it when it ends.
        SaveData.writeRecord("lang", "4".getBytes());
        GameHost.waitFor(() -> GameScreen.state != 0, 6000);

        // The saved language skips the language screen and goes straight to the sound question.
        assertEquals(2, GameScreen.state);
        byte[][] shown = SnakeMenu.levelText;
        SnakeMenu.loadLanguage(4);
        assertArrayEquals(SnakeMenu.levelText, shown);
    }
}
