/*
 * Starts the game with a More-Games line added to the descriptor and records every text shown in
 * MicroEmulator's messages; the listener is added before the start so that no message is missed.
 * That line gives an eighth menu item, with entry 155 at index 4. Choosing it must keep the menu
 * and the MIDlet running and pass the address on in a message.
 */
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MoreGamesTest {

    @Test
    public void moreGamesHandsTheAddressToThePhoneAndStaysOnTheMenu() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        Message.addListener((level, title, text, error) -> told.add(text));
        GameHost.startToMenu(0, "More-Games: http://localhost/games");
        int[] items = (int[]) GameHost.field(GameHost.screen(), "menuItems");
        assertEquals(8, items.length);
        assertEquals(155, items[4]);
        GameHost.press(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.SELECT);
        assertEquals(4, GameScreen.state);
        assertEquals(Kernel.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
        assertTrue(told.toString(), told.stream().anyMatch(text -> text.endsWith("http://localhost/games")));
    }
}
