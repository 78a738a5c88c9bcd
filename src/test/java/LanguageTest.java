/*
 * Runs a first start in a JVM of its own: the language screen shows with the shared images, both
 * fonts and five language codes, and picking a row saves it and swaps the loaded text.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class LanguageTest {

    @Test
    public void firstStartListsFiveLanguagesAndLoadsAndSavesTheChoice() throws Exception {
        GameHost.startPastLogo();
        assertEquals(1, GameScreen.state);
        assertNotNull(BaseScreen.panelImage);
        assertNotNull(BaseScreen.symbolsImage);
        assertNotNull(BaseScreen.mapImage);
        assertNotNull(SnakeMenu.fontImageLarge);
        assertNotNull(SnakeMenu.fontImageSmall);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, (byte[]) GameHost.field(GameHost.screen(), "languageCodes"));
        // Five DOWNs from row 0 and then one UP land on row 3 only if the cursor stops at row 4
        // instead of wrapping round.
        GameHost.press(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.UP);
        assertEquals(3, GameHost.field(GameHost.screen(), "languageIndex"));
        GameHost.press(GameHost.SELECT);

        assertEquals(2, GameScreen.state);
        assertEquals("3", new String(SaveData.readRecord("lang")));
        byte[][] shown = SnakeMenu.levelText;
        // Reloading language 3 must give the table already shown, while language 0 must give
        // different text, so the choice really changed what is loaded.
        SnakeMenu.loadLanguage(3);
        assertArrayEquals(SnakeMenu.levelText, shown);
        SnakeMenu.loadLanguage(0);
        assertFalse(java.util.Arrays.equals(SnakeMenu.levelText[0], shown[0]));
    }
}
