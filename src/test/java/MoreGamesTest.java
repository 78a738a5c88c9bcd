import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MoreGamesTest {

    @Test
    public void moreGamesHandsTheAddressToThePhoneAndStaysOnTheMenu() throws Exception {
        GameHost.startToMenu(0, "More-Games: http://localhost/games");
        int[] items = (int[]) GameHost.field(GameHost.screen(), "menuItems");
        assertEquals(8, items.length);
        assertEquals(155, items[4]);
        GameHost.press(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.SELECT);
        assertEquals(4, GameScreen.state);
        assertEquals(Kernel.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
