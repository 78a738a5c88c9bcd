import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void leavesTheLogoForTheLanguageScreenWithTheArtLoaded() throws Exception {
        GameHost.start();
        assertEquals(0, GameScreen.state);
        assertEquals(352, MainCanvas.instance.getWidth());
        GameHost.waitFor(() -> GameScreen.state != 0, 6000);
        assertEquals(1, GameScreen.state);
        assertNotNull(BaseScreen.panelImage);
        assertNotNull(BaseScreen.symbolsImage);
        assertNotNull(BaseScreen.mapImage);
        assertNotNull(SnakeMenu.fontImageLarge);
        assertNotNull(SnakeMenu.fontImageSmall);
        assertTrue(SnakeMenu.charAdvance(32) > 0);
    }
}
