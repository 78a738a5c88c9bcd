/*
 * Loads level records and per-language text from bundled resources and draws text from bitmap font
 * strips. It also draws framed panels, the menu and help pages, and drives one MIDI player. Text
 * is kept as glyph-index bytes: encodeText and encodeNumber produce them, wrapText splits them
 * into lines, and measureText, drawText and drawWrappedLines lay them out. setFontSet fills the
 * shared static fontSet, fontRow, fontImage and glyphHeight, which every measuring and drawing
 * call then reads, so it must run first. loadLanguage must fill levelData and levelText before any
 * level lookup or menu or help drawing. Playback goes from playSong through startPlayback and
 * loadTrack to a fresh Player, and playerUpdate restarts a looping track when it ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SnakeMenu implements PlayerListener
{
    public static byte[] nickMarker={4,45};
    public static byte[] chapterMarker={4,50};
    public static byte[] stageMarker={4,43};
    public static byte[] amountMarker={4,44};
    public static byte[][] levelText=null;
    /**
     * Glyph codes that act as separators rather than drawn characters. encodeText maps '|' and
     * newline to lineBreakCode and space to wordBreakCode. wrapText always ends a line at
     * lineBreakCode and prefers to break at wordBreakCode.
     */
    public static int lineBreakCode=0x40;
    public static int wordBreakCode=0x43;

    /**
     * Start index of each level's record inside levelData. The record's first byte is a flag: when
     * it is 1, 25 packed grid bytes follow it (read by loadLevelGrid), and then a count byte and
     * the pairs (read by getLevelPairs).
     */
    public static final int[]   levelOffsets={
        0, 12, 24, 61, 73, 110, 147, 184, 221, 258,
        295, 332, 369, 406, 443, 480, 517, 554, 591, 628,
        665, 702, 741, 780, 819, 858, 897, 936, 975, 1014,
        1053, 1092, 1131, 1170, 1209, 1248, 1287, 1326, 1365, 1404,
        1443, 1482, 1521, 1533
    };
    public static final int[]  rankThresholds={
     0,15,40,70,100,150,200,250,300,350,400,450,500,550,600,650,700,750,800,850,900,950,1000,1100,1200};

    /**
     * Byte boundaries inside Songs.dat. loadSong reads from songOffsets[idx] up to
     * songOffsets[idx+1], so the eight entries give seven slices, idx 0 to 6.
     */
    private static int[]  songOffsets={0,886,1863,2855,3827,4778,5746,6733};
    public static byte[] levelData=null;

    /**
     * Cumulative x positions of each glyph in a font strip, one row per font set. Glyph c spans
     * fontAdvances[set][c] up to fontAdvances[set][c+1]. In set 0, glyph 15 starts at x 63 and is
     * 68-63=5 pixels wide.
     */
    public static int[][] fontAdvances={
        {0,2,6,12,17,24,30,32,36,40,46,50,53,57,59,63,68,72,76,80,85,89,94,99,
        104,109,111,114,117,122,126,131,137,142,147,152,157,162,167,172,177,181,186,191,
        196,202,207,212,217,223,228,233,239,244,250,256,262,266,271,274,278,281,285,288,292,
        294,298,303,306,308,315,322,325,330,335,340,345,350,355,360,367,372,377,382,387,392,
        396,400,404,408,414,419,424,429,434,439,444,448,455,460,465,470,475,479,484,490},
        {0,3,8,15,22,29,37,39,44,49,57,64,69,74,77,82,88,92,98,104,111,117,123,129,135,141,144,
        147,152,158,164,170,178,184,190,196,202,208,214,220,226,229,235,241,247,255,262,269,275,
        282,288,294,301,308,315,323,329,336,342,345,350,353,357,362,366,368,372,378,383,386,395,404,
        407,413,419,425,431,437,443,449,458,464,470,476,482,488,491,494,497,500,508,515,522,529,536,
        543,550,555,561,568,575,582,589,596,602,608}
    };

    public static final byte[][] encodedHelpText=
    {
        {0x32,0x24,0x2B,0x24,0x22,0x33,0x43,0x38,0x2E,0x34,0x31,0x43,0x2B,0x20,0x2D,0x26,0x34,0x20,0x26,0x24},
        {0x22,0x27,0x2E,0x28,0x37,0x43,0x23,0x24,0x43,0x2B,0x20,0x43,0x2B,0x20,0x2D,0x26,0x34,0x24},
        {0x32,0x24,0x2B,0x24,0x39,0x28,0x2E,0x2D,0x20,0x43,0x2B,0x28,0x2D,0x26,0x34,0x20},
        {0x32,0x2F,0x31,0x20,0x22,0x27,0x24,0x43,0x20,0x34,0x32,0x36,0x4D,0x27,0x2B,0x24,0x2D},
        {0x32,0x24,0x2B,0x24,0x22,0x22,0x28,0x2E,0x2D,0x20,0x31,0x43,0x28,0x23,0x28,0x2E,0x2C,0x20}
    };

    public static final byte[][] encodedTitles={{0x24,0x2D,0x26,0x2B,0x28,0x32,0x27},{0x25,0x31,0x20,0x2D,0x50,0x20,0x28,0x32},{0x28,0x33,0x20,0x2B,0x28,0x20,0x2D,0x2E},{0x23,0x24,0x34,0x33,0x32,0x22,0x27},{0x24,0x32,0x2F,0x20,0x5A,0x2E,0x2B}};
    public static final byte[][] encodedMenuNames={{0x32,0x24,0x2B,0x24,0x22,0x33},{0x32,0x24,0x2B,0x24,0x22,0x33},{0x32,0x24,0x2B,0x24,0x39},{0x20,0x34,0x32,0x36},{0x24,0x2B,0x24,0x26,0x28,0x31}};
    public static final byte[][] encodedHints={{0x24,0x37,0x28,0x33},{0x30,0x34,0x28,0x33,0x33,0x24,0x31},{0x24,0x32,0x22,0x28},{0x21,0x24,0x24,0x2D,0x23,0x24,0x2D},{0x32,0x20,0x2B,0x28,0x31}};
    public static final byte[][] encodedButtonTexts={{0x21,0x20,0x22,0x2A},{0x2F,0x31,0x24,0x22},{0x2F,0x20,0x24,0x22,0x0D},{0x39,0x34,0x31,0x65,0x22,0x2A},{0x20,0x2D,0x33,0x0D}};
    public static byte[]  encodedScoreLabel={0x10,0x0D,0x0F,0x0D,0x0F};
    public static byte[]  encodedFooter={0x26,0x27,0x24,0x2B,0x2F,0x1F,0x2E,0x21,0x28,0x2C,0x2E,0x21,0x28,0x0D,0x22,0x2E,0x2C};
    public static Image   fontImageLarge;
    public static Image   fontImageSmall;
    /**
     * Strip used by drawText and drawWrappedLines. setFontSet points it at either the large or the
     * small image.
     */
    public static Image   fontImage;
    /**
     * Height of one glyph row, which is also the vertical step between rows in the font image: 28
     * for the large strip and 22 for the small one.
     */
    public static int     glyphHeight = 28;
    /**
     * Index into fontAdvances, taken from bits 2 and up of the value given to setFontSet.
     */
    private static byte   fontSet;
    /**
     * Glyph row within the font image, taken from the low two bits of the value given to
     * setFontSet.
     */
    private static byte   fontRow;
    /**
     * Counts caught player failures. No code here ever resets it.
     */
    public  int           errorCount=0;
    /**
     * Indexed by track number in loadTrack. startPlayback treats tracks 0 and 1 as music and all
     * higher tracks as sound effects.
     */
    private static String[] songPaths={"/intro.mid","/song.mid","/open.mid","/move_snake_small.mid","/move_snake_big.mid","/move_snake_small_1.mid","/move_snake_big_1.mid","/swap.mid","/done.mid","/win_1.mid"};
    /**
     * Set while startPlayback is loading and starting a track. Any call that overlaps it is
     * refused.
     */
    private boolean       switchingTrack=false;
    /**
     * Track held by the current player. It is -1 once stopPlayer closes the player or finds none.
     */
    private int           currentTrack=-1;
    public  Player        player;
    /**
     * Read by playerUpdate to decide whether to restart the player when its media ends.
     */
    public  boolean       looping=false;
    /**
     * playSong records the last requested track and loop flag here even when the settings then
     * refuse playback.
     */
    public static int     requestedTrack;
    public static boolean requestedLoop;

    /**
     * Reads a level's list of two-byte pairs. For level 2 the record starts at 24. If
     * levelData[24] is 1, the count sits at 24+26=50 and pair i is read from bytes 51+2i and
     * 52+2i. Otherwise the count sits at 25. Values come back as signed bytes.
     */
    public static int[][] getLevelPairs(int level)
    {
        int[][] pairs=null;
        int start=SnakeMenu.levelOffsets[level]+1;
        if(SnakeMenu.levelData[SnakeMenu.levelOffsets[level]]==1)
        {
            // Skips the flag byte and the 25 packed grid bytes that only flagged records carry.
            start=SnakeMenu.levelOffsets[level]+26;
        }
        pairs=new int[SnakeMenu.levelData[start]][2];
        for(int i=0;i<pairs.length;i++)
        {
            pairs[i][0]=SnakeMenu.levelData[start+i*2+1];
            pairs[i][1]=SnakeMenu.levelData[start+i*2+2];
        }
        return pairs;
    }

    /**
     * Builds a 10x10 grid of values 0 to 3 from a flagged level record. A level whose flag byte is
     * not 1 gets an all-zero grid. Cells fill row by row: cell k goes to row k/10, column k%10.
     */
    public static int[][] loadLevelGrid(int level)
    {
        int[][] grid=new int[10][10];
        if(SnakeMenu.levelData[SnakeMenu.levelOffsets[level]]==1)
        {
            int start=SnakeMenu.levelOffsets[level]+1;
            int k=0;
            // each byte packs four 2-bit cells, highest bits first
            for(int i=0;i<25;i++)
            {
                int cell=SnakeMenu.levelData[start+i];
                for(int j=0;j<4;j++)
                {
                    // The mask keeps only bits 7 and 6, so sign extension of the byte does not
                    // matter. Byte 0xE4 yields 3, 2, 1, 0 over the four steps.
                    grid[k/10][k%10]=(cell&0xC0)>>6;
                    cell<<=2;
                    k++;
                }
            }
        }
        return grid;
    }

    /**
     * Reads levels.dat once, then replaces levelText with the 156 strings of language file lang.
     * The file starts with a big-endian short total size, then 156 two-byte offsets, then the
     * strings back to back. Strings are read one after another, so the offsets only set each
     * string's length. Any failure ends the load silently and can leave levelText partly filled.
     */
    public static void loadLanguage(int lang)
    {
        DataInputStream dataIn=null;
        try
        {
            if(SnakeMenu.levelData==null)
            {
                SnakeMenu.levelData=readResource("/levels.dat");
            }
            dataIn=new DataInputStream(Kernel.instance.getClass().getResourceAsStream("/lang"+lang+".dat"));
            int totalSize=dataIn.readShort();
            SnakeMenu.levelText=new byte[156][];
            int[] offsets=new int[156];
            int lo;
            for(int i=0;i<SnakeMenu.levelText.length;i++)
            {
                lo=dataIn.read();
                // Offsets are little-endian, unlike the leading size read by readShort. Bytes
                // 0x10, 0x02 give 0x0210 = 528.
                offsets[i]=(dataIn.read()<<8)|lo;
            }
            for(int i=0;i<SnakeMenu.levelText.length;i++)
            {
                int start=offsets[i];
                // The last string ends where the data ends. totalSize counts the 312-byte offset
                // table, so that table is subtracted to get the end as a string offset.
                int end=(i<SnakeMenu.levelText.length-1)?offsets[i+1]:(totalSize-SnakeMenu.levelText.length*2);
                SnakeMenu.levelText[i]=new byte[end-start];
                dataIn.readFully(SnakeMenu.levelText[i]);
            }
            for(int i=0;i<SnakeMenu.levelText.length;i++)
            {
                if(SnakeMenu.levelText[i]==null)
                {
                    throw new Exception("exp "+i);
                }
            }
        }
        catch(Exception exp)
        {
            return;
        }
        finally
        {
            try
            {
                dataIn.close();
            }
            catch(Exception exp)
            {
            }
        }
    }

    /**
     * Copies a whole resource into memory one byte at a time. A missing resource makes
     * getResourceAsStream return null, which the catch turns into a null result.
     */
    private static byte[] readResource(String path)
    {
        try
        {
            InputStream in=Kernel.instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out=new ByteArrayOutputStream();
            int i;
            while((i=in.read()) >=0)
            {
                out.write(i);
            }
            byte[] data=out.toByteArray();
            in.close();
            out.close();
            System.gc();
            return data;
        }
        catch(Exception exp)
        {
            return null;
        }
    }

    /**
     * Turns the decimal form of n into glyph indices by subtracting 33 from each character. For 25
     * that is "25", bytes 50 and 53, giving glyphs 17 and 20. A minus sign becomes glyph 12.
     */
    public static byte[] encodeNumber(long n)
    {
        byte[] b=(n+"").getBytes();
        for(int i=0;i<b.length;i++)
        {
            b[i]=(byte)(b[i]-33);
        }
        return b;
    }

    /**
     * Turns a string into glyph indices after trimming and upper-casing. Space becomes
     * wordBreakCode and '|' or newline becomes lineBreakCode. Other bytes below 97 drop by 33, so
     * 'A' (65) becomes 32. Bytes 97 and above drop by 59.
     */
    public static byte[] encodeText(String text)
    {
        byte[] b=text.trim().toUpperCase().getBytes();
        for(int i=0;i<b.length;i++)
        {
            if(b[i]==32)
            {
                b[i]=(byte)SnakeMenu.wordBreakCode;
            }
            else
            {
                if((b[i]==0x7C)||(b[i]==10))
                {
                    b[i]=(byte)SnakeMenu.lineBreakCode;
                }
                else
                {
                    if((b[i]==10)&&(i+1<b.length)&&(b[i+1]==13))
                    {
                        b[i]=(byte)SnakeMenu.wordBreakCode;
                        b[i+1]=(byte)SnakeMenu.lineBreakCode;
                    }
                    else
                    {
                        if(b[i]<97)
                        {
                            b[i]=(byte)(b[i]-33);
                        }
                        else
                        {
                            b[i]=(byte)(b[i]-59);
                        }
                    }
                }
            }
        }
        return b;
    }

    /**
     * Splits set into fontSet (set>>2) and fontRow (set&3) and picks the matching strip. Set 5
     * gives the large strip, row 1. Set 4 and set 6 give the large strip, rows 0 and 2. Set 1
     * gives the small strip, row 1.
     */
    public static void setFontSet(byte set)
    {
        fontSet=(byte)(set>>2);
        fontRow=(byte)(set&3);
        if(SnakeMenu.fontSet>0)
        {
            SnakeMenu.fontImage=SnakeMenu.fontImageLarge;
            SnakeMenu.glyphHeight=28;
        }
        else
        {
            SnakeMenu.fontImage=SnakeMenu.fontImageSmall;
            SnakeMenu.glyphHeight=22;
        }
    }

    /**
     * Draws a framed box from slices of panelImage. Each slice is cut by setting a clip at the
     * target spot and drawing the image shifted so the wanted source region lands inside it. For
     * example, drawing at i-128 shows source column 128 at i. Top and bottom edges are 24 pixels
     * tall, with a 50-pixel left piece and 34-pixel repeats. phase picks other source rows for the
     * top (2) or bottom (1), and the right cap column (144 when phase is at least 1, otherwise
     * 160).
     */
    public static void drawPanel(Graphics g,int x,int y,int w,int h,int phase)
    {
        int i=x;
        int j=y;
        int tileIdx=0;
        int tileY=0;
        if(phase==2)
        {
            tileY=52;
        }
        g.setClip(i,j,50,24);
        g.drawImage(BaseScreen.panelImage,i-128,j-tileY,Graphics.TOP|Graphics.LEFT);
        i+=50;
        while(i<x+w)
        {
            // The last repeat is clipped to the pixels left before x+w, so the edge never spills
            // past the box.
            g.setClip(i,j,((i+34)<=(x+w))?34:((x+w)-i),24);
            g.drawImage(BaseScreen.panelImage,i-144,j-0-tileY,Graphics.TOP|Graphics.LEFT);
            i+=34;
        }
        if(phase>=1)
        {
            // The right cap is drawn over the final 34 pixels of the row, covering whatever repeat
            // landed there.
            g.setClip(x+w-34,j,34,24);
            g.drawImage(BaseScreen.panelImage,(x+w-34)-144,j-0-tileY,Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            g.setClip(x+w-34,j,34,24);
            g.drawImage(BaseScreen.panelImage,(x+w-34)-160,j-0-tileY,Graphics.TOP|Graphics.LEFT);
        }
        j+=24;
        int rowH;
        // Body rows are up to 90 pixels tall. The last one is cut to end one pixel above y+h. With
        // y=0 and h=144, rows start at 24 (90 tall) and 114 (29 tall), and the bottom edge is
        // drawn at 120.
        while((j+24)<(y+h))
        {
            rowH=90;
            if((j+90)>=(y+h))
            {
                rowH=((y+h)-j)-1;
            }
            g.setClip(x,j,50,rowH);
            g.drawImage(BaseScreen.panelImage,x-128,j-52,Graphics.TOP|Graphics.LEFT);
            for(i=x+50;(i+34)<(x+w);i+=34)
            {
                g.setClip(i,j,34,rowH);
                g.drawImage(BaseScreen.panelImage,i-144,j-52,Graphics.TOP|Graphics.LEFT);
            }
            if(phase>=1)
            {
                g.setClip(x+w-34,j,34,rowH);
                g.drawImage(BaseScreen.panelImage,(x+w-34)-144,j-52,Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                g.setClip(x+w-34,j,34,rowH);
                g.drawImage(BaseScreen.panelImage,(x+w-34)-160,j-52,Graphics.TOP|Graphics.LEFT);
            }
            j+=90;
        }
        i=x;
        j=(y+h)-24;
        tileY=26;
        if(phase==1)
        {
            tileY=52;
        }
        g.setClip(i,j,50,24);
        g.drawImage(BaseScreen.panelImage,i-128,j-tileY,Graphics.TOP|Graphics.LEFT);
        i+=50;
        while(i<x+w)
        {
            g.setClip(i,j,((i+34)<=(x+w))?34:((x+w)-i),24);
            g.drawImage(BaseScreen.panelImage,i-144,j-0-tileY,Graphics.TOP|Graphics.LEFT);
            i+=34;
        }
        if(phase>=1)
        {
            g.setClip(x+w-34,j,34,24);
            g.drawImage(BaseScreen.panelImage,(x+w-34)-144,j-tileY,Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            g.setClip(x+w-34,j,34,24);
            g.drawImage(BaseScreen.panelImage,(x+w-34)-160,j-tileY,Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Draws [symbol, count] entries two per row. The symbol picks a tile from symbolsImage at 14
     * tiles per row, so symbol 30 is column 2, row 2. A count above zero is drawn under its tile
     * in font set 0. A zero count instead gets a 20x14 patch from panelImage over the label area.
     * Entry k sits in column k%2 and row k/2, spaced tileSize+3 across and tileSize+14 down.
     */
    public static void drawCellGrid(Graphics graphics, int x, int y, int[][] grid, int mode)
    {
        x+=4;
        y+=10;
        setFontSet((byte)0);
        if((mode&16)==16)
        {
            for(int k=0;k<grid.length;k++)
            {
                int col=k%2;
                int row=k/2;
                graphics.setClip(x+col*(ScreenLayout.tileSize+3),y+row*(ScreenLayout.tileSize+7+7),ScreenLayout.tileSize,ScreenLayout.tileSize);
                graphics.drawImage(BaseScreen.symbolsImage,(x+col*(ScreenLayout.tileSize+3))-(ScreenLayout.tileSize*(grid[k][0]%14)),(y+row*(ScreenLayout.tileSize+7+7))-(ScreenLayout.tileSize*(grid[k][0]/14)),Graphics.TOP|Graphics.LEFT);
                if(grid[k][1]>0)
                {
                    drawText(graphics,encodeNumber(grid[k][1]),(x+col*(ScreenLayout.tileSize+3))+3,y+row*(ScreenLayout.tileSize+7+7)+ScreenLayout.tileSize,Graphics.TOP|Graphics.LEFT);
                }
                else
                {
                    graphics.setClip((x+col*(ScreenLayout.tileSize+3))+3,(y+row*(ScreenLayout.tileSize+7+7))+ScreenLayout.tileSize-1,20,14);
                    graphics.drawImage(BaseScreen.panelImage,((x+col*(ScreenLayout.tileSize+3))+3)-304,((y+row*(ScreenLayout.tileSize+7+7))+ScreenLayout.tileSize-1)-202,Graphics.TOP|Graphics.LEFT);
                }
            }
        }
        else
        {
            // Without bit 16 of mode, rows are laid out upward from a base 32 pixels lower, so
            // entry 2 sits above entry 0.
            y+=32;
            for(int k=0;k<grid.length;k++)
            {
                int col=k%2;
                int row=k/2;
                graphics.setClip(x+col*(ScreenLayout.tileSize+3),y-row*(ScreenLayout.tileSize+7+7),ScreenLayout.tileSize,ScreenLayout.tileSize);
                graphics.drawImage(BaseScreen.symbolsImage,(x+col*(ScreenLayout.tileSize+3))-(ScreenLayout.tileSize*(grid[k][0]%14)),(y-row*(ScreenLayout.tileSize+7+7))-(ScreenLayout.tileSize*(grid[k][0]/14)),Graphics.TOP|Graphics.LEFT);
                if(grid[k][1]>0)
                {
                    drawText(graphics,encodeNumber(grid[k][1]),(x+col*(ScreenLayout.tileSize+3))+3,y-row*(ScreenLayout.tileSize+7+7)+ScreenLayout.tileSize,Graphics.TOP|Graphics.LEFT);
                }
                else
                {
                    graphics.setClip((x+col*(ScreenLayout.tileSize+3))+3,(y-row*(ScreenLayout.tileSize+7+7))+ScreenLayout.tileSize-1,20,14);
                    graphics.drawImage(BaseScreen.panelImage,((x+col*(ScreenLayout.tileSize+3))+3)-304,((y-row*(ScreenLayout.tileSize+7+7))+ScreenLayout.tileSize-1)-202,Graphics.TOP|Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws glyphs left to right from x. Flag bit 8 right-aligns the text at x and bit 1 centres
     * it, matching Graphics.RIGHT and Graphics.HCENTER. Each glyph is a clip one advance wide, and
     * the font image is shifted so the glyph's strip position and fontRow's row land there. Glyphs
     * are drawn 3 pixels above y.
     */
    public static void drawText(Graphics g,byte[] text,int x,int y,int flags)
    {
        int j=0;
        int i=x;
        if ((flags&8)==8)
        {
            i-=measureText(text);
        }
        else
        {
            if((flags&1)==1)
            {
                i-=measureText(text)>>1;
            }
        }
        for(j=0;j<text.length;j++)
        {
            int cw=charAdvance(text[j]);
            g.setClip(i,y-3,cw,glyphHeight);
            g.drawImage(fontImage,i-fontAdvances[fontSet][text[j]],(y-3)-(fontRow*glyphHeight),Graphics.TOP|Graphics.LEFT);
            i+=cw;
        }
    }

    /**
     * Builds a then b with one separator between them. With buttons set, the separator is
     * lineBreakCode, which makes wrapText start b on a new line. Otherwise it is a word gap. The
     * result is always a.length+b.length+1 long.
     */
    public static byte[] joinText(byte[] a,byte[] b,boolean buttons)
    {
        byte[] c=new byte[a.length+b.length+1];
        int i=0;
        for(i=0;i<a.length;i++)
        {
            c[i]=a[i];
        }
        c[i++]=(byte)(buttons?SnakeMenu.lineBreakCode:SnakeMenu.wordBreakCode);
        for(int j=0;j<b.length;j++,i++)
        {
            c[i]=b[j];
        }
        return c;
    }

    public static byte[] joinEncoded(int a,int b,boolean buttons)
    {
        return joinText(SnakeMenu.levelText[a],SnakeMenu.levelText[b],buttons);
    }

    /**
     * Sums glyph advances in the current font set and subtracts one, so an empty array measures
     * -1.
     */
    public static int measureText(byte[] text)
    {
        int totalWidth=0;
        for(int k=0;k<text.length;k++)
        {
            totalWidth+=charAdvance(text[k]);
        }
        totalWidth--;
        return totalWidth;
    }

    /**
     * Width of one glyph, the difference of two neighbouring cumulative entries. The index must be
     * non-negative and below the row length minus one.
     */
    public static int charAdvance(int charIdx)
    {
        return fontAdvances[fontSet][charIdx+1]-fontAdvances[fontSet][charIdx];
    }

    /**
     * Draws each line with drawText and steps down glyphHeight+spacing per line. Returns the y
     * below the last line so callers can keep drawing.
     */
    public static int drawLines(Graphics graphics, byte[][] lines, int x, int y, int mode, int spacing)
    {
        if((mode&2)==2)
        {
            // Bit 2 of mode (Graphics.VCENTER) lifts the block by half the lines plus 3 pixels.
            // With 4 lines, glyphHeight 22 and spacing 0, y moves up 22*2+3=47.
            y-=(glyphHeight+spacing)*(lines.length/2)+3;
        }
        for(int k=0;k<lines.length;k++)
        {
            drawText(graphics,lines[k],x,y,mode);
            y+=glyphHeight+spacing;
        }
        return y;
    }

    /**
     * Splits encoded text greedily into lines no wider than maxWidth in font set fontSize, and
     * leaves that set active. Each pass adds glyphs until the width reaches maxWidth, the text
     * ends, or a lineBreakCode appears. Then it backs up to the last word gap when the line is too
     * wide. If a line holds no word gap, it is kept with the glyph that overshot.
     */
    public static byte[][] wrapText(byte[] text, int maxWidth, byte fontSize)
    {
        int pos=0;
        int width=0;
        int lastWord=0;
        setFontSet(fontSize);
        Vector lines=new Vector();
        int pos2=0;
        while(pos2<text.length)
        {
            pos=pos2;
            width=0;
            lastWord=-1;
            while((width<maxWidth)&&(pos<text.length)&&(text[pos]!=SnakeMenu.lineBreakCode))
            {
                width+=charAdvance(text[pos]);
                if(text[pos]==SnakeMenu.wordBreakCode)
                {
                    lastWord=pos;
                }
                pos++;
            }
            // A break at the start of a line adds an empty line and is consumed, so "\n\n" inside
            // the text leaves a blank line.
            if(pos2==pos)
            {
                lines.addElement(new byte[0]);
                pos2++;
                continue;
            }
            // too wide: break at the last word gap if there is one
            if((width>maxWidth)||((width==maxWidth)&&(pos<=text.length-1)&&(((text[pos]!=SnakeMenu.wordBreakCode)&&(text[pos-1]!=SnakeMenu.wordBreakCode)))))
            {
                if(lastWord>=0)
                {
                    pos=lastWord;
                }
            }
            byte[] line=new byte[pos-pos2];
            System.arraycopy(text,pos2,line,0,pos-pos2);
            lines.addElement(line);
            pos2=pos;
            // One break or gap right after the line is skipped, so the next line does not start
            // with it.
            if((pos2<text.length)&&((text[pos2]==SnakeMenu.lineBreakCode)||(text[pos2]==SnakeMenu.wordBreakCode)))
            {
                pos2++;
            }
        }
        byte[][] r=new byte[lines.size()][];
        for(int q=0;q<r.length;q++)
        {
            r[q]=(byte[])lines.elementAt(q);
        }
        return r;
    }

    /**
     * Releases any current player, then builds a MIDI player for songPaths[track]. realize and
     * prefetch happen here so a later start has less to do. On failure the player is closed and
     * left null.
     */
    public final void loadTrack(int track)
    {
        try
        {
            releasePlayer();
            player=Manager.createPlayer(Kernel.instance.getClass().getResourceAsStream(songPaths[track]),"audio/midi");
            player.realize();
            player.prefetch();
            currentTrack=track;
        }
        catch(Exception exp)
        {
            stopPlayer(true);
            errorCount++;
        }
    }

    /**
     * Stops a running player under its lock, which startPlayback also takes. With closePlayer set,
     * the player is also deallocated, closed and dropped, and currentTrack becomes -1. With no
     * player at all, currentTrack becomes -1 whatever the flag.
     */
    public final void stopPlayer(boolean closePlayer)
    {
        try
        {
            if(player!=null)
            {
                synchronized(player)
                {
                    if(player.getState()==Player.STARTED)
                    {
                        try
                        {
                            player.stop();
                        }
                        catch(Exception exp)
                        {
                            errorCount++;
                        }
                    }
                    if(closePlayer)
                    {
                        if(player.getState()!=Player.CLOSED)
                        {
                            player.deallocate();
                        }
                        player.close();
                        player=null;
                    }
                }
                // a paused player keeps its current track
                if(!closePlayer)
                {
                    return;
                }
            }
        }
        catch(Exception exp)
        {
            player=null;
            errorCount++;
        }
        currentTrack=-1;
    }

    private boolean startPlayback(int track,boolean loop)
    {
        boolean ret=true;
        // Tracks 0 and 1 are controlled by the music setting, and higher tracks by the sound
        // effects setting. A disabled setting returns false without touching the current player.
        if((track>1)&&(!SaveData.effectsOn))
        {
            return false;
        }
        if((track<=1)&&(!SaveData.musicOn))
        {
            return false;
        }
        // Refuses a call that arrives while another is loading or starting, and leaves the current
        // player running.
        if(switchingTrack)
        {
            return false;
        }
        switchingTrack=true;
        // Any track other than -999 always loads a fresh player. -999 reuses the existing player
        // when there is one.
        if((player==null)||(-999!=track))
        {
            loadTrack(track);
        }
        // Starts only a player that is loaded and not running. A loop count of -1 makes the player
        // repeat without end, and the listener lets playerUpdate see END_OF_MEDIA.
        if((player!=null)&&(player.getState()!=Player.STARTED)&&(player.getState()!=Player.CLOSED))
        {
            synchronized(player)
            {
                currentTrack=track;
                try
                {
                    player.setLoopCount(loop?-1:1);
                    looping=loop;
                    player.addPlayerListener(this);
                    player.start();
                }
                catch(Exception exp)
                {
                    ret=false;
                    stopPlayer(true);
                    errorCount++;
                }
            }
        }
        switchingTrack=false;
        return ret;
    }

    /**
     * Records the request in the static fields before trying it, so the request is kept even when
     * the settings refuse it.
     */
    public final boolean playSong(int track,boolean loop)
    {
        requestedTrack=track;
        requestedLoop=loop;
        return startPlayback(track,loop);
    }

    /**
     * Stops playback but keeps the player and its track, so the same player can be started again.
     */
    public final void stopMusic()
    {
        stopPlayer(false);
    }

    /**
     * Stops and closes the player and resets currentTrack to -1.
     */
    public final void releasePlayer()
    {
        stopPlayer(true);
    }

    /**
     * Replaces the first occurrence of oldVal in dst and returns a new array, or returns dst
     * itself when nothing matches. With dst {1,2,3,4}, oldVal {2,3} and newVal {9}, the result is
     * {1,9,4}, of length 4-2+1. A partial match that runs past the end of dst, or an empty oldVal,
     * throws and is caught, returning dst unchanged.
     */
    public static byte[] replaceBytes(byte[] dst, byte[] oldVal, byte[] newVal)
    {
        try
        {
            int idx=-1;
            for(int i=0;i<dst.length;i++)
            {
                if(dst[i]==oldVal[0])
                {
                    boolean found=true;
                    for(int j=0;j<oldVal.length;j++)
                    {
                        if(oldVal[j]!=dst[i+j])
                        {
                            found=false;
                            break;
                        }
                    }
                    if(found)
                    {
                        idx=i;
                        break;
                    }
                }
            }
            if(idx<0)
            {
                return dst;
            }
            byte[] r=new byte[(dst.length-oldVal.length)+newVal.length];
            for(int i=0;i<idx;i++)
            {
                r[i]=dst[i];
            }
            for(int i=0;i<newVal.length;i++)
            {
                r[i+idx]=newVal[i];
            }
            for(int i=0;i<(dst.length-(idx+oldVal.length));i++)
            {
                r[(i+idx)+newVal.length]=dst[(i+idx)+oldVal.length];
            }
            return r;
        }
        catch(Exception exp)
        {
            return dst;
        }
    }

    /**
     * Tiles a 41-pixel strip from panelImage across the top and/or bottom, from x=5 up to
     * screenWidth-7. With screenWidth 240, endX is 233 and the last tile at x=210 is clipped to 23
     * pixels.
     */
    public static void drawBorders(Graphics graphics, boolean top, boolean bottom)
    {
        int endX=(ScreenLayout.screenWidth-8)+1;
        int x=0;
        if(top)
        {
            for(x=5;x<endX;x+=41)
            {
                graphics.setClip(x,5,((x+42)<=endX)?41:(endX-x),34);
                graphics.drawImage(BaseScreen.panelImage,x-272,-111,Graphics.TOP|Graphics.LEFT);
            }
        }
        if(bottom)
        {
            for(x=5;x<endX;x+=41)
            {
                int w=(x+42)<endX?41:(endX-x);
                graphics.setClip(x,(ScreenLayout.screenHeight-4)-ScreenLayout.fontHeight,w,34);
                graphics.drawImage(BaseScreen.panelImage,x-272,((ScreenLayout.screenHeight-4)-ScreenLayout.fontHeight)-116,Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the full-screen frame in a dark fill with a double gold outline and the border strips.
     * It then draws header, footer and body boxes. Modes below 2 add the gradient, corner
     * ornaments and a taller header, and mode 1 also adds the statue. Modes 2 and up use the
     * shorter smallFontHeight header.
     */
    public static void drawFrame(Graphics graphics, int mode)
    {
        int j=0;
        graphics.setClip(0,0,ScreenLayout.screenWidth,ScreenLayout.screenHeight);
        graphics.setColor(0x131A22);
        graphics.fillRect(0,0,ScreenLayout.screenWidth,ScreenLayout.screenHeight);
        if(mode<2)
        {
            graphics.drawImage(BaseScreen.gradientImage,4,4+ScreenLayout.fontHeight+2,Graphics.TOP|Graphics.LEFT);
            if(mode==1)
            {
                graphics.drawImage(BaseScreen.statueImage,(ScreenLayout.screenWidth-BaseScreen.statueImage.getWidth())-4,0x2C,Graphics.TOP|Graphics.LEFT);
            }
        }
        graphics.setColor(0xDEB64A);
        graphics.drawRect(0,0,ScreenLayout.screenWidth,ScreenLayout.screenHeight);
        graphics.drawRect(0,0,ScreenLayout.screenWidth-1,ScreenLayout.screenHeight-1);
        drawBorders(graphics,true,true);
        graphics.setClip(0,0,ScreenLayout.screenWidth,ScreenLayout.screenHeight);
        if(mode<2)
        {
            graphics.drawRect(0x04,0x04,(ScreenLayout.screenWidth-5)-5,ScreenLayout.fontHeight);
        }
        else
        {
            graphics.drawRect(0x04,0x04,(ScreenLayout.screenWidth-5)-5,ScreenLayout.smallFontHeight);
        }
        // j is the top of the footer box. With screenHeight 320 and fontHeight 30 it is
        // 320-4-31-1=284.
        j=(ScreenLayout.screenHeight-4)-(ScreenLayout.fontHeight+1)-1;
        graphics.drawRect(0x04,j,(ScreenLayout.screenWidth-5)-5,ScreenLayout.fontHeight);
        int k=0;
        if(mode<2)
        {
            k=(4+ScreenLayout.fontHeight)+2;
        }
        else
        {
            k=4+ScreenLayout.smallFontHeight+2;
        }
        k+=2;
        // The body box starts at k, just under the header, and ends 4 pixels above the footer.
        // With fontHeight 30, k is 38 and the box is 284-38-4=242 tall.
        graphics.drawRect(0x04,k,(ScreenLayout.screenWidth-5)-4,(j-k)-2-2);
        if(mode<2)
        {
            graphics.setClip(0x04,0x04,64,38);
            graphics.drawImage(BaseScreen.panelImage,0x04,0x04,Graphics.TOP|Graphics.LEFT);
            graphics.setClip((ScreenLayout.screenWidth-4)-64,0x04,64,38);
            graphics.drawImage(BaseScreen.panelImage,((ScreenLayout.screenWidth-4)-64)-64,0x04,Graphics.TOP|Graphics.LEFT);
            graphics.setClip(0x04,(0x04+ScreenLayout.fontHeight+2)+2,64,54);
            graphics.drawImage(BaseScreen.panelImage,0x04,((0x04+ScreenLayout.fontHeight+2)-40)+2,Graphics.TOP|Graphics.LEFT);
            graphics.setClip((ScreenLayout.screenWidth-4)-64,k,64,54);
            graphics.drawImage(BaseScreen.panelImage,((ScreenLayout.screenWidth-4)-64)-64,k-40,Graphics.TOP|Graphics.LEFT);
            graphics.setClip(0x04,(k+(j-k)-2)-(ScreenLayout.statusY+1),64,(ScreenLayout.statusY));
            graphics.drawImage(BaseScreen.panelImage,0x04,((k+(j-k)-2)-(ScreenLayout.statusY+1))-94,Graphics.TOP|Graphics.LEFT);
            graphics.setClip(((ScreenLayout.screenWidth-4)-(ScreenLayout.headerHeight+1))-1,(k+(j-k)-2)-(ScreenLayout.statusY+1),ScreenLayout.headerHeight+2,54);
            graphics.drawImage(BaseScreen.panelImage,(((ScreenLayout.screenWidth-4)-(ScreenLayout.headerHeight+1))-1)-64,((k+(j-k)-2)-(ScreenLayout.statusY+1))-94,Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Returns slice idx of Songs.dat as defined by songOffsets, or null if the resource or read
     * fails.
     */
    public static byte[] loadSong(int idx)
    {
        byte[] b=null;
        DataInputStream dataIn=null;
        try
        {
            dataIn=new DataInputStream(Kernel.instance.getClass().getResourceAsStream("Songs.dat"));
            b=new byte[songOffsets[idx+1]-songOffsets[idx]];
            dataIn.skip(songOffsets[idx]);
            // skip() may pass over fewer bytes than asked, which shifts the slice.
            dataIn.readFully(b,0,songOffsets[idx+1]-songOffsets[idx]);
        }
        catch(Exception exp)
        {
            return null;
        }
        finally
        {
            try
            {
                dataIn.close();
            }
            catch(Exception exp)
            {
            }
        }
        return b;
    }

    /**
     * Draws lines startLine to startLine+count-1 at 20-pixel steps and counts words as it goes. A
     * word ends at a word gap or at the last byte of a line. Words before highlightUpTo use font
     * set 6 and the rest use set 4. With fullFont false, only the glyphs of word highlightUpTo-1
     * are drawn. The other glyphs are still measured, so the drawn word sits where it would in the
     * full line.
     */
    public static void drawWrappedLines(Graphics grap, byte[][] lines, int startLine, int count, int highlightUpTo, int startX, int startY, boolean fullFont, int align)
    {
        int x=startX;
        boolean drawWhole=false;
        int y=0;
        int k=0;
        int times=0;
        int i=0;
        setFontSet((byte)5);
        for(i=startLine;i<(startLine+count);i++)
        {
            int y2=startY+y*20;
            byte[] bArray1=lines[i];
            // 24 is TOP|RIGHT and 17 is TOP|HCENTER. Each line is aligned alone because x resets
            // to startX after it.
            if(align==24)
            {
                x-=measureText(bArray1);
            }
            else
            {
                if(align==17)
                {
                    x-=measureText(bArray1)>>1;
                }
            }
            for(k=0;k<bArray1.length;k++)
            {
                if((times<highlightUpTo)&&(highlightUpTo>0))
                {
                    if(times==(highlightUpTo-1))
                    {
                        if(!fullFont)
                        {
                            drawWhole=true;
                        }
                    }
                    setFontSet((byte)6);
                }
                else
                {
                    setFontSet((byte)4);
                }
                // The counter is bumped after the style choice, so a gap or last glyph still
                // belongs to the word before it.
                if((bArray1[k]==SnakeMenu.wordBreakCode)||(k==(bArray1.length-1)))
                {
                    times++;
                }
                if(fullFont||drawWhole)
                {
                    grap.setClip(x,y2-3,charAdvance(bArray1[k]),glyphHeight);
                    grap.drawImage(fontImage,x-fontAdvances[fontSet][bArray1[k]],(y2-3)-(fontRow*glyphHeight),Graphics.TOP|Graphics.LEFT);
                    drawWhole=false;
                }
                x+=charAdvance(bArray1[k]);
            }
            y++;
            x=startX;
        }
    }

    /**
     * Draws two tiles from symbolsImage into one cell at 15 tiles per row. The low byte is drawn
     * first and the high byte over it. For pair 0x0210, low 16 gives column 1, row 1, and high 2
     * gives column 2, row 0.
     */
    public static void drawTileCell(Graphics graphics, int pair, int startX, int startY)
    {
        // low byte and high byte each select one tile, drawn on top of each other
        graphics.setClip(startX,startY,ScreenLayout.tileSize,ScreenLayout.tileSize);
        graphics.drawImage(BoardScreen.symbolsImage,startX-(ScreenLayout.tileSize*((pair&~0xFF00)%15)),startY-(ScreenLayout.tileSize*((pair&~0xFF00)/15)),Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(BoardScreen.symbolsImage,startX-(ScreenLayout.tileSize*((pair>>8)%15)),startY-(ScreenLayout.tileSize*((pair>>8)/15)),Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Clears the screen, draws frame mode 0 and one help page. mode picks the illustration. Pages
     * below 7 take their title and body from levelText[19+2*mode] and the next entry, so mode 3
     * uses 25 and 26. The body wraps to two thirds of the screen width, 10 pixels less on page 2.
     * An up arrow shows when mode>0 and a down arrow when mode<8.
     */
    public static void drawHelpPage(Graphics graphics,int mode)
    {
        int[][] sampleCellSet=null;
        int i=0,j=0,k=0;
        graphics.setColor(0);
        graphics.setClip(0,0,ScreenLayout.screenWidth,ScreenLayout.screenHeight);
        graphics.fillRect(0,0,ScreenLayout.screenWidth,ScreenLayout.screenHeight);
        drawFrame(graphics,0);
        byte[][] lines=null;
        byte[] title=null;
        switch(mode)
        {
            case 7:
            {
                title=levelText[33];
                lines=wrapText(levelText[34],(ScreenLayout.screenWidth-8)-6,(byte)1);
                int[] tiles={18718,14878,11038,65295,65316};
                for(i=0;i<5;i++)
                {
                    // The labels are drawn in font set 1, which the wrapText call just above left
                    // active.
                    drawText(graphics,levelText[35+i],14,((ScreenLayout.screenHeight>>1)-5)+i*(ScreenLayout.tileSize+1),Graphics.TOP|Graphics.LEFT);
                    drawTileCell(graphics,tiles[i],ScreenLayout.screenWidth-40,((ScreenLayout.screenHeight>>1)-7)+i*(ScreenLayout.tileSize+1));
                }
                break;
            }
            case 8:
            {
                lines=wrapText(levelText[41],(ScreenLayout.screenWidth-8)-6,(byte)1);
                title=levelText[40];
                int[] tiles={65284,65283,65285,65317};
                for(i=0;i<4;i++)
                {
                    drawText(graphics,levelText[42+i],14,((ScreenLayout.screenHeight>>1)-5)+i*(ScreenLayout.tileSize+1),Graphics.TOP|Graphics.LEFT);
                    drawTileCell(graphics,tiles[i],(ScreenLayout.screenWidth>>1)+20,((ScreenLayout.screenHeight>>1)-7)+i*(ScreenLayout.tileSize+1));
                }
                break;
            }
            case 6:
            {
                i=(ScreenLayout.screenHeight>>1)-84;
                graphics.setClip(((ScreenLayout.screenWidth-70)-5)-2,i,70,116);
                graphics.drawImage(BaseScreen.panelImage,(((ScreenLayout.screenWidth-70)-5)-272)-2,i-0,Graphics.TOP|Graphics.LEFT);
                graphics.setClip(((ScreenLayout.screenWidth-78)-5)-2,i+116,78,52);
                graphics.drawImage(BaseScreen.panelImage,(((ScreenLayout.screenWidth-78)-5)-194)-2,(i+116)-78,Graphics.TOP|Graphics.LEFT);
                break;
            }
            case 5:
            {
                graphics.setClip((ScreenLayout.screenWidth-76),(ScreenLayout.screenHeight>>1)-52,38,52);
                graphics.drawImage(BaseScreen.panelImage,((ScreenLayout.screenWidth-76))-272,((ScreenLayout.screenHeight>>1)-52)-150,Graphics.TOP|Graphics.LEFT);
                break;
            }
            case 3:
            case 0:
            {
                // Pages 0 and 3 share one sample grid. Page 3 has zero counts for the first three
                // entries, so drawCellGrid draws label patches there instead of numbers.
                sampleCellSet=(mode==0)?(new int[][] {{28,25},{29,28},{30,13},{31,7},{32,33}}):(new int[][] {{28,0},{29,0},{30,0},{31,7},{32,33}});
                i=(ScreenLayout.screenWidth-10)-62;
                j=(ScreenLayout.screenHeight>>1)-72;
                drawPanel(graphics,i,j,62,144,1);
                drawCellGrid(graphics,i+2,j+6,sampleCellSet,16);
                break;
            }
            case 4:
            {
                i=(ScreenLayout.screenWidth-78)-5;
                j=(ScreenLayout.screenHeight>>1)-78;
                graphics.setClip(i,j,78,78);
                graphics.drawImage(BaseScreen.panelImage,i-194,j-0,Graphics.TOP|Graphics.LEFT);
                graphics.setClip(i,ScreenLayout.screenHeight>>1,78,58);
                graphics.drawImage(BaseScreen.panelImage,i-8,(ScreenLayout.screenHeight>>1)-148,Graphics.TOP|Graphics.LEFT);
                setFontSet((byte)5);
                drawText(graphics,encodeNumber(25),i+39,(ScreenLayout.screenHeight>>1)+5,Graphics.TOP|Graphics.HCENTER);
                break;
            }
            case 1:
            {
                graphics.setClip((ScreenLayout.screenWidth-78)-8,(ScreenLayout.screenHeight>>1)-50,78,100);
                graphics.drawImage(BaseScreen.panelImage,((ScreenLayout.screenWidth-78)-8)-194,((ScreenLayout.screenHeight>>1)-50)-130,Graphics.TOP|Graphics.LEFT);
                break;

            }
            case 2:
            {
                i=(ScreenLayout.screenWidth-102)-8;
                j=(ScreenLayout.screenHeight>>1);
                graphics.setClip(i-7,j-3,110,30);
                graphics.drawImage(BaseScreen.panelImage,(i-0)-7,(j-204)-3,Graphics.TOP|Graphics.LEFT);
                graphics.setColor(255);
                graphics.fillRect((i+3)-3,j+3,51,20);
                break;
            }
        }
        i=ScreenLayout.screenWidth-ScreenLayout.screenWidth/3;
        if(mode==2)
        {
            i-=10;
        }
        if(mode<7)
        {
            title=levelText[19+mode*2];
            lines=wrapText(levelText[19+mode*2+1],i,(byte)1);
        }
        setFontSet((byte)5);
        // Saves the title font's height before switching to the body font, so the body starts just
        // under the title.
        k=glyphHeight;
        drawText(graphics,title,14,(ScreenLayout.screenHeight/4)-5,Graphics.TOP|Graphics.LEFT);
        setFontSet((byte)1);
        drawLines(graphics,lines,14,(ScreenLayout.screenHeight/4)+k+2,Graphics.TOP|Graphics.LEFT,0);
        if(mode>0)
        {
            drawArrow(graphics,ScreenLayout.screenWidth>>1,66,false);
        }
        if(mode<8)
        {
            drawArrow(graphics,ScreenLayout.screenWidth>>1,330,true);
        }
    }

    /**
     * Draws menu entries from levelText, with the fourth entry shown only when hikeMode is set.
     * Each entry is as wide as the widest text plus 4. The list is centred on midY by starting
     * (count+1)/2 rows above it. With count 3 and glyphHeight 28 that is 2*30=60 pixels up.
     */
    public static void drawMenu(Graphics graphics, int selected, int xPos, boolean hikeMode)
    {
        int[] items={12,13,14,145};
        int count=hikeMode?items.length:items.length-1;
        setFontSet((byte)5);
        int w=0;
        for(int i=0;i<count;i++)
        {
            int q=measureText(levelText[items[i]]);
            if(w<q)
            {
                w=q;
            }
        }
        w+=4;
        // The centring uses a row step of glyphHeight+2, while the entries advance by
        // glyphHeight+4.
        int y=ScreenLayout.midY-(((count+1)>>1)*(glyphHeight+2));
        if(selected>0)
        {
            drawArrow(graphics,xPos+(w>>1),y-glyphHeight,false);
        }
        for(int i=0;i<count;i++)
        {
            if(i==selected)
            {
                graphics.setClip(0,0,ScreenLayout.screenWidth,ScreenLayout.screenHeight);
                graphics.setColor(0xDEB64A);
                graphics.fillRect(xPos-3,y-4,w+2,glyphHeight+2);
                graphics.setColor(0x785A2C);
                graphics.fillRect(xPos-2,y-3,w,glyphHeight);
            }
            drawText(graphics,levelText[items[i]],xPos,y,Graphics.TOP|Graphics.LEFT);
            // Items other than the last get a check box. The tick shows sound effects, music or
            // tutorial state for items 0, 1 and 2.
            if(i<items.length-1)
            {
                graphics.setClip((xPos+w+5),y-3,30,30);
                graphics.drawImage(BaseScreen.panelImage,(xPos+w+5)-272,(y-3)-200,Graphics.TOP|Graphics.LEFT);
                if(((i==0)&&SaveData.effectsOn)||((i==1)&&SaveData.musicOn)||((i==2)&&SaveData.tutorialOn))
                {
                    graphics.setClip((xPos+w+9),y-4,24,22);
                    graphics.drawImage(BaseScreen.panelImage,(xPos+w+9)-328,(y-4)-196,Graphics.TOP|Graphics.LEFT);
                }
            }
            y+=(glyphHeight+4);
        }
        // The down arrow shows unless the last visible entry is selected, and the up arrow unless
        // the first is.
        if(selected<count-1)
        {
            drawArrow(graphics,xPos+(w>>1),y,true);
        }
    }

    /**
     * Draws a 22x12 arrow centred on x=i with its top at j. The down arrow is taken from source
     * row 232 and the up arrow from row 220.
     */
    public static void drawArrow(Graphics g,int i,int j,boolean down)
    {
        g.setClip(i-11,j,22,12);
        g.drawImage(BaseScreen.panelImage,(i-11)-348,j-(down?232:220),Graphics.TOP|Graphics.LEFT);
    }

    /**
     * When the media ends and looping is set, starts the same player again. A failed restart only
     * bumps errorCount.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if(event==PlayerListener.END_OF_MEDIA)
        {
            if(looping)
            {
                try
                {
                    player.start();
                }
                catch(Exception exp)
                {
                    errorCount++;
                }
            }
        }
    }

}
