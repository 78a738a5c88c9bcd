/*
 * Runs the screen shown between levels, driven by a small state value. init either starts a timed
 * story (state 2) or goes straight to the chapter map (state 1). In state 2, update reveals one
 * word at a time from per-word delays, and paint draws the current page of wrapped lines. State 3
 * is the paused view. Keys move between states or hand control to another screen through
 * MainCanvas.instance. SaveData supplies the level and chapter counters and is updated as chapters
 * are seen.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends BaseScreen {
    private int hits = 0;
    private int wordIndex = 0;
    private int streak = 0;
    private int pageIndex = 0;
    /**
     * Story text as wrapped lines; a page is a run of up to ten consecutive lines.
     */
    private byte[][] lines;
    /**
     * Reveal time of each word in milliseconds, counted from lastTime plus stateTime rather than
     * from the previous word.
     */
    private int[] delays;
    /**
     * Entry p holds the total number of words on pages 0 through p, which is the word index at
     * which the next page begins.
     */
    private int[] wordStarts;
    private int[] pageLengths;
    private int pageCount = 0;
    private long lastTime = 0L;
    private int state = 0;
    public long stateTime = 0L;
    public boolean dirty = true;
    public boolean redraw = true;

    /**
     * State 1 builds the chapter message from three text entries: the nick (or entry 150 when none
     * is stored), the chapter number, and one entry per chapter. For level 15 the number is 15/7+1
     * = 3 and the extra text is entry 48+2 = 50.
     */
    private void enterState(byte newState) {
        this.state = newState;
        if (newState == 1) {
            this.resourceBytes = SaveData.nickLength == 0 ? SnakeMenu.levelText[150] : SaveData.getNick();
            this.resourceBytes = SnakeMenu.replaceBytes(SnakeMenu.levelText[46], SnakeMenu.nickMarker, this.resourceBytes);
            this.resourceBytes = SnakeMenu.joinText(this.resourceBytes, SnakeMenu.replaceBytes(SnakeMenu.levelText[47], SnakeMenu.chapterMarker, SnakeMenu.encodeNumber(SaveData.level / 7 + 1)), true);
            this.resourceBytes = SnakeMenu.joinText(this.resourceBytes, SnakeMenu.levelText[48 + SaveData.level / 7], false);
            this.frames = SnakeMenu.wrapText(this.resourceBytes, ScreenLayout.contentRight - 14, (byte)0);
            this.setSoftKeys(133, 0, 130, 0);
        } else if (newState == 3) {
            this.setSoftKeys(10, 0, -1, -1);
        }

    }

    /**
     * Pausing always switches to state 3, so any partly shown story is abandoned and must be
     * restarted through init.
     */
    public final void setPaused(boolean paused) {
        super.setPaused(paused);
        if (paused) {
            this.enterState((byte)3);
        }

    }

    public final void handleKeys() {
        // In cheat mode, keys 6 and 4 move the level between 0 and 41.
        if (BoardScreen.cheatMode) {
            if (this.keyCode == 54 && SaveData.level < 41) {
                SaveData.level = (byte)(SaveData.level + 1);
            }

            if (this.keyCode == 52 && SaveData.level > 0) {
                SaveData.level = (byte)(SaveData.level - 1);
            }
        }

        // On the map, key -7 and the confirm keys each leave for a different screen; every other
        // key is ignored.
        if (this.state == 1) {
            switch (this.keyCode) {
                case -7 -> {
                    MainCanvas.instance.setScreen(new GameScreen((byte)4));
                    return;
                }
                case -6, -5, 53 -> {
                    MainCanvas.instance.setScreen(new BoardScreen());
                    return;
                }
                default -> {
                    return;
                }
            }
        } else if (this.state == 3) {
            switch (this.keyCode) {
                // init re-runs the start-up decision, so a story interrupted by a pause restarts
                // from its first word and music.
                case -6, -5, 53 -> this.init();
                default -> {
                }
            }
        } else {
            switch (this.keyCode) {
                case -6, -5, 53 -> {
                    // Confirm during the story skips it; after the final level (42) the whole game
                    // is reset instead of showing the map.
                    if (SaveData.level == 42) {
                        SaveData.resetGame();
                        MainCanvas.instance.setScreen(new GameScreen((byte)4));
                        return;
                    }

                    // Raising chaptersSeen makes the init test fail for this chapter, so the same
                    // story is not replayed the next time this level is entered.
                    SaveData.chaptersSeen = (byte)(SaveData.chaptersSeen + 1);
                    this.enterState((byte)1);
                    this.resources.stopPlayer(true);
                }
                default -> {
                }
            }
        }

    }

    public final void update() {
        if (this.state == 2) {
            long currentTime = System.currentTimeMillis();
            // After the last word the text stays on screen for 2000 ms, measured from the moment
            // that word appeared, before continuing exactly as a skip would.
            if (this.wordIndex >= this.delays.length) {
                if (currentTime - this.lastTime >= 2000L) {
                    if (SaveData.level == 42) {
                        SaveData.resetGame();
                        MainCanvas.instance.setScreen(new GameScreen((byte)4));
                        return;
                    }

                    this.enterState((byte)1);
                    SaveData.chaptersSeen = (byte)(SaveData.chaptersSeen + 1);
                }

                return;
            }

            // lastTime stays 0 until startStory sets it, so no word is revealed before the story
            // has been loaded.
            if (this.lastTime > 0L && currentTime - (this.lastTime + this.stateTime) >= this.delays[this.wordIndex]) {
                // When the word index reaches the cumulative count for the current page, the page
                // turns. The streak restarts, so it counts only the words shown on the page being
                // drawn, and a full redraw is requested.
                if (this.wordStarts[this.pageIndex] == this.wordIndex) {
                    this.streak = 0;
                    ++this.pageIndex;
                    ++this.hits;
                    this.redraw = this.dirty = true;
                }

                ++this.streak;
                ++this.wordIndex;
                this.dirty = true;
                if (this.wordIndex >= this.delays.length) {
                    this.lastTime = System.currentTimeMillis();
                }
            }
        }

    }

    public final void init() {
        SaveData.gameInProgress = true;
        // A story plays only on the first level of a chapter whose number equals chaptersSeen, or
        // on level 42. For example, level 14 with chaptersSeen 2 plays chapter 2; once it has been
        // seen, chaptersSeen is 3 and level 14 goes straight to the map.
        if (SaveData.level % 7 == 0 && SaveData.level / 7 == SaveData.chaptersSeen || SaveData.level == 42) {
            this.hits = this.wordIndex = this.streak = this.pageIndex = 0;
            this.redraw = this.dirty = true;
            this.state = 2;
            this.startStory(SaveData.level / 7);
            this.setSoftKeys(138, 0, -1, 0);
            if (SaveData.level == 42) {
                SaveData.finished = true;
                SaveData.saveGame();
            }
        } else {
            this.resources.stopPlayer(true);
            this.enterState((byte)1);
        }

    }

    public final void releaseImages() {
    }

    public final void paint(Graphics view) {
        if (this.state == 1) {
            SnakeMenu.drawFrame(view, 2);
            view.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            view.drawImage(this.mapImage, ScreenLayout.offsetX, ScreenLayout.offsetY, 20);
            SnakeMenu.drawPanel(view, 4, 4, ScreenLayout.contentRight, 140, 0);

            int i;
            // Each level contributes two points read from levelData at offset 1545 as signed byte
            // pairs converted to 0..255. Even points draw a 10x10 piece of panelImage, and odd
            // points below 81 draw a 4x4 pure red square.
            for(i = 0; i < SaveData.level * 2; ++i) {
                int px = SnakeMenu.levelData[1545 + i * 2];
                int py = SnakeMenu.levelData[1545 + i * 2 + 1];
                if (py < 0) {
                    py = 256 + py;
                }

                if (px < 0) {
                    px = 256 + px;
                }

                px += ScreenLayout.offsetX + 41;
                py += ScreenLayout.offsetY + 16;
                view.setColor(16711680);
                if (i % 2 == 0) {
                    view.setClip(px, py, 10, 10);
                    view.drawImage(this.panelImage, px - 324, py - 234, 20);
                } else if (i < 81) {
                    view.setClip(px, py, 4, 4);
                    view.fillRect(px, py, 4, 4);
                }
            }

            // The variable i is reused here as the x coordinate of the current level's point
            // (entry level*2), which gets a 28x60 sprite cut from panelImage.
            i = SnakeMenu.levelData[1545 + SaveData.level * 4];
            int py = SnakeMenu.levelData[1545 + SaveData.level * 4 + 1];
            if (py < 0) {
                py = 256 + py;
            }

            if (i < 0) {
                i = 256 + i;
            }

            i += ScreenLayout.offsetX + 41;
            py += ScreenLayout.offsetY + 16;
            view.setClip(i - 8, py - 48, 28, 60);
            view.drawImage(this.panelImage, i - 8 - 312, py - 48 - 118, 20);
            SnakeMenu.setFontSet((byte)0);
            SnakeMenu.drawLines(view, this.frames, ScreenLayout.screenWidth >> 1, 36, 17, 0);
            this.drawStatusBar(view);

        } else if (this.state == 3) {
            SnakeMenu.drawFrame(view, 0);
            SnakeMenu.drawText(view, SnakeMenu.levelText[9], ScreenLayout.screenWidth >> 1, ScreenLayout.screenHeight - ScreenLayout.fontHeight >> 1, 17);
            this.drawStatusBar(view);

        } else {
            if (this.redraw) {
                SnakeMenu.drawFrame(view, 3);
                SnakeMenu.drawPanel(view, 5, 5, ScreenLayout.contentRight, ScreenLayout.bottomY, 0);
            }

            if (this.dirty) {
                int offset = 0;

                // The sum of the lengths of earlier pages is the index of the first line of the
                // current page.
                for(int i = 0; i < this.pageIndex; ++i) {
                    offset += this.pageLengths[i];
                }

                SnakeMenu.drawWrappedLines(view, this.lines, offset, this.pageLengths[this.pageIndex], this.streak, ScreenLayout.screenWidth >> 1, 40, this.redraw, 17);
                this.dirty = false;
            }

            if (this.redraw) {
                this.drawStatusBar(view);
            }

            if (this.redraw) {
                this.redraw = false;
            }

        }
    }

    private void startStory(int chapter) {
        this.loadStory(chapter);
        this.hits = 0;
        this.resources.playSong(1, false);
        this.lastTime = System.currentTimeMillis();
    }

    private void loadStory(int chapter) {
        // The song data holds a count byte, then four bytes per word forming a big-endian delay,
        // then the story text. For example, the bytes 0,0,3,232 give (3<<8)|232 = 1000 ms.
        byte[] data = SnakeMenu.loadSong(chapter);
        this.delays = new int[data[0]];

        for(int i = 0; i < this.delays.length; ++i) {
            int b0 = data[1 + i * 4];
            if (b0 < 0) {
                b0 += 256;
            }

            int b1 = data[2 + i * 4];
            if (b1 < 0) {
                b1 += 256;
            }

            int b2 = data[3 + i * 4];
            if (b2 < 0) {
                b2 += 256;
            }

            int b3 = data[4 + i * 4];
            if (b3 < 0) {
                b3 += 256;
            }

            // Big-endian 32-bit value
            this.delays[i] = ((b0 << 8 | b1) << 8 | b2) << 8 | b3;
        }

        int len = 1 + this.delays.length * 4;
        byte[] textBytes = new byte[data.length - len];
        System.arraycopy(data, len, textBytes, 0, textBytes.length);
        this.lines = SnakeMenu.wrapText(textBytes, ScreenLayout.screenWidth - (SnakeMenu.charAdvance(54) << 1), (byte)4);
        int total = this.lines.length;
        // Ceiling division by ten lines per page: 23 lines give 2+1 = 3 pages of 10, 10 and 3
        // lines.
        this.pageCount = total / 10 + (total % 10 != 0 ? 1 : 0);
        this.pageLengths = new int[this.pageCount];
        this.wordStarts = new int[this.pageCount];
        int acc = 0;

        // Pages must be filled in order, because countWordsBetween adds the already computed total
        // of the previous page.
        for(int p = 0; p < this.pageCount; acc += this.pageLengths[p++]) {
            this.pageLengths[p] = total > 10 ? 10 : total;
            this.wordStarts[p] = this.countWordsBetween(p, acc, acc + this.pageLengths[p]);
            total -= this.pageLengths[p];
        }

    }

    private int countWordsBetween(int page, int from, int to) {
        int count = 0;
        int total = 0;

        int j;
        for(j = from; j < to; ++j) {
            int len = this.lines[j].length;

            for(int k = 0; k < len; ++k) {
                // A word ends at each word-break byte and at a line's last byte; a line ending in
                // a break byte counts that end only once.
                if (this.lines[j][k] == SnakeMenu.wordBreakCode || k == len - 1) {
                    ++total;
                }
            }
        }

        if (page > 0) {
            count += this.wordStarts[page - 1];
        }

        count += total;
        return count;
    }}
