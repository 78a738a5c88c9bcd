import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's windowless host, as the phone does, and presses its keys.
 * Each test class runs in a JVM of its own, so the game starts once per class.
 */
public final class GameHost {
    /**
     * Codes the canvas receives for the keys; digit and symbol keys are passed as their character
     * codes, as in press('6').
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private GameHost() {
    }

    /**
     * Starts Kernel from the built JAD, with extra descriptor lines, and waits for the logo.
     */
    public static void start(String... extraJadLines) throws Exception {
        File jad = new File(System.getProperty("game.jad"));
        // A copy is made only when extra lines are given; otherwise the built descriptor is used
        // unchanged.
        if (extraJadLines.length > 0) {
            File copy = File.createTempFile("game", ".jad");
            copy.deleteOnExit();
            try (FileWriter out = new FileWriter(copy)) {
                // The extra lines are appended straight after the descriptor's own text, so that
                // text has to end with a line break or the first extra line joins its last line.
                out.write(new String(Files.readAllBytes(jad.toPath()), "UTF-8"));
                for (String line : extraJadLines) {
                    out.write(line + "\n");
                }
            }
            jad = copy;
        }
        // The system class loader loads Kernel from the test class path, so the static fields
        // these tests read belong to the running game.
        Headless.main(new String[] {"--appclassloader", "system", "Kernel", "--propertiesjad", jad.getPath()});
        // A timeout here fails the test through waitFor's assertion rather than leaving it
        // hanging.
        waitFor(() -> MainCanvas.instance != null && MainCanvas.instance.currentScreen != null, 5000);
    }

    /**
     * Starts the game and leaves the logo for the language screen, or, with a saved language, for
     * the sound question.
     */
    public static void startPastLogo(String... extraJadLines) throws Exception {
        start(extraJadLines);
        waitFor(() -> GameScreen.state != 0, 6000);
    }

    /**
     * Starts the game, picks the language at the given row, says yes to sound and waits for the
     * main menu.
     */
    public static void startToMenu(int languageRow, String... extraJadLines) throws Exception {
        startPastLogo(extraJadLines);
        for (int i = 0; i < languageRow; i++) {
            press(DOWN);
        }
        press(SELECT, SELECT);
        waitFor(() -> GameScreen.state == 4, 5000);
    }

    /** Presses a key, waits until the frame loop has handled it, and releases it. */
    public static void press(int key) {
        // The leading release clears any earlier press, so the wait below follows this press only.
        MainCanvas.instance.keyReleased(key);
        MainCanvas.instance.keyPressed(key);
        waitFor(() -> MainCanvas.instance.lastKeyTime != -1, 2000);
        MainCanvas.instance.keyReleased(key);
        // The gap keeps consecutive presses apart as separate frames' input.
        pause(60);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /**
     * Polls every 20 ms; past the deadline it fails with "timed out" instead of returning false.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static BaseScreen screen() {
        return MainCanvas.instance.currentScreen;
    }

    /**
     * Reads a private field of a game object.
     */
    public static Object field(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            // Searches the object's class and then each superclass; a name found in none ends as a
            // RuntimeException wrapping NoSuchFieldException.
            while (true) {
                try {
                    Field f = type.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
