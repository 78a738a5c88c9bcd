import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the MIDlet. The constructor fills the shared font advance table and publishes
 * this object through the static instance, so that other code can reach the running MIDlet without
 * a reference being passed around.
 */
public class Kernel extends MIDlet {
    public MainCanvas engine;
    public static Kernel instance;

    /**
     * The advance table must be filled before any MainCanvas exists, because the canvas is only
     * created later in startApp and any text measured earlier would read zeros.
     */
    public Kernel() {
        // Row 0 and row 1 are two parallel sequences of cumulative offsets, indexed 0 to 105. Each
        // starts at 0 and only grows, so the width of entries i to j is row[j] - row[i]. For
        // example, in row 0, indexes 2 to 5 give 48 - 12 = 36. Row 1 is wider at every index after
        // 0; at index 105 it holds 1226 against 980 in row 0. Any index read outside 0 to 105
        // depends on the array size declared in MidletState, not on this table.
        MidletState.fontAdvances[0][0] = 0;
        MidletState.fontAdvances[1][0] = 0;
        MidletState.fontAdvances[0][1] = 4;
        MidletState.fontAdvances[1][1] = 6;
        MidletState.fontAdvances[0][2] = 12;
        MidletState.fontAdvances[1][2] = 16;
        MidletState.fontAdvances[0][3] = 24;
        MidletState.fontAdvances[1][3] = 30;
        MidletState.fontAdvances[0][4] = 34;
        MidletState.fontAdvances[1][4] = 44;
        MidletState.fontAdvances[0][5] = 48;
        MidletState.fontAdvances[1][5] = 58;
        MidletState.fontAdvances[0][6] = 60;
        MidletState.fontAdvances[1][6] = 74;
        MidletState.fontAdvances[0][7] = 64;
        MidletState.fontAdvances[1][7] = 78;
        MidletState.fontAdvances[0][8] = 72;
        MidletState.fontAdvances[1][8] = 88;
        MidletState.fontAdvances[0][9] = 80;
        MidletState.fontAdvances[1][9] = 98;
        MidletState.fontAdvances[0][10] = 92;
        MidletState.fontAdvances[1][10] = 114;
        MidletState.fontAdvances[0][11] = 100;
        MidletState.fontAdvances[1][11] = 128;
        MidletState.fontAdvances[0][12] = 106;
        MidletState.fontAdvances[1][12] = 138;
        MidletState.fontAdvances[0][13] = 114;
        MidletState.fontAdvances[1][13] = 148;
        MidletState.fontAdvances[0][14] = 118;
        MidletState.fontAdvances[1][14] = 154;
        MidletState.fontAdvances[0][15] = 126;
        MidletState.fontAdvances[1][15] = 164;
        MidletState.fontAdvances[0][16] = 136;
        MidletState.fontAdvances[1][16] = 176;
        MidletState.fontAdvances[0][17] = 144;
        MidletState.fontAdvances[1][17] = 184;
        MidletState.fontAdvances[0][18] = 152;
        MidletState.fontAdvances[1][18] = 196;
        MidletState.fontAdvances[0][19] = 160;
        MidletState.fontAdvances[1][19] = 208;
        MidletState.fontAdvances[0][20] = 170;
        MidletState.fontAdvances[1][20] = 222;
        MidletState.fontAdvances[0][21] = 178;
        MidletState.fontAdvances[1][21] = 234;
        MidletState.fontAdvances[0][22] = 188;
        MidletState.fontAdvances[1][22] = 246;
        MidletState.fontAdvances[0][23] = 198;
        MidletState.fontAdvances[1][23] = 258;
        MidletState.fontAdvances[0][24] = 208;
        MidletState.fontAdvances[1][24] = 270;
        MidletState.fontAdvances[0][25] = 218;
        MidletState.fontAdvances[1][25] = 282;
        MidletState.fontAdvances[0][26] = 222;
        MidletState.fontAdvances[1][26] = 288;
        MidletState.fontAdvances[0][27] = 228;
        MidletState.fontAdvances[1][27] = 294;
        MidletState.fontAdvances[0][28] = 234;
        MidletState.fontAdvances[1][28] = 304;
        MidletState.fontAdvances[0][29] = 244;
        MidletState.fontAdvances[1][29] = 316;
        MidletState.fontAdvances[0][30] = 252;
        MidletState.fontAdvances[1][30] = 328;
        MidletState.fontAdvances[0][31] = 262;
        MidletState.fontAdvances[1][31] = 340;
        MidletState.fontAdvances[0][32] = 274;
        MidletState.fontAdvances[1][32] = 356;
        MidletState.fontAdvances[0][33] = 284;
        MidletState.fontAdvances[1][33] = 368;
        MidletState.fontAdvances[0][34] = 294;
        MidletState.fontAdvances[1][34] = 380;
        MidletState.fontAdvances[0][35] = 304;
        MidletState.fontAdvances[1][35] = 392;
        MidletState.fontAdvances[0][36] = 314;
        MidletState.fontAdvances[1][36] = 404;
        MidletState.fontAdvances[0][37] = 324;
        MidletState.fontAdvances[1][37] = 416;
        MidletState.fontAdvances[0][38] = 334;
        MidletState.fontAdvances[1][38] = 428;
        MidletState.fontAdvances[0][39] = 344;
        MidletState.fontAdvances[1][39] = 440;
        MidletState.fontAdvances[0][40] = 354;
        MidletState.fontAdvances[1][40] = 452;
        MidletState.fontAdvances[0][41] = 362;
        MidletState.fontAdvances[1][41] = 458;
        MidletState.fontAdvances[0][42] = 372;
        MidletState.fontAdvances[1][42] = 470;
        MidletState.fontAdvances[0][43] = 382;
        MidletState.fontAdvances[1][43] = 482;
        MidletState.fontAdvances[0][44] = 392;
        MidletState.fontAdvances[1][44] = 494;
        MidletState.fontAdvances[0][45] = 404;
        MidletState.fontAdvances[1][45] = 510;
        MidletState.fontAdvances[0][46] = 414;
        MidletState.fontAdvances[1][46] = 524;
        MidletState.fontAdvances[0][47] = 424;
        MidletState.fontAdvances[1][47] = 538;
        MidletState.fontAdvances[0][48] = 434;
        MidletState.fontAdvances[1][48] = 550;
        MidletState.fontAdvances[0][49] = 446;
        MidletState.fontAdvances[1][49] = 564;
        MidletState.fontAdvances[0][50] = 456;
        MidletState.fontAdvances[1][50] = 576;
        MidletState.fontAdvances[0][51] = 466;
        MidletState.fontAdvances[1][51] = 588;
        MidletState.fontAdvances[0][52] = 478;
        MidletState.fontAdvances[1][52] = 602;
        MidletState.fontAdvances[0][53] = 488;
        MidletState.fontAdvances[1][53] = 616;
        MidletState.fontAdvances[0][54] = 500;
        MidletState.fontAdvances[1][54] = 630;
        MidletState.fontAdvances[0][55] = 512;
        MidletState.fontAdvances[1][55] = 646;
        MidletState.fontAdvances[0][56] = 524;
        MidletState.fontAdvances[1][56] = 658;
        MidletState.fontAdvances[0][57] = 532;
        MidletState.fontAdvances[1][57] = 672;
        MidletState.fontAdvances[0][58] = 542;
        MidletState.fontAdvances[1][58] = 684;
        MidletState.fontAdvances[0][59] = 548;
        MidletState.fontAdvances[1][59] = 690;
        MidletState.fontAdvances[0][60] = 556;
        MidletState.fontAdvances[1][60] = 700;
        MidletState.fontAdvances[0][61] = 562;
        MidletState.fontAdvances[1][61] = 706;
        MidletState.fontAdvances[0][62] = 570;
        MidletState.fontAdvances[1][62] = 714;
        MidletState.fontAdvances[0][63] = 576;
        MidletState.fontAdvances[1][63] = 724;
        MidletState.fontAdvances[0][64] = 584;
        MidletState.fontAdvances[1][64] = 732;
        MidletState.fontAdvances[0][65] = 588;
        MidletState.fontAdvances[1][65] = 736;
        MidletState.fontAdvances[0][66] = 596;
        MidletState.fontAdvances[1][66] = 744;
        MidletState.fontAdvances[0][67] = 606;
        MidletState.fontAdvances[1][67] = 756;
        MidletState.fontAdvances[0][68] = 612;
        MidletState.fontAdvances[1][68] = 766;
        MidletState.fontAdvances[0][69] = 616;
        MidletState.fontAdvances[1][69] = 772;
        MidletState.fontAdvances[0][70] = 630;
        MidletState.fontAdvances[1][70] = 790;
        MidletState.fontAdvances[0][71] = 644;
        MidletState.fontAdvances[1][71] = 808;
        MidletState.fontAdvances[0][72] = 650;
        MidletState.fontAdvances[1][72] = 814;
        MidletState.fontAdvances[0][73] = 660;
        MidletState.fontAdvances[1][73] = 826;
        MidletState.fontAdvances[0][74] = 670;
        MidletState.fontAdvances[1][74] = 838;
        MidletState.fontAdvances[0][75] = 680;
        MidletState.fontAdvances[1][75] = 850;
        MidletState.fontAdvances[0][76] = 690;
        MidletState.fontAdvances[1][76] = 862;
        MidletState.fontAdvances[0][77] = 700;
        MidletState.fontAdvances[1][77] = 874;
        MidletState.fontAdvances[0][78] = 710;
        MidletState.fontAdvances[1][78] = 886;
        MidletState.fontAdvances[0][79] = 720;
        MidletState.fontAdvances[1][79] = 898;
        MidletState.fontAdvances[0][80] = 734;
        MidletState.fontAdvances[1][80] = 916;
        MidletState.fontAdvances[0][81] = 744;
        MidletState.fontAdvances[1][81] = 928;
        MidletState.fontAdvances[0][82] = 754;
        MidletState.fontAdvances[1][82] = 940;
        MidletState.fontAdvances[0][83] = 764;
        MidletState.fontAdvances[1][83] = 952;
        MidletState.fontAdvances[0][84] = 774;
        MidletState.fontAdvances[1][84] = 964;
        MidletState.fontAdvances[0][85] = 784;
        MidletState.fontAdvances[1][85] = 978;
        MidletState.fontAdvances[0][86] = 792;
        MidletState.fontAdvances[1][86] = 986;
        MidletState.fontAdvances[0][87] = 800;
        MidletState.fontAdvances[1][87] = 992;
        MidletState.fontAdvances[0][88] = 808;
        MidletState.fontAdvances[1][88] = 1000;
        MidletState.fontAdvances[0][89] = 816;
        MidletState.fontAdvances[1][89] = 1008;
        MidletState.fontAdvances[0][90] = 828;
        MidletState.fontAdvances[1][90] = 1024;
        MidletState.fontAdvances[0][91] = 838;
        MidletState.fontAdvances[1][91] = 1038;
        MidletState.fontAdvances[0][92] = 848;
        MidletState.fontAdvances[1][92] = 1052;
        MidletState.fontAdvances[0][93] = 858;
        MidletState.fontAdvances[1][93] = 1066;
        MidletState.fontAdvances[0][94] = 868;
        MidletState.fontAdvances[1][94] = 1080;
        MidletState.fontAdvances[0][95] = 878;
        MidletState.fontAdvances[1][95] = 1094;
        MidletState.fontAdvances[0][96] = 888;
        MidletState.fontAdvances[1][96] = 1108;
        MidletState.fontAdvances[0][97] = 896;
        MidletState.fontAdvances[1][97] = 1118;
        MidletState.fontAdvances[0][98] = 910;
        MidletState.fontAdvances[1][98] = 1130;
        MidletState.fontAdvances[0][99] = 920;
        MidletState.fontAdvances[1][99] = 1144;
        MidletState.fontAdvances[0][100] = 930;
        MidletState.fontAdvances[1][100] = 1158;
        MidletState.fontAdvances[0][101] = 940;
        MidletState.fontAdvances[1][101] = 1172;
        MidletState.fontAdvances[0][102] = 950;
        MidletState.fontAdvances[1][102] = 1186;
        MidletState.fontAdvances[0][103] = 958;
        MidletState.fontAdvances[1][103] = 1200;
        MidletState.fontAdvances[0][104] = 968;
        MidletState.fontAdvances[1][104] = 1212;
        MidletState.fontAdvances[0][105] = 980;
        MidletState.fontAdvances[1][105] = 1226;
        // The engine is created lazily in startApp, so the null check there can tell a first start
        // from a resume.
        engine = null;
        // The static instance is set last, after the table is filled, and it is overwritten if the
        // platform ever constructs a second Kernel.
        instance = this;
    }

    /**
     * The platform may call startApp more than once, for example after a pause. The existing
     * canvas is reused so that its state survives; a new one is built only on the first call. Both
     * paths end in start2.
     */
    public final void startApp() {
        if (engine != null) {
            engine.start2();
        } else {
            engine = new MainCanvas();
            engine.start2();
        }
    }

    /**
     * Empty, so pausing keeps the engine, its screen and its player exactly as they are.
     */
    public final void pauseApp() {
    }

    /**
     * Teardown runs in a fixed order: the player is stopped, then the current screen is
     * deactivated, then the engine is stopped, and only then is the platform notified. This method
     * assumes startApp has already run. If engine is still null, the first line throws a
     * NullPointerException and notifyDestroyed is never reached. The unconditional flag is
     * ignored, and destruction always proceeds.
     */
    public final void destroyApp(boolean unconditional) {
        engine.resources.stopPlayer(false);
        engine.currentScreen.setActive(false);
        engine.stop();
        instance.notifyDestroyed();
    }
}
