/*
 * Keeps the game's progress and settings in static fields and saves them to the record store.
 * Progress goes to the store "Game" and the nickname to the store "nick", each kept as record 1
 * through readRecord and writeRecord. saveGame and loadGame must read and write the same fields in
 * the same order. loadGame falls back to resetGame, which also saves, when a stored record cannot
 * be read in full.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class SaveData {
    public static boolean tutorialOn = true;
    public static byte level = 0;
    public static boolean finished = false;
    public static byte rank = 0;
    public static boolean soundOn = true;
    public static int score = 0;
    public static short bonus = 0;
    public static int hintsShown = 0;
    public static byte chaptersSeen = 0;
    public static byte wildTiles = 0;
    public static boolean gameInProgress = false;
    public static byte tutorialAsked = -1;
    public static boolean effectsOn = true;
    public static boolean musicOn = true;
    /**
     * Fixed 8-byte buffer; only the first nickLength bytes are meaningful.
     */
    public static byte[] nickname = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static int nickLength = 0;

    public static byte[] getNick() {
        // Returns a new array holding only the used part of the buffer, so an empty nick gives a
        // zero-length array.
        byte[] result = new byte[nickLength];
        System.arraycopy(nickname, 0, result, 0, nickLength);
        return result;
    }

    public static void loadNick() {
        byte[] data;
        if ((data = readRecord("nick")) != null) {
            System.arraycopy(data, 0, nickname, 0, data.length);
            nickLength = data.length;
        }

    }

    public static void saveNick(byte[] data, int length) {
        System.arraycopy(data, 0, nickname, 0, length);
        nickLength = length;
        writeRecord("nick", getNick());
    }

    /**
     * The record is 19 bytes in this order: level, finished, rank, soundOn, bonus (2), score (4),
     * hintsShown (4), chaptersSeen, wildTiles, tutorialAsked, gameInProgress, tutorialOn.
     * effectsOn, musicOn and the nick are not part of it.
     */
    public static void saveGame() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(level);
            dos.writeBoolean(finished);
            dos.writeByte(rank);
            dos.writeBoolean(soundOn);
            dos.writeShort(bonus);
            dos.writeInt(score);
            dos.writeInt(hintsShown);
            dos.writeByte(chaptersSeen);
            dos.writeByte(wildTiles);
            dos.writeByte(tutorialAsked);
            dos.writeBoolean(gameInProgress);
            dos.writeBoolean(tutorialOn);
            byte[] data = baos.toByteArray();
            writeRecord("Game", data);

        }catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            baos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            dos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Resetting also writes the defaults to storage at once, so a reset survives a restart.
     */
    public static void resetGame() {
        finished = false;
        level = 0;
        rank = 0;
        soundOn = true;
        bonus = 0;
        score = 0;
        hintsShown = 0;
        chaptersSeen = 0;
        wildTiles = 0;
        tutorialAsked = -1;
        gameInProgress = false;
        tutorialOn = true;
        saveGame();
    }

    public static void loadGame() {
        ByteArrayInputStream bais = null;

        DataInputStream dis = null;

        try {
            byte[] data;
            // When no saved record exists, loading changes nothing and the field initialisers stay
            // in effect.
            if ((data = readRecord("Game")) != null) {
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);

                try {
                    level = dis.readByte();
                    finished = dis.readBoolean();
                    // A save from a finished last level is replaced by a fresh game, and the rest
                    // of the record is not read.
                    if (level == 42 && finished) {
                        resetGame();
                    } else {
                        rank = dis.readByte();
                        soundOn = dis.readBoolean();
                        bonus = dis.readShort();
                        score = dis.readInt();
                        hintsShown = dis.readInt();
                        chaptersSeen = dis.readByte();
                        wildTiles = dis.readByte();
                        tutorialAsked = dis.readByte();
                        gameInProgress = dis.readBoolean();
                        tutorialOn = dis.readBoolean();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure part way through, such as a short or damaged record, becomes an
                    // EOFException so that the catch below resets and overwrites the save. Fields
                    // already read before the failure are replaced by that reset.
                    throw new EOFException();
                }
            }
        } catch (EOFException ex) {
            resetGame();
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (bais != null) {
                bais.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (dis != null) {
                dis.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns null when the store is missing or record 1 cannot be read, because every exception
     * is swallowed.
     */
    public static byte[] readRecord(String name) {
        byte[] data = null;
        RecordStore db = null;

        try {
            db = RecordStore.openRecordStore(name, false);
            data = db.getRecord(1);
        } catch (Exception exception) {
        }

        try {
            // When opening failed, db is null and the resulting exception is swallowed.
            db.closeRecordStore();
        } catch (Exception exception) {
        }

        return data;
    }

    public static void writeRecord(String name, byte[] data) {
        RecordStore db = null;

        try {
            // Overwrites record 1 when it exists and adds a record otherwise. Passing null deletes
            // the whole store instead.
            if (data != null) {
                db = RecordStore.openRecordStore(name, true);

                try {
                    db.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException ex) {
                    db.addRecord(data, 0, data.length);
                }
            } else {
                RecordStore.deleteRecordStore(name);
            }
        } catch (Exception exception) {
        }

        try {
            db.closeRecordStore();
        } catch (Exception exception) {
        }

    }
}
