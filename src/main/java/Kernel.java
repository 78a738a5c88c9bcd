/*
 * Runs the game as a MIDlet by driving one MainCanvas held in engine. The constructor fills the
 * two shared rows of SnakeMenu.fontAdvances, then clears engine and stores this object in the
 * static instance. The platform then calls startApp, which builds the canvas once and starts it on
 * every call. destroyApp tears the canvas down through its resources, its current screen and its
 * own stop method, then tells the platform the MIDlet has ended. Because destroyApp reads fields
 * of engine, it relies on at least one startApp call having set engine first.
 */
import javax.microedition.midlet.MIDlet;

/**
 * This is the MIDlet the platform constructs and drives through startApp, pauseApp and destroyApp,
 * and its one canvas lives in the engine field.
 */
public class Kernel extends MIDlet {
    /**
     * Stays null from the constructor until the first startApp, and after that it holds the same
     * MainCanvas for the life of the MIDlet, because startApp never replaces a non-null value.
     */
    public MainCanvas engine;
    /**
     * Static handle to the single running MIDlet, assigned as the constructor's last step, and
     * destroyApp calls notifyDestroyed through it.
     */
    public static Kernel instance;

    /**
     * Fills the table before the platform can call startApp, so anything built by MainCanvas at
     * startup finds every index from 0 to 105 already set in both rows.
     */
    public Kernel() {
        // Row 0 and row 1 are two parallel sequences of cumulative offsets, indexed 0 to 105. Each
        // starts at 0 and only grows, so the width of entries i to j is row[j] - row[i]. For
        // example, in row 0, indexes 2 to 5 give 48 - 12 = 36. Row 1 is wider at every index after
        // 0; at index 105 it holds 1226 against 980 in row 0. Any index read outside 0 to 105
        // depends on the array size declared in SnakeMenu, not on this table.
        SnakeMenu.fontAdvances[0][0] = 0;
        SnakeMenu.fontAdvances[1][0] = 0;
        // Each later index adds one step to the index before it. At index 1 the step is 4 in row 0
        // and 6 in row 1, so a single entry already differs between the rows.
        SnakeMenu.fontAdvances[0][1] = 4;
        SnakeMenu.fontAdvances[1][1] = 6;
        SnakeMenu.fontAdvances[0][2] = 12;
        SnakeMenu.fontAdvances[1][2] = 16;
        SnakeMenu.fontAdvances[0][3] = 24;
        SnakeMenu.fontAdvances[1][3] = 30;
        SnakeMenu.fontAdvances[0][4] = 34;
        SnakeMenu.fontAdvances[1][4] = 44;
        // The step from index 4 to 5 is 14 in row 0 (48 - 34) and 14 in row 1 (58 - 44), so here
        // the two rows grow by the same amount.
        SnakeMenu.fontAdvances[0][5] = 48;
        SnakeMenu.fontAdvances[1][5] = 58;
        SnakeMenu.fontAdvances[0][6] = 60;
        SnakeMenu.fontAdvances[1][6] = 74;
        SnakeMenu.fontAdvances[0][7] = 64;
        SnakeMenu.fontAdvances[1][7] = 78;
        SnakeMenu.fontAdvances[0][8] = 72;
        SnakeMenu.fontAdvances[1][8] = 88;
        SnakeMenu.fontAdvances[0][9] = 80;
        SnakeMenu.fontAdvances[1][9] = 98;
        SnakeMenu.fontAdvances[0][10] = 92;
        SnakeMenu.fontAdvances[1][10] = 114;
        SnakeMenu.fontAdvances[0][11] = 100;
        SnakeMenu.fontAdvances[1][11] = 128;
        SnakeMenu.fontAdvances[0][12] = 106;
        SnakeMenu.fontAdvances[1][12] = 138;
        SnakeMenu.fontAdvances[0][13] = 114;
        SnakeMenu.fontAdvances[1][13] = 148;
        // Steps can be small. From index 13 to 14, row 0 rises by only 4 (118 - 114) and row 1 by
        // 6 (154 - 148).
        SnakeMenu.fontAdvances[0][14] = 118;
        SnakeMenu.fontAdvances[1][14] = 154;
        SnakeMenu.fontAdvances[0][15] = 126;
        SnakeMenu.fontAdvances[1][15] = 164;
        SnakeMenu.fontAdvances[0][16] = 136;
        SnakeMenu.fontAdvances[1][16] = 176;
        SnakeMenu.fontAdvances[0][17] = 144;
        SnakeMenu.fontAdvances[1][17] = 184;
        SnakeMenu.fontAdvances[0][18] = 152;
        SnakeMenu.fontAdvances[1][18] = 196;
        SnakeMenu.fontAdvances[0][19] = 160;
        SnakeMenu.fontAdvances[1][19] = 208;
        SnakeMenu.fontAdvances[0][20] = 170;
        SnakeMenu.fontAdvances[1][20] = 222;
        SnakeMenu.fontAdvances[0][21] = 178;
        SnakeMenu.fontAdvances[1][21] = 234;
        SnakeMenu.fontAdvances[0][22] = 188;
        SnakeMenu.fontAdvances[1][22] = 246;
        SnakeMenu.fontAdvances[0][23] = 198;
        SnakeMenu.fontAdvances[1][23] = 258;
        SnakeMenu.fontAdvances[0][24] = 208;
        SnakeMenu.fontAdvances[1][24] = 270;
        SnakeMenu.fontAdvances[0][25] = 218;
        SnakeMenu.fontAdvances[1][25] = 282;
        SnakeMenu.fontAdvances[0][26] = 222;
        SnakeMenu.fontAdvances[1][26] = 288;
        SnakeMenu.fontAdvances[0][27] = 228;
        SnakeMenu.fontAdvances[1][27] = 294;
        SnakeMenu.fontAdvances[0][28] = 234;
        SnakeMenu.fontAdvances[1][28] = 304;
        SnakeMenu.fontAdvances[0][29] = 244;
        SnakeMenu.fontAdvances[1][29] = 316;
        SnakeMenu.fontAdvances[0][30] = 252;
        SnakeMenu.fontAdvances[1][30] = 328;
        SnakeMenu.fontAdvances[0][31] = 262;
        SnakeMenu.fontAdvances[1][31] = 340;
        SnakeMenu.fontAdvances[0][32] = 274;
        SnakeMenu.fontAdvances[1][32] = 356;
        SnakeMenu.fontAdvances[0][33] = 284;
        SnakeMenu.fontAdvances[1][33] = 368;
        SnakeMenu.fontAdvances[0][34] = 294;
        SnakeMenu.fontAdvances[1][34] = 380;
        SnakeMenu.fontAdvances[0][35] = 304;
        SnakeMenu.fontAdvances[1][35] = 392;
        SnakeMenu.fontAdvances[0][36] = 314;
        SnakeMenu.fontAdvances[1][36] = 404;
        SnakeMenu.fontAdvances[0][37] = 324;
        SnakeMenu.fontAdvances[1][37] = 416;
        SnakeMenu.fontAdvances[0][38] = 334;
        SnakeMenu.fontAdvances[1][38] = 428;
        SnakeMenu.fontAdvances[0][39] = 344;
        SnakeMenu.fontAdvances[1][39] = 440;
        SnakeMenu.fontAdvances[0][40] = 354;
        SnakeMenu.fontAdvances[1][40] = 452;
        SnakeMenu.fontAdvances[0][41] = 362;
        SnakeMenu.fontAdvances[1][41] = 458;
        SnakeMenu.fontAdvances[0][42] = 372;
        SnakeMenu.fontAdvances[1][42] = 470;
        SnakeMenu.fontAdvances[0][43] = 382;
        SnakeMenu.fontAdvances[1][43] = 482;
        SnakeMenu.fontAdvances[0][44] = 392;
        SnakeMenu.fontAdvances[1][44] = 494;
        SnakeMenu.fontAdvances[0][45] = 404;
        SnakeMenu.fontAdvances[1][45] = 510;
        SnakeMenu.fontAdvances[0][46] = 414;
        SnakeMenu.fontAdvances[1][46] = 524;
        SnakeMenu.fontAdvances[0][47] = 424;
        SnakeMenu.fontAdvances[1][47] = 538;
        SnakeMenu.fontAdvances[0][48] = 434;
        SnakeMenu.fontAdvances[1][48] = 550;
        SnakeMenu.fontAdvances[0][49] = 446;
        SnakeMenu.fontAdvances[1][49] = 564;
        SnakeMenu.fontAdvances[0][50] = 456;
        SnakeMenu.fontAdvances[1][50] = 576;
        SnakeMenu.fontAdvances[0][51] = 466;
        SnakeMenu.fontAdvances[1][51] = 588;
        SnakeMenu.fontAdvances[0][52] = 478;
        SnakeMenu.fontAdvances[1][52] = 602;
        SnakeMenu.fontAdvances[0][53] = 488;
        SnakeMenu.fontAdvances[1][53] = 616;
        SnakeMenu.fontAdvances[0][54] = 500;
        SnakeMenu.fontAdvances[1][54] = 630;
        SnakeMenu.fontAdvances[0][55] = 512;
        SnakeMenu.fontAdvances[1][55] = 646;
        SnakeMenu.fontAdvances[0][56] = 524;
        SnakeMenu.fontAdvances[1][56] = 658;
        SnakeMenu.fontAdvances[0][57] = 532;
        SnakeMenu.fontAdvances[1][57] = 672;
        SnakeMenu.fontAdvances[0][58] = 542;
        SnakeMenu.fontAdvances[1][58] = 684;
        SnakeMenu.fontAdvances[0][59] = 548;
        SnakeMenu.fontAdvances[1][59] = 690;
        SnakeMenu.fontAdvances[0][60] = 556;
        SnakeMenu.fontAdvances[1][60] = 700;
        SnakeMenu.fontAdvances[0][61] = 562;
        SnakeMenu.fontAdvances[1][61] = 706;
        SnakeMenu.fontAdvances[0][62] = 570;
        SnakeMenu.fontAdvances[1][62] = 714;
        SnakeMenu.fontAdvances[0][63] = 576;
        SnakeMenu.fontAdvances[1][63] = 724;
        SnakeMenu.fontAdvances[0][64] = 584;
        SnakeMenu.fontAdvances[1][64] = 732;
        SnakeMenu.fontAdvances[0][65] = 588;
        SnakeMenu.fontAdvances[1][65] = 736;
        SnakeMenu.fontAdvances[0][66] = 596;
        SnakeMenu.fontAdvances[1][66] = 744;
        SnakeMenu.fontAdvances[0][67] = 606;
        SnakeMenu.fontAdvances[1][67] = 756;
        SnakeMenu.fontAdvances[0][68] = 612;
        SnakeMenu.fontAdvances[1][68] = 766;
        SnakeMenu.fontAdvances[0][69] = 616;
        SnakeMenu.fontAdvances[1][69] = 772;
        // From index 69 to 70, row 0 grows by 14 (630 - 616) and row 1 by 18 (790 - 772), one of
        // the larger steps in each row.
        SnakeMenu.fontAdvances[0][70] = 630;
        SnakeMenu.fontAdvances[1][70] = 790;
        SnakeMenu.fontAdvances[0][71] = 644;
        SnakeMenu.fontAdvances[1][71] = 808;
        SnakeMenu.fontAdvances[0][72] = 650;
        SnakeMenu.fontAdvances[1][72] = 814;
        SnakeMenu.fontAdvances[0][73] = 660;
        SnakeMenu.fontAdvances[1][73] = 826;
        SnakeMenu.fontAdvances[0][74] = 670;
        SnakeMenu.fontAdvances[1][74] = 838;
        SnakeMenu.fontAdvances[0][75] = 680;
        SnakeMenu.fontAdvances[1][75] = 850;
        SnakeMenu.fontAdvances[0][76] = 690;
        SnakeMenu.fontAdvances[1][76] = 862;
        SnakeMenu.fontAdvances[0][77] = 700;
        SnakeMenu.fontAdvances[1][77] = 874;
        SnakeMenu.fontAdvances[0][78] = 710;
        SnakeMenu.fontAdvances[1][78] = 886;
        SnakeMenu.fontAdvances[0][79] = 720;
        SnakeMenu.fontAdvances[1][79] = 898;
        SnakeMenu.fontAdvances[0][80] = 734;
        SnakeMenu.fontAdvances[1][80] = 916;
        SnakeMenu.fontAdvances[0][81] = 744;
        SnakeMenu.fontAdvances[1][81] = 928;
        SnakeMenu.fontAdvances[0][82] = 754;
        SnakeMenu.fontAdvances[1][82] = 940;
        SnakeMenu.fontAdvances[0][83] = 764;
        SnakeMenu.fontAdvances[1][83] = 952;
        SnakeMenu.fontAdvances[0][84] = 774;
        SnakeMenu.fontAdvances[1][84] = 964;
        SnakeMenu.fontAdvances[0][85] = 784;
        SnakeMenu.fontAdvances[1][85] = 978;
        SnakeMenu.fontAdvances[0][86] = 792;
        SnakeMenu.fontAdvances[1][86] = 986;
        SnakeMenu.fontAdvances[0][87] = 800;
        SnakeMenu.fontAdvances[1][87] = 992;
        SnakeMenu.fontAdvances[0][88] = 808;
        SnakeMenu.fontAdvances[1][88] = 1000;
        SnakeMenu.fontAdvances[0][89] = 816;
        SnakeMenu.fontAdvances[1][89] = 1008;
        SnakeMenu.fontAdvances[0][90] = 828;
        SnakeMenu.fontAdvances[1][90] = 1024;
        SnakeMenu.fontAdvances[0][91] = 838;
        SnakeMenu.fontAdvances[1][91] = 1038;
        SnakeMenu.fontAdvances[0][92] = 848;
        SnakeMenu.fontAdvances[1][92] = 1052;
        SnakeMenu.fontAdvances[0][93] = 858;
        SnakeMenu.fontAdvances[1][93] = 1066;
        SnakeMenu.fontAdvances[0][94] = 868;
        SnakeMenu.fontAdvances[1][94] = 1080;
        SnakeMenu.fontAdvances[0][95] = 878;
        SnakeMenu.fontAdvances[1][95] = 1094;
        SnakeMenu.fontAdvances[0][96] = 888;
        SnakeMenu.fontAdvances[1][96] = 1108;
        SnakeMenu.fontAdvances[0][97] = 896;
        SnakeMenu.fontAdvances[1][97] = 1118;
        SnakeMenu.fontAdvances[0][98] = 910;
        SnakeMenu.fontAdvances[1][98] = 1130;
        SnakeMenu.fontAdvances[0][99] = 920;
        SnakeMenu.fontAdvances[1][99] = 1144;
        SnakeMenu.fontAdvances[0][100] = 930;
        SnakeMenu.fontAdvances[1][100] = 1158;
        SnakeMenu.fontAdvances[0][101] = 940;
        SnakeMenu.fontAdvances[1][101] = 1172;
        SnakeMenu.fontAdvances[0][102] = 950;
        SnakeMenu.fontAdvances[1][102] = 1186;
        SnakeMenu.fontAdvances[0][103] = 958;
        SnakeMenu.fontAdvances[1][103] = 1200;
        SnakeMenu.fontAdvances[0][104] = 968;
        SnakeMenu.fontAdvances[1][104] = 1212;
        // The last pair written, so a span from index 0 to here gives the full width of each row
        // with no subtraction needed, because index 0 is 0 in both rows.
        SnakeMenu.fontAdvances[0][105] = 980;
        SnakeMenu.fontAdvances[1][105] = 1226;
        // Explicitly clearing engine makes the first startApp take its creation branch, and the
        // same null check later stops a second canvas from being built.
        engine = null;
        // Set last, after the table is complete, so code that reaches the MIDlet through this
        // static field finds a fully constructed object.
        instance = this;
    }

    /**
     * The platform may call startApp more than once, for example after a pause. The existing
     * canvas is reused so that its state survives; a new one is built only on the first call. Both
     * paths end in MainCanvas.start.
     */
    public final void startApp() {
        if (engine != null) {
            engine.start();
        } else {
            // Built only when engine is null, which holds only on the first startApp after the
            // constructor.
            engine = new MainCanvas();
            engine.start();
        }
    }

    /**
     * Does nothing on pause, so engine and its state stay in memory, and the next startApp reaches
     * them through its non-null branch and calls start again.
     */
    public final void pauseApp() {
    }

    /**
     * The unconditional flag is not read, so teardown runs the same way whatever the platform
     * passes. It needs engine to be non-null. If startApp never ran, the first line would throw a
     * NullPointerException.
     */
    public final void destroyApp(boolean unconditional) {
        // Works on the canvas's resources before the canvas itself is stopped below, while engine
        // is still running.
        engine.resources.stopPlayer(false);
        // Acts on whichever screen engine holds as current at the moment of shutdown, passing
        // false to setPaused.
        engine.currentScreen.setPaused(false);
        // Runs after the resource and screen calls above, so both of them act on a canvas that has
        // not yet been stopped.
        engine.stop();
        // The constructor set instance to this object, so this call goes to the running MIDlet. It
        // comes last so the platform is told of the end only after engine.stop has returned.
        instance.notifyDestroyed();
    }
}
