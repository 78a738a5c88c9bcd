/*
 * Runs the front-end flow as a state machine on the static state field: logo, language choice,
 * sound question, splash, main menu, settings, nick entry, help, about, exit confirmation and
 * reset confirmation. setState prepares text, title and soft keys for some states, while several
 * menu selections change state directly and set those fields themselves. handleKeys feeds a
 * cheat-sequence detector, remaps digit and soft keys to navigation codes, then dispatches by
 * state. update runs the timed transitions and loads the shared images and fonts after the logo.
 * paint redraws only when needsRedraw is set, then draws the status bar and title on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and flow screen.
 *
 * This screen handles the logo, language selection, sound question and splash screens,
 * the main menu, settings, help and about pages, nickname entry and the exit
 * and reset confirmation dialogs.
 */
public final class GameScreen extends BaseScreen {

    /** One-time initialization guard. */
    public static boolean initialized = false;

    /** Main menu entries (text indices). */
    private static int[] menuItems = null;

    /**
     * This list is used when the More-Games property exists; its extra entry at position 4 (text
     * 155) is why handleKeys remaps cursor 4 to case 9 and moves later positions down by one to
     * line up with defaultItems.
     */
    private static int[] moreGamesItems = { 2, 3, 4, 5, 155, 6, 7, 8 };
    private static int[] defaultItems = { 2, 3, 4, 5, 6, 7, 8 };

    /** Encoded version text shown on the about screen. */
    private static byte[] versionBytes = null;

    /** Encoded footer text shown on the about screen. */
    private static byte[] footerBytes = null;

    /** First selectable menu entry and menu cursor position. */
    private byte menuStart = 0;
    /**
     * menuCursor indexes menuItems; menuStart is 1 when no game is in progress, which hides entry
     * 0 from the cursor.
     */
    private byte menuCursor = 0;

    /**
     * Static, so the highlighted language carries over between GameScreen instances; it indexes
     * languageCodes.
     */
    private static int languageIndex = 0;
    /**
     * Set once the main menu has been reached; on the language screen it makes Back and Select
     * return to settings instead of exiting or going on to the sound question.
     */
    private boolean gameStarted = false;

    /** Logical state of the main UI (0=logo, 1=language, 2=sound question, 3=splash, 4=menu...). */
    public static int state = 0;

    /**
     * Timestamp used for timed transitions (logo, splash screen).
     */
    private long stateStartTime = -1;

    /** Logo image drawn at boot. */
    private Image logoImage;

    /** Splash image shown before the main menu. */
    private Image splashImage;

    /**
     * -1 means no cheat input is being recorded; otherwise each key is shifted in two bits at a
     * time.
     */
    private int cheatBuffer = -1;
    private byte cheatCount = 0;

    /**
     * Nickname editor, rebuilt each time setState(4) runs.
     */
    public MultiTapInput player;
    /**
     * paint draws nothing while this is false; key handling, state changes and onActivate set it.
     */
    private boolean needsRedraw = true;

    // Values read from the application descriptor
    private static String moreGamesUrl = null;
    /**
     * One code per letter of Default-Languages; the codes index SnakeMenu's per-language text
     * arrays.
     */
    private static byte[] languageCodes;

    public final void setPaused(boolean paused) {
        super.setPaused(paused);
    }

    /**
     * Only states 2, 3, 4, 5 and 9 get setup here; any other value just sets state and requests a
     * redraw.
     */
    private void setState(int newState) {
        switch (newState) {
            case 9: // Exit confirmation
                // The text is wrapped to the screen width minus two advances of character 54, one
                // for each side.
                loadFrames(SnakeMenu.levelText[18], ScreenLayout.screenWidth - (SnakeMenu.charAdvance(54) << 1));
                setSoftKeys(134, 0, 135, 0);
                titleText = SnakeMenu.levelText[8];
                break;

            case 2: // Sound question
                loadFrames(SnakeMenu.levelText[0], ScreenLayout.screenWidth - (SnakeMenu.charAdvance(54) << 1));
                setSoftKeys(134, 0, 135, 0);
                break;

            case 3: // Splash screen
                // update leaves the splash once more than 3000 ms have passed since this time.
                stateStartTime = System.currentTimeMillis();
                setSoftKeys(-1, 0, -1, 0);
                break;

            case 4: // Main menu
                SnakeMenu.setFontSet((byte) 5);
                // With no saved nickname, levelText[150] is used as the default; the first nickLen
                // bytes are copied into a new array that feeds both the title and the editor.
                int nickLen = (SaveData.nickLength == 0) ? SnakeMenu.levelText[150].length : SaveData.nickLength;
                byte[] nickBytes = new byte[nickLen];
                System.arraycopy((SaveData.nickLength == 0) ? SnakeMenu.levelText[150] : SaveData.getNick(), 0, nickBytes,
                        0, nickLen);

                titleText = SnakeMenu.joinText(SnakeMenu.levelText[1], nickBytes, false);

                setSoftKeys(143, 0, 8, 0);
                gameStarted = true;
                // A new MultiTapInput is built on every entry to the menu, so edits that were not
                // saved are discarded.
                player = new MultiTapInput(nickBytes, false, 8, -1, -1);
                break;

            case 5: // Settings / options
                optionIndex = 0;
                setSoftKeys(148, 0, 130, 0);
                titleText = SnakeMenu.levelText[4];
                break;
        }

        state = newState;
        needsRedraw = true;
    }

    public GameScreen(byte startState) {
        // All construction setup goes through setState, so a screen built with startState 4 gets
        // the menu title and soft keys at once.
        setState(startState);
    }

    private void openMoreGames() {
        // The More-Games entry is only offered when the URL property exists, so this return guards
        // a direct call.
        if (moreGamesUrl == null) {
            return;
        }

        try {
            // When the request returns true, the player is released and the app is shut down; a
            // false result or an exception goes back to the main menu.
            boolean success = Kernel.instance.platformRequest(moreGamesUrl);
            if (success) {
                resources.releasePlayer();
                Kernel.instance.destroyApp(true);
            } else {
                setState(4);
            }
        } catch (Exception e) {
            setState(4);
        }
    }

    public final void onActivate() {
        needsRedraw = true;
    }

    public final void handleKeys() {
        needsRedraw = true;

        // Recording starts only when it is not already running, so a '#' in the middle of a
        // sequence is shifted in as an ordinary key.
        if (cheatBuffer == -1 && keyCode == 35) { // '#'
            cheatBuffer = cheatCount = 0;
        }

        if (cheatBuffer != -1) {
            // After seven keys the packed value is compared with a fixed constant, and a match
            // toggles BoardScreen.cheatMode. More keys, or a value above the constant, end
            // recording.
            cheatBuffer = (cheatBuffer << 2) | keyCode;
            cheatCount++;
            if (cheatCount == 7 && cheatBuffer == 180223) {
                BoardScreen.cheatMode = !BoardScreen.cheatMode;
            }
            if (cheatCount > 7 || cheatBuffer > 180223) {
                cheatBuffer = -1;
                cheatCount = 0;
            }
        }

        // Outside nick entry, the left soft key and key 5 act as select, key 8 as down and key 2
        // as up. Nick entry is skipped so that digits reach MultiTapInput unchanged.
        if (state != 6) {
            if (keyCode == -6 || keyCode == 53) {
                keyCode = -5;
            }
            if (keyCode == 56) {
                keyCode = -2;
            }
            if (keyCode == 50) {
                keyCode = -1;
            }
        }

        // This runs after the remap, so outside nick entry keys 2 and 8 also cancel cheat
        // recording.
        if (keyCode == -2 || keyCode == -1) {
            cheatBuffer = -1;
            cheatCount = 0;
        }

        switch (state) {
            case 4: // Main menu
                switch (keyCode) {
                    case -1: // Up
                        if (menuCursor > menuStart) {
                            menuCursor--;
                        }
                        break;
                    case -2: // Down
                        if (menuCursor < menuItems.length - 1) {
                            menuCursor++;
                        }
                        break;
                    case -5: // Select
                        int cursor = menuCursor;
                        // With the More-Games list, cursor 4 becomes case 9, and cursor 5 to 7
                        // become 4 to 6. For example, cursor 5 (text 6) selects case 4, the help
                        // screen, as in defaultItems.
                        if (moreGamesUrl != null) {
                            if (cursor == 4) {
                                cursor = 9;
                            } else if (cursor > 3) {
                                cursor--;
                            }
                        }
                        switch (cursor) {
                            case 9:
                                openMoreGames();
                                break;
                            case 2:
                                setState(5);
                                break;
                            case 5:
                                state = 8;
                                // The about text joins levelText[16], the version, levelText[17]
                                // and the footer, then wraps them to the content width.
                                resourceBytes = SnakeMenu.joinText(SnakeMenu.levelText[16], versionBytes, false);
                                resourceBytes = SnakeMenu.joinText(resourceBytes, SnakeMenu.levelText[17], true);
                                resourceBytes = SnakeMenu.joinText(resourceBytes, footerBytes, true);
                                frames = SnakeMenu.wrapText(resourceBytes, ScreenLayout.contentWidth, (byte) 4);
                                setSoftKeys(-1, 0, 130, 0);
                                titleText = SnakeMenu.levelText[7];
                                break;
                            case 6:
                                setState(9);
                                break;
                            case 1:
                                // A game in progress first asks for confirmation (state 10) before
                                // starting over. Otherwise the level screen opens directly.
                                if (SaveData.gameInProgress) {

                                    state = 10;
                                    setSoftKeys(134, 0, 135, 0);
                                    titleText = SnakeMenu.levelText[3];

                                    // The confirmation text is wrapped to a fixed width of 150 px.
                                    loadFrames(SnakeMenu.levelText[152], 150);

                                } else {
                                    MainCanvas.instance.setScreen(new LevelScreen());
                                }
                                break;
                            case 0:
                                MainCanvas.instance.setScreen(new LevelScreen());
                                break;
                            case 3:
                                state = 6;
                                // The editor gets focus so that update ticks it; with no saved
                                // nickname it starts from the default text.
                                player.setFocused(true);
                                if (SaveData.nickLength == 0) {
                                    player.setBytes(SnakeMenu.levelText[150]);
                                }
                                titleText = SnakeMenu.levelText[5];
                                loadFrames(SnakeMenu.levelText[15], ScreenLayout.screenWidth - 10);

                                setSoftKeys(139, 0, 130, 0);
                                break;
                            case 4:
                                state = 7;
                                // The help page always opens at the top; handleKeys keeps
                                // scrollPosition between 0 and 8.
                                scrollPosition = 0;
                                titleText = SnakeMenu.levelText[6];
                                setSoftKeys(-1, 0, 130, 0);
                                break;
                        }
                        break;
                    case -7: // Back
                        setState(9);
                        break;
                }
                break;

            case 5: // Settings
                switch (keyCode) {
                    case -1: // Up
                        if (optionIndex > 0) {
                            optionIndex--;
                        }
                        break;
                    case -2: // Down
                        // The language row (index 3) can be reached only when more than one
                        // language is available.
                        int maxIndex = 2;
                        if (languageCodes.length > 1) {
                            maxIndex = 3;
                        }
                        if (optionIndex < maxIndex) {
                            optionIndex++;
                        }
                        break;
                    case -5: // Select
                        if (optionIndex == 0) {
                            SaveData.effectsOn = !SaveData.effectsOn;
                        } else if (optionIndex == 1) {
                            SaveData.musicOn = !SaveData.musicOn;
                            // Turning music on restarts song 0 with the loop flag; turning it off
                            // stops the player.
                            if (SaveData.musicOn)
                                resources.playSong(0, true);
                            else
                                resources.stopPlayer(false);
                        } else if (optionIndex == 2) {
                            SaveData.tutorialOn = !SaveData.tutorialOn;
                        } else { // Language
                            // This switches state directly rather than through setState, so the
                            // language screen's labels are set by update.
                            state = 1;
                            languageIndex = 0;
                            titleText = null;
                        }
                        break;
                    case -7: // Back (soft key)
                        setState(4);
                        break;
                }
                break;

            case 1: // Language selection
                switch (keyCode) {
                    case -7: // Back
                        if (gameStarted) {
                            setState(5);
                        } else {
                            Kernel.instance.destroyApp(true);
                        }
                        break;
                    case -5: // Select
                        // The code is saved as decimal text, and update reads it back as the first
                        // byte minus '0'. For example, code 3 is stored as "3" and read back as 3.
                        // This works because the codes range from 0 to 4.
                        SnakeMenu.loadLanguage(languageCodes[languageIndex]);

                        // Store the chosen language code
                        byte langCode = languageCodes[languageIndex];

                        String languageString = langCode + "";

                        SaveData.writeRecord("lang", languageString.getBytes());
                        // From settings this returns to settings; on first run it continues to the
                        // sound question.
                        if (gameStarted) {
                            setState(5);
                        } else {
                            setState(2);
                        }
                        break;
                    case -1: // Up
                        if (languageIndex > 0) {
                            languageIndex--;
                        }
                        break;
                    case -2: // Down
                        if (languageIndex < languageCodes.length - 1) {
                            languageIndex++;
                        }
                        break;
                }
                break;

            case 2: // Sound question
                switch (keyCode) {
                    case -5: // accept
                        // Accepting turns both effects and music on and starts song 0 looping.
                        SaveData.effectsOn = true;
                        SaveData.musicOn = true;
                        resources.playSong(0, true);
                        setState(3);
                        break;
                    case -7: // decline
                        SaveData.effectsOn = false;
                        SaveData.musicOn = false;
                        setState(3);
                        break;
                }
                break;

            case 6: // Nick entry
                switch (keyCode) {
                    case -7: // Back
                        setState(4);
                        break;
                    case -6: // Save
                        // An empty nickname is not saved, and the screen stays in nick entry.
                        if (player.getBytes().length > 0) {
                            SaveData.saveNick(player.getBytes(), player.getBytes().length);
                            player.setFocused(false);
                            setState(4);
                        }
                        break;
                    default:
                        // Any key other than the two soft keys goes to the editor as the raw code.
                        player.handleKey(keyCode);
                        break;
                }
                break;

            case 7: // Help
                switch (keyCode) {
                    case -1: // Up
                        if (scrollPosition > 0) {
                            scrollPosition--;
                        }
                        break;
                    case -2: // Down
                        // The help page scrolls by at most 8 steps.
                        if (scrollPosition < 8) {
                            scrollPosition++;
                        }
                        break;
                    case -7: // Back
                        setState(4);
                        break;
                }
                break;

            case 8: // About
                if (keyCode == -7) {
                    setState(4);
                }
                break;

            case 9: // Exit confirmation
                switch (keyCode) {
                    case -5:

                        Kernel.instance.destroyApp(true);

                        break;
                    case -7: // Back

                        setState(4);
                        break;
                }
                break;

            case 10: // Reset game
                switch (keyCode) {
                    case -5: // Continue option
                        // The saved game is reset before the level screen opens, so the new screen
                        // starts from fresh data.
                        SaveData.resetGame();

                        MainCanvas.instance.setScreen(new LevelScreen());
                        break;
                    case -7: // Back
                        setState(4);
                }
                break;
        }
    }

    public final void init() {
        optionIndex = 0;
        // Entry 0 is selectable only while a game is in progress; otherwise the cursor starts on
        // entry 1.
        menuStart = (byte) (SaveData.gameInProgress ? 0 : 1);
        menuCursor = menuStart;

        // initialized is static, so only the first GameScreen reads the properties and builds
        // menuItems and languageCodes; later instances reuse those static fields.
        if (!initialized) {
            try {
                initialized = true;

                SaveData.loadNick();

                logoImage = Image.createImage("/logo.png");

                String version = Kernel.instance.getAppProperty("MIDlet-Version");
                String soundOn = Kernel.instance.getAppProperty("SOUND_ENABLED");
                String musicOn = Kernel.instance.getAppProperty("MUSIC_ENABLED");
                // SOUND_ENABLED drives effectsOn and MUSIC_ENABLED drives musicOn. Each flag is on
                // only for the exact value "ON".
                SaveData.effectsOn = soundOn != null && soundOn.equals("ON");
                SaveData.musicOn = musicOn != null && musicOn.equals("ON");


                String availableLangs = Kernel.instance.getAppProperty("Default-Languages");
                moreGamesUrl = Kernel.instance.getAppProperty("More-Games");


                // The list choice also fixes the cursor remapping in handleKeys and the viewport
                // rules in paint.
                menuItems = moreGamesUrl != null ? moreGamesItems : defaultItems;

                // Without a MIDlet-Version property, encodedScoreLabel is shown in place of the
                // version.
                versionBytes = (version != null) ? SnakeMenu.encodeText(version) : SnakeMenu.encodedScoreLabel;
                footerBytes = SnakeMenu.encodedFooter;

                if (availableLangs == null) {
                    // The default "EFIGS" yields five codes, 0 to 4.
                    availableLangs = "EFIGS";
                }

                languageCodes = new byte[availableLangs.length()];
                for (int i = 0; i < availableLangs.length(); i++) {
                    // A letter not in the switch leaves its slot at the array default of 0.
                    switch (availableLangs.charAt(i)) {
                        case 'E':
                            languageCodes[i] = 0;
                            break;
                        case 'F':
                            languageCodes[i] = 1;
                            break;
                        case 'I':
                            languageCodes[i] = 2;
                            break;
                        case 'G':
                            languageCodes[i] = 3;
                            break;
                        case 'S':
                            languageCodes[i] = 4;
                            break;
                    }
                }
            } catch (Exception e) {
            }
            // This time starts the logo phase, which update ends after 3000 ms.
            stateStartTime = System.currentTimeMillis();
        } else {
            // On re-entry to the main menu, sound 0 restarts if musicOn is set.
            if (state == 4) {
                if (SaveData.musicOn) {
                    resources.playSong(0, true);
                }
            }
        }
    }

    public final void releaseImages() {
        // Only this screen's own images are dropped; the static shared images stay loaded.
        logoImage = null;
        splashImage = null;
    }

    public final void update() {
        int savedLanguage;

        switch (state) {
            case 0: // Logo
                long elapsed = System.currentTimeMillis() - stateStartTime;
                // The logo stays up for more than 3000 ms, then the shared images and both fonts
                // are loaded and the large font is made current.
                if (elapsed > 3000L) {

                    try {
                        // An exception here skips the remaining loads in this block, but the
                        // language step below still runs.
                        splashImage = Image.createImage("/splash.png");

                        panelImage = Image.createImage("/frame.png");
                        statueImage = Image.createImage("/statue.png");
                        symbolsImage = Image.createImage("/symbols.png");
                        mapImage = Image.createImage("/map.png");
                        gradientImage = Image.createImage("/gradiant.png");

                        SnakeMenu.fontImageLarge = Image.createImage("/fontbig.png");
                        SnakeMenu.fontImageSmall = Image.createImage("/fontsmall.png");
                        SnakeMenu.fontImage = SnakeMenu.fontImageLarge;
                    } catch (Exception e) {
                    }

                    byte[] langRecord = SaveData.readRecord("lang");

                    if (langRecord != null) {
                        // The record holds one decimal digit, so its first byte minus '0' gives
                        // the language code.
                        savedLanguage = langRecord[0] - '0';
                    } else {
                        savedLanguage = 0;
                    }

                    // Without a saved language and with several available, show the
                    // language selection; otherwise load the saved or the only language.

                    if (langRecord == null && languageCodes.length > 1) {
                        // Language selection is shown only when nothing is saved and more than one
                        // language is available. Otherwise a saved code is loaded, or the single
                        // available code when nothing is saved.
                        setState(1);

                    } else {

                        SnakeMenu.loadLanguage((langRecord == null && languageCodes.length == 1) ? languageCodes[0]
                                : savedLanguage);

                        setState(2);

                    }

                }
                break;

            case 1: // Language selection

                // The labels come from per-language arrays indexed by the highlighted language, so
                // they appear in that language. The returned change flag is then overwritten so
                // that this state redraws on every update.
                needsRedraw = setSoftKeyLabels(
                        SnakeMenu.encodedMenuNames[languageCodes[languageIndex]],
                        0,
                        gameStarted ? SnakeMenu.encodedButtonTexts[languageCodes[languageIndex]] :
                                SnakeMenu.encodedHints[languageCodes[languageIndex]],
                        0);

                needsRedraw = true;

                break;

            case 3: // Splash delay
                long elapsedTime = System.currentTimeMillis() - stateStartTime;
                if (elapsedTime > 3000L) {
                    setState(4);
                }
                break;

            case 6: // Nick entry
                // While the editor has focus, it is ticked and redrawn on every update.
                if (player.focused) {
                    player.tick();
                    needsRedraw = true;
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        // A frame is skipped entirely unless something has requested a redraw.
        if (!needsRedraw)
            return;
        needsRedraw = false;

        int i = 0;
        int j = 0;

        // The whole screen is cleared to black before the state's content is drawn.
        g.setColor(0);
        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
        g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

        switch (state) {
            case 1: // Language selection

                SnakeMenu.drawFrame(g, 0);
                g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                g.setColor(0x00DEB64A);
                SnakeMenu.setFontSet((byte) 5);

                j = ScreenLayout.screenWidth >> 1;

                // The highlight bar width comes from the first language's help text plus 4 px and
                // is used for every row.
                int maxW = SnakeMenu.measureText(SnakeMenu.encodedHelpText[languageCodes[0]]) + 4;

                // The block is centred on midY. For example, with 5 languages and a glyphHeight of
                // 12, (5+3)>>1 = 4 rows of 14 px start 56 px above midY.
                i = ScreenLayout.midY - (languageCodes.length + 3 >> 1) * (SnakeMenu.glyphHeight + 2);
                SnakeMenu.drawText(g, SnakeMenu.encodedHelpText[languageCodes[languageIndex]],
                        ScreenLayout.screenWidth >> 1, i, 17);
                i += SnakeMenu.glyphHeight + 2 + ScreenLayout.tileSize;

                if (languageIndex > 0) {
                    SnakeMenu.drawArrow(g, j, i - SnakeMenu.glyphHeight, false);
                }

                for (int k = 0; k < languageCodes.length; k++) {
                    if (k == languageIndex) {
                        // The selected row gets an outer rectangle in the current colour and an
                        // inner one in a darker colour behind the text.
                        g.setClip(j - 1 - (maxW >> 1), i - 4, maxW + 2, SnakeMenu.glyphHeight + 2);
                        g.fillRect(j - 1 - (maxW >> 1), i - 4, maxW + 2, SnakeMenu.glyphHeight + 2);
                        g.setColor(0x00785A2C);
                        g.fillRect(j - (maxW >> 1), i - 3, maxW, SnakeMenu.glyphHeight);
                    }
                    SnakeMenu.drawText(g, SnakeMenu.encodedTitles[languageCodes[k]], ScreenLayout.screenWidth >> 1, i,
                            17);
                    i += SnakeMenu.glyphHeight + 2;
                }

                if (languageIndex < languageCodes.length - 1) {
                    SnakeMenu.drawArrow(g, j, i, true);
                }
                break;

            case 2: // Sound question
            case 8: // About

            case 9: // Exit confirmation

            case 10: // Reset game confirmation dialog
                // These four states share one layout: a frame with the wrapped lines centred on
                // the screen.
                SnakeMenu.drawFrame(g, 0);
                SnakeMenu.setFontSet((byte) 5);
                SnakeMenu.drawLines(g, frames, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3, 2);
                break;

            case 3: // Splash
                g.drawImage(splashImage, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3);
                break;

            case 0: // Logo
                g.drawImage(logoImage, ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight >> 1, 3);

                g.setColor(0x00FFFFFF);
                // A white 10x10 square is drawn at x 342 at the top edge over the logo.
                g.fillRect(342, 0, 10, 10);
                break;

            case 4: // Main menu
                // With the More-Games list, one entry is left out of the width measurement and the
                // vertical centring.
                int menuCount = moreGamesUrl == null ? menuItems.length : menuItems.length - 1;
                int menuY = 0;
                int menuW = 0;
                SnakeMenu.setFontSet((byte) 5);

                for (int m = 0; m < menuCount; m++) {
                    int w = SnakeMenu.measureText(SnakeMenu.levelText[menuItems[m]]);
                    if (menuW < w) {
                        menuW = w;
                    }
                }

                menuW += 4;

                j = 4 + ScreenLayout.tenPercentWidth;
                i = ScreenLayout.midY - (menuCount >> 1) * (SnakeMenu.glyphHeight + 2);

                SnakeMenu.drawFrame(g, 1);
                // Five entries are visible at a time. With defaultItems and menuStart 1, cursor 4
                // moves the window to start at 2 and show entries 2 to 6. With the More-Games
                // list, cursor 5 or above starts it at 3, showing entries 3 to 7.
                int viewportTop = menuStart;
                if (menuCursor >= 3 + menuStart) {
                    viewportTop = 1 + menuStart;
                }

                if (menuStart == 0 && menuCursor >= 4) {
                    viewportTop = 2;
                }
                if (moreGamesUrl != null && menuCursor >= 5) {
                    viewportTop = 3;
                }
                if (menuCursor > menuStart) {
                    SnakeMenu.drawArrow(g, j + (menuW >> 1), i - SnakeMenu.glyphHeight, false);
                }

                g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

                // Each visible row advances glyphHeight + 4, and the row at the cursor gets the
                // two-tone highlight.
                for (int m = viewportTop, c = 0; m < viewportTop + 5; m++, c++) {
                    if (c == menuCursor - viewportTop) {
                        g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                        g.setColor(0x00DEB64A);
                        g.fillRect(j - 3, i - 4, menuW + 2, SnakeMenu.glyphHeight + 2);
                        g.setColor(0x00785A2C);
                        g.fillRect(j - 2, i - 3, menuW, SnakeMenu.glyphHeight);
                    }
                    SnakeMenu.drawText(g, SnakeMenu.levelText[menuItems[m]], j, i, 20);
                    i += SnakeMenu.glyphHeight + 4;
                }

                // A down arrow is drawn while the cursor is not on the last entry.
                if (menuCursor < menuItems.length - 1) {
                    SnakeMenu.drawArrow(g, j + (menuW >> 1), i, true);
                }
                break;

            case 5: // Settings menu
                SnakeMenu.drawFrame(g, 1);
                // The language row is included only when more than one language is available.
                SnakeMenu.drawMenu(g, optionIndex, 4 + ScreenLayout.tenPercentWidth, languageCodes.length > 1);
                break;

            case 6: // Nick entry
                SnakeMenu.drawFrame(g, 0);
                // The prompt lines sit three glyph heights above the centre, and the input field
                // is drawn centred on midY.
                i = ScreenLayout.midY - 3 * SnakeMenu.glyphHeight;
                j = ScreenLayout.screenWidth >> 1;
                SnakeMenu.setFontSet((byte) 5);
                SnakeMenu.drawLines(g, frames, j, i, 17, 0);

                i = ScreenLayout.midY - (SnakeMenu.glyphHeight >> 1);
                player.paint(g, ScreenLayout.screenWidth >> 1, i, 1);
                break;

            case 7: // Help screen
                SnakeMenu.drawHelpPage(g, scrollPosition);
                break;

        }

        // The status bar and title are drawn after the state's content so that they appear on top.
        drawStatusBar(g);
        drawTitle(g);

        // This label is drawn on every screen state whenever BoardScreen.cheatMode is set.
        if (BoardScreen.cheatMode) {
            SnakeMenu.setFontSet((byte) 6);
            SnakeMenu.drawText(g, SnakeMenu.encodeText("Cheat mode"), ScreenLayout.screenWidth >> 1, 30, 17);
        }
    }
}
