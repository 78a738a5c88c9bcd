import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

/** The game started in English and a new game for each test, with the board's real dice. */
public abstract class BoardCase {

    @BeforeClass
    public static void startInEnglish() throws Exception {
        GameHost.startToMenu(0);
    }

    @Before
    public void newGame() {
        SaveData.resetGame();
        SaveData.tutorialOn = false;
        BoardScreen.cheatMode = false;
    }

    /**
     * BoardScreen.random is static, so a test that fixed the dice would pass them on to the next
     * test without this reset.
     */
    @After
    public void realDice() {
        BoardPlay.loud();
    }
}
