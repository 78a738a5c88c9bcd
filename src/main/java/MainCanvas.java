/*
 * Owns the game loop and input for the whole program. The constructor publishes the static
 * instance, loads music and saved progress, and installs the first screen. start shows the canvas
 * and starts one thread running run, which every 50 ms passes a pending key to the current screen,
 * updates it, and repaints. keyPressed, called on the platform's thread, stores keys that run
 * consumes under the same lock. Holding a direction key produces automatic repeats. showNotify and
 * hideNotify pause the screen and control music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas  extends BaseCanvas implements Runnable {
    public static int pendingKey = 0;
    public static int heldKey = 0;
    public BaseScreen currentScreen = null;
    private boolean running = false;
    public int frameDelayMs = 50;
    public SnakeMenu resources;
    public long lastKeyTime = -1L;
    public long keyRepeatMs;
    public Runtime runtime = Runtime.getRuntime();
    public static MainCanvas instance;

    public int screenHeight;
    public int screenWidth;
    public static long freeMemory = 0L;
    public static long totalMemory = 0L;

    public MainCanvas() {
        this.setFullScreenMode(true);
        instance = this;
        this.resources = new SnakeMenu();
        this.resources.loadTrack(0);
        SaveData.loadGame();
        this.setScreen(new GameScreen((byte)0));
        this.screenHeight = this.getHeight();
        this.screenWidth = this.getWidth();
    }

    /**
     * Reports the fixed layout height rather than the device's, so screenHeight in the constructor
     * holds the layout value.
     */
    public final int getHeight() {
        return ScreenLayout.screenHeight;
    }

    public final void setScreen(BaseScreen screen) {
        // Passing the screen that is already current does nothing, so init is not repeated. The
        // old screen releases its images before the new one initialises.
        if (this.currentScreen != screen) {
            if (this.currentScreen != null) {
                this.currentScreen.releaseImages();
            }

            this.currentScreen = screen;
            screen.init();
        }

    }

    public final void start() {
        Display.getDisplay(Kernel.instance).setCurrent(this);
        if (!this.running) {
            this.running = true;
            (new Thread(this)).start();
        }

    }

    private static boolean isRepeatKey(int keyCode) {
        // Only these eight codes auto-repeat while held; every other key fires once per press.
        return keyCode == -3 || keyCode == -4 || keyCode == -1 || keyCode == -2 || keyCode == 50 || keyCode == 52 || keyCode == 56 || keyCode == 54;
    }

    public final void stop() {
        this.running = false;
    }

    public final void run() {
        while(this.running) {
            try {
                long timeStart = System.currentTimeMillis();
                // While the screen is paused, input and updates are skipped but repainting
                // continues.
                if (!this.currentScreen.paused) {
                    int key;
                    // The press is taken and cleared in one step, so a press that lands while
                    // this frame runs is handled in the next one.
                    synchronized (this) {
                        key = pendingKey;
                        pendingKey = 0;
                    }
                    this.currentScreen.setKeyCode(key);
                    if (key != 0) {
                        this.currentScreen.handleKeys();
                        this.lastKeyTime = System.currentTimeMillis();
                    }

                    this.currentScreen.update();
                    // Example: a key is held and handled at time t. The first repeat is queued
                    // after more than 600 ms, and keyRepeatMs then drops to 250, so later repeats
                    // follow roughly every 250 ms until release.
                    if (MainCanvas.isRepeatKey(heldKey) && System.currentTimeMillis() - this.lastKeyTime > this.keyRepeatMs) {
                        pendingKey = heldKey;
                        this.lastKeyTime = System.currentTimeMillis();
                        this.keyRepeatMs = 250L;
                    }
                }

                this.repaint();
                this.serviceRepaints();
                if (this.runtime.freeMemory() < 200000L) {
                    System.gc();
                }

                // A frame that took 20 ms sleeps the remaining 30 ms; a frame at or over 50 ms
                // only yields.
                long elapsed = System.currentTimeMillis() - timeStart;
                if (frameDelayMs - elapsed > 0L) {
                    Thread.sleep(this.frameDelayMs - elapsed);
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
               
            }
            MainCanvas.freeMemory = Runtime.getRuntime().freeMemory();
            MainCanvas.totalMemory = Runtime.getRuntime().totalMemory();
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // Code -10 is handled exactly like -5 by every screen.
        if (keyCode == -10) {
            keyCode = -5;
        }

        // Any key press resumes a paused screen and is then delivered as a normal key.
        if (this.currentScreen.paused) {
            this.currentScreen.setPaused(false);
        }

        pendingKey = keyCode;
        heldKey = keyCode;
        this.keyRepeatMs = 600L;
    }

    public final void keyReleased(int keyCode) {
        // Clearing heldKey stops auto-repeat in the next frame.
        heldKey = 0;
        this.lastKeyTime = -1L;
    }

    public final void paint(Graphics g) {
        try {
            this.currentScreen.paint(g);
            if (this.currentScreen.paused) {
                this.currentScreen.paintOverlay(g);
            }
        } catch (Exception ex) {
            
        }

    }

    public final int mapKey(int keyCode) {
        return KeyMapper.toGameAction(this, keyCode);
    }

    public final void showNotify() {
        // Music is restarted only when SnakeMenu records that a looping track was requested.
        if (SnakeMenu.requestedLoop) {
            this.resources.playSong(SnakeMenu.requestedTrack, true);
        }

        this.currentScreen.setPaused(false);
    }

    public final void hideNotify() {
        this.resources.releasePlayer();
        this.currentScreen.setPaused(true);
    }
    }
