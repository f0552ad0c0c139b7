/*
 * Runs the whole user interface of a mahjong game on a 176x220 MIDP canvas. A thread started by
 * the constructor calls startUp and then repaints about every 40 ms. Each paint turns raw key
 * events into a one-frame keyState and switches on DialogueLoader.state to one screen method,
 * which both draws and handles its keys. Screens move on with setState, whose initState loads the
 * new screen's images, usually after releaseState has dropped the old screen's images. Table play
 * and settlement are delegated to MahjongTable, while the story path runs menus, intro, map,
 * pre-match talk, stepped loading, a paid pre-game dialog, the table and a result story. Progress,
 * versus level, money and a save date go to four Storage records through data streams and are read
 * back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;

/**
 * Main game canvas that owns the game loop, the menus, dialogue, map navigation,
 * mahjong setup, save/load helpers and the overlays.
 */
public final class MahjongCanvas extends Canvas implements Runnable {

    /**
     * Set to -1 by startUp. The win animation in state 30, the talk text and the no-money tip are
     * drawn only while it is -1.
     */
    public static int infoShowTo;

    /**
     * originX, originY, screenWidth and screenHeight make up the rectangle that setClip intersects
     * every requested clip with. With the defaults this is the whole 176x220 game area at the
     * translated origin.
     */
    public static int originX;

    public static int originY;

    public static int screenWidth = 176;

    public static int screenHeight = 220;

    /**
     * Half of the 176x220 game area. Screens center text and images on centerX and centerY.
     */
    public int centerX = 88;

    public int centerY = 110;

    /**
     * Cleared only by exitGame. run() leaves its loop at the next check and then destroys the
     * MIDlet.
     */
    private static boolean isRunning = true;

    /**
     * Shared generator behind randomRange.
     */
    private static Random random = new Random();

    private static boolean paintBlocked = true;

    /**
     * Index of the dialogue line on screen. It indexes DialogueLoader.storyLines in state 28 and
     * talkLines otherwise, and its parity picks the speaker name. It is set back to 0 before
     * loading and after the last line.
     */
    private static int talkIndex = 0;

    /**
     * Key bit of the latest press, as returned by mapKey. keyPressed replaces it rather than
     * OR-ing into it, so only the newest key is held.
     */
    public static int keysPressed;

    /**
     * Bits of keys released before any paint saw them. paint then clears keysPressed after that
     * one frame, so a tap shorter than a frame is still noticed once.
     */
    public static int keysReleased;

    /**
     * keysPressed as it stood at the previous paint, used to tell new presses from held ones.
     */
    public static int lastKeys;

    /**
     * Keys that went down since the previous frame, computed at the start of each paint. Screens
     * compare it with single bits: 4 up, 256 down, 16 left, 64 right, 32 fire, 4096 left soft key,
     * 8192 right soft key.
     */
    public static int keyState;

    /**
     * Holds the Graphics of the paint in progress and is null between paints. The static drawing
     * helpers all draw through it, so they must be called from inside paint.
     */
    public static Graphics graphics;

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public Image[] roles;

    public Image[] chooses;

    public Image roleAut;

    public Image zidialog;

    public Image map;

    public Image mapAut;

    public Image[] maps;

    public Image[] yun;

    public Image mapName;

    /**
     * Frame counter advanced by drawTitle and drawProgress. Text drawn only while blinkTimer % 15
     * > 2 is visible for 12 frames out of every 15.
     */
    public long blinkTimer = 0L;

    public Image gameBack;

    public Image table;

    public Image dialog;

    public Image talkBack;

    public Image movein = null;

    /**
     * Created with a reference back to this canvas. Table drawing, dealing, settlement and money
     * changes go through it.
     */
    public MahjongTable gameTable = new MahjongTable(this);

    public Image rim;

    public Image paidi2;

    public Image userPai;

    public Image paidi;

    public Image num;

    public Image jiantou;

    public Image over;

    public Image dapai0;

    public Image dapai;

    public Image xianbigPai1;

    public Image big_frame;

    public Image xianbigPai2;

    public Image button_chi;

    public Image button_peng;

    public Image button_gang;

    public Image button_hu;

    public Image cross;

    public Image xianbigPai;

    public Image bigPai;

    public Image trans;

    public Image ding;

    public Image blankTransImage;

    /**
     * Sheet of 31x13 label cells stacked in rows. drawSoftKeys and drawGame pick a cell by its
     * row.
     */
    public Image zi = loadImage("zi");

    public SpriteSheet speedAnim;

    public SpriteSheet actAnim;

    public SpriteSheet headAnimA;

    public SpriteSheet headAnimB;

    /**
     * The player's money. It is checked against the 500, 200 and 100 prices and against 0 in the
     * pre-game dialog, and it is saved with both story and versus records.
     */
    public int roleMoney = 0;

    /**
     * Set by initMoney. When it is 0 or less after the win animation, the match ends: story mode
     * goes to the result story and versus mode goes back to selection.
     */
    public int opponentMoney = 0;

    /**
     * Starting value of opponentMoney for the current level, kept by initMoney.
     */
    public int opponentStartMoney = 0;

    // 存档过关记录
    public byte level1 = 0;

    /**
     * Like level1, level2 to level10 hold each story level's result: 0 for unplayed, 1 for lost, 2
     * for won. markLevelResult writes them, enterLevel reads them, and saveStory stores them in
     * order.
     */
    public byte level2 = 0;

    public byte level3 = 0;

    public byte level4 = 0;

    public byte level5 = 0;

    public byte level6 = 0;

    public byte level7 = 0;

    public byte level8 = 0;

    public byte level9 = 0;

    public byte level10 = 0;

    public boolean isTalking = false;

    public boolean isGameOver = false;

    /** Set while a level played before replays its story; the story then keeps its stored result. */
    public boolean storyReplay = false;

    public boolean dirtyA = false;

    public boolean dirtyB = false;

    /**
     * Set by mapKeys when the chosen place's level is not reached yet. drawLockedWarning draws the
     * box and clears the flag itself.
     */
    public boolean lockedWarning;

    public int lockedWarningTimer = 0;

    /**
     * Size of one cell in a digit strip. drawDigit takes digit d from x = d * digitWidth.
     */
    public int digitWidth = 9;

    public int digitHeight = 10;

    /**
     * Scratch buffer for drawNumber. Digits are stored most significant first, and only the first
     * seven entries are written.
     */
    public int[] digits = new int[8];

    /**
     * Result of the last match. It decides which story drawTalk loads and what markLevelResult
     * records.
     */
    public boolean playerWon;

    public Image gatalk;

    /**
     * True while the pre-game dialog shows its question. False switches the dialog to one of two
     * short-of-money messages. It is set back to true by startUp and when the dialog sends the
     * player to the menu.
     */
    public boolean startDialogOpen = true;

    /**
     * The four question lines of the pre-game dialog, drawn 20 px apart starting at y 100 -
     * scrollOffset.
     */
    public static String[] startDialogItems = { "\u662f\u5426\u4f7f\u7528\u79d8\u6280\u5929\u542c",
            "\u4f7f\u7528\u5929\u542c\u5c06\u4f1a\u82b1\u8d39", "\u60a8500\u5143\uff0c\u662f\u5426\u786e",
            "\u5b9a\u4f7f\u7528\uff1f" };

    /**
     * Raises the pre-game question. With 30, its four lines sit at y 70, 90, 110 and 130.
     */
    public int scrollOffset = 30;

    /**
     * Set once the left soft key is pressed on the pre-game question. From then on, the right soft
     * key no longer declines from the question.
     */
    public boolean tianTingChosen = false;

    /**
     * Highlighted item on the current menu page, from 0 to menuWordNum - 1, wrapping at both ends.
     */
    private static int menuCursor = 0;

    /**
     * Drawn by drawHelp, wrapped at 120 px by character count and scrolled one row at a time.
     */
    public static String HELP_TEXT = "\u6e38\u620f\u8bf4\u660e\uff1a\u6e38\u620f\u5206\u4e3a\u5bf9\u6218\u548c\u5267\u60c5\u4e24\u79cd\u6a21\u5f0f\u3002\u5bf9\u6218\u6a21\u5f0f\u73a9\u5bb6\u53ef\u4ee5\u81ea\u5df1\u9009\u62e9\u5bf9\u624b\u6311\u6218\uff1b\u5267\u60c5\u6a21\u5f0f\u901a\u8fc7\u5bf9\u6218\u95ef\u5173\u5b9e\u73b0\u664b\u7ea7\u4e0e\u7ee7\u7eed\u5267\u60c5\u3002\u6e38\u620f\u80cc\u666f\uff1a\u4e2d\u6587\u7cfb\u63d2\u73ed\u751f\u53f8\u5f92\u6d69\u61f5\u61f5\u61c2\u61c2\u5e26\u7740\u61a7\u61ac\u6765\u5230\u5b66\u6821\uff0c\u5374\u88ab\u73ed\u957f\u53eb\u53bb\u6253\u9ebb\u5c06\uff1f\uff01\u53f8\u5f92\u6d69\u8be5\u600e\u4e48\u5e94\u4ed8  \u6e38\u620f\u89c4\u5219\uff1a\u8d62\u5149\u5bf9\u624b\u91d1\u94b1\u5373\u80dc\u5229\uff0c\u5c06\u4f1a\u664b\u7ea7\u78b0\u5230\u65b0\u4e00\u7ea7\u7684\u5bf9\u624b\u3002\u6e38\u620f\u6280\u80fd\uff1a\u5728\u6e38\u620f\u4e2d\u53ef\u4ee5\u4f7f\u7528\u9ebb\u5c06\u6280\u80fd\uff0c\u5404\u79cd\u6280\u80fd\u5206\u522b\u5728\u53d1\u724c\u524d\uff0c\u53d1\u724c\u540e\uff0c\u542c\u724c\u540e\u4e0d\u540c\u60c5\u51b5\u4e0b\u4f7f\u7528\u3002\u6e38\u620f\u64cd\u4f5c\uff1aok\u952e\uff0c5\u952e\u786e\u5b9a\uff1b\u5de6\u8f6f\u952e\u8c03\u51fa\u83dc\u5355\u680f\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\u3002\u5bf9\u6218\u4e2d\uff0c\u5de6\u53f3\u952e\u4e0e4\uff0c6\u952e\u9009\u62e9\u8981\u51fa\u7684\u724c\uff0c5\u952e\u4e0e\u786e\u8ba4\u952e\u51fa\u724c\u3002*\u952e\u6280\u80fd\uff0c#\u952e\u542c\u724c\uff0c\u89e6\u53d1\u5403\u78b0\u6760\u80e1\u4ee5\u540e\u6839\u636e\u63d0\u793a\u64cd\u4f5c\u3002";

    public static String[] ABOUT_LINES = { "\u793a\u4f8b\u5de5\u4f5c\u5ba4\u51fa\u54c1",
            "\u3010\u5ba2\u670d\u7535\u8bdd\u3011", "000-00000000", "\u3010Email\u3011", "help@studio.example" };

    /**
     * First wrapped row of HELP_TEXT that is shown. It ranges from 0 to the row count minus 1.
     */
    private int scrollup;

    /**
     * Top-left of the help text area. The scroll arrows are drawn 8 px above it and 102 px below
     * it.
     */
    public int helpY;

    public int helpX;

    public boolean isLoadingComplete;

    public boolean isStart;

    /**
     * Item count of the current menu page: 5 on the main and story pages, 3 on the mode page.
     */
    public int menuWordNum;

    /**
     * Word sheets for menu pages 0, 1 and 2. Each is a column of 90x20 cells, one cell per item.
     */
    public Image[] menuWords;

    /**
     * Highlight frame drawn behind the selected menu item.
     */
    public Image box;

    public Image[] menuBacks;

    public Image menuBack;

    /**
     * Menu page inside state 4: -1 title, 0 main, 1 mode choice, 2 story menu, 3 overwrite
     * confirmation.
     */
    public int menuPage;

    /**
     * Indexed by storyLevel - 1 on the load screen.
     */
    public String[] titleNames;

    /** 日期串 */
    private String date;

    /** 动画帧 */
    public int roleArrowShift;

    /**
     * Counts frames so that roleArrowShift is 2 for one frame in six. This nudges the selection
     * arrows sideways.
     */
    public int roleArrowTimer;

    /** 角色选择 */
    public byte roleCursor;

    /**
     * Base x of the frame drawn behind the centre portrait on the selection screen.
     */
    public int startX;

    /** 角色描述 */
    public String[] roleDescriptions;

    /**
     * Stakes shown on the selection screen. They match initMoney, which gives level n 2000 + (n -
     * 1) * 1000, so level 7 is 8000.
     */
    public String[] robotMoney;

    /**
     * First wrapped row of the selected role's description.
     */
    private int descScroll;

    /**
     * roleOffsetX, offset and shift adjust the x positions of the portraits and frames on the
     * selection screen.
     */
    public int roleOffsetX;

    public int offset;

    /**
     * Vertical offset of the description arrows.
     */
    public int arrowOffset;

    public int shift;

    /**
     * Pixels the intro text has scrolled up, 2 per frame.
     */
    public int introScroll;

    /**
     * Place 0 to 5 on the map. It indexes markerX, markerY and placeNames, and setMapIndex derives
     * it from a level.
     */
    public int mapIndex;

    public String[] introLines;

    /**
     * Total height of the intro text, introLines.length rows of lineSpace.
     */
    public int introHeight;

    /**
     * markerX and markerY give the top-left of the marker drawn at each of the six places.
     */
    public int[] markerX;

    public int[] markerY;

    /**
     * Indexed by mapIndex. Shown on the map banner and as the title of talk scenes.
     */
    public String[] placeNames;

    /**
     * 0 or 1, set from talkIndex parity in drawTalk. It picks the speaker name and which head
     * sheet drawHeadAnim plays.
     */
    public int talkSide;

    /**
     * Gate for talkFrame: the frame counter advances only while this is true.
     */
    public boolean headAnimDone;

    /**
     * Set when fire is pressed on a line that cannot yet advance. While it is set, the line is not
     * redrawn and needWrap is raised again.
     */
    public boolean textSkipped;

    /**
     * Wrapped rows of the current dialogue line, rebuilt whenever needWrap is set.
     */
    public Vector showList;

    /**
     * Frames counted while a line spans more than one page. A page turns on each multiple of 45.
     */
    public int pageTimer;

    /**
     * Forces drawTalk to strip marks, rewrap and recount pages on its next frame. It is raised for
     * every new line.
     */
    public boolean needWrap;

    /**
     * Whether fire moves to the next line. drawTalk sets it to true on every frame that draws
     * text.
     */
    public boolean canAdvance;

    /**
     * textX, textY and textWidth give the top-left and width of the talk text box. Rows are
     * lineHeight apart.
     */
    public int textY;

    public int textX;

    public int textWidth;

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Row height for talk text, the small font's height plus 2 px.
     */
    public static int lineHeight = smallFont.getHeight() + 2;

    /**
     * Rows per page of the talk box. countPages divides the wrapped rows by it.
     */
    public int lineCount;

    public int pageCount;

    /**
     * Page of the current line being shown, from 0 to pageCount - 1.
     */
    public int pageNo;

    /**
     * Frame divider: talkFrame advances on every third frame.
     */
    public byte talkTick;

    /**
     * Indexed by roleCursor, for the selection screen and the versus table.
     */
    public String[] roleNames;

    /**
     * Indexed by storyLevel - 1, for the story table and the load screen.
     */
    public String[] opponentNames;

    /**
     * Cycles from 0 to 8 while a claim is open. promptShift is 2 for values up to 4 and 0 after
     * that, so the claim prompt bobs by 2 px.
     */
    public byte promptTimer;

    public int promptShift;

    /**
     * 0 lists both skills in the shop. 1 lists only item 1 and keeps the cursor on it.
     */
    public int skillMode;

    /**
     * Prices drawn by drawSkillItem. Purchases in drawSkillShop charge their own fixed amounts.
     */
    public int[] skillPrices;

    public int skillCursor;

    public String[] skillNames;

    public String[] skillExplains;

    public int skillTextX;

    public int skillTextY;

    /**
     * Set by drawOwnSkills so that a shop opened in mode 1 moves its cursor back to item 1 first.
     */
    public boolean skillListViewed;

    /**
     * Raised by a purchase the player cannot afford. drawNoMoney shows the tip over the table and
     * then clears it.
     */
    public boolean noMoneyTip;

    public int tipTimer;

    /**
     * skillTextX, skillTextY, the two insets and the two shifts place the skill explanation. With
     * the defaults, in the shop it starts at (20, 157) and wraps at 145 px.
     */
    public int skillTextInset;

    public int skillTextHeightInset;

    public int skillTextShiftX;

    public int skillTextShiftY;

    /**
     * The five pause items. pauseMenuSelect maps each index to a sub-screen or to resuming.
     */
    public String[] pauseItems;

    public int pauseCursor;

    /**
     * Width of the first pause item in the font. It sizes the pause box and is also the x at which
     * drawTableBack centers the opponent's name.
     */
    public int menuTextWidth;

    /**
     * Sub-screen shown in state 21: 0 menu, 1 save, 2 skills, 4 help, 5 and 6 quit confirmation, 3
     * nothing.
     */
    public int pauseScreen;

    /**
     * Height of the bar along the bottom of table screens. The table image rests on it.
     */
    public int barHeight;

    /**
     * saveShown switches the save screen from the question to the result. saveFailed picks the
     * failure message.
     */
    public boolean saveShown;

    public boolean saveFailed;

    /**
     * 0 until initMenu first runs. The first menu opens on the title page, and later ones open on
     * page 0.
     */
    public byte logoShown;

    /**
     * Story level being played, 1 to 7 from the map. It is static, so the save code and the name
     * tables share it.
     */
    public static byte storyLevel = 1;

    /**
     * Opponent level in versus mode, set to roleCursor + 1 and stored on its own by saveLevel.
     */
    public static byte versusLevel = 1;

    /**
     * Highest story level reached. mapKeys opens a place only when maxLevel reaches that place's
     * level.
     */
    public static byte maxLevel = 1;

    /**
     * Loading step. loadGame advances it once per frame, and the bar shows it out of 20.
     */
    public int loadStep;

    /**
     * Set by hideNotify and by the menu's second item. doDraw then shows only the pause notice
     * until keyPressed sees the right soft key.
     */
    public boolean isPaused;

    /**
     * talkFrame, talkAnimating and talkStep are frame counters for the talk scene, reset by
     * resetTalk for each line.
     */
    public int talkFrame;

    public boolean talkAnimating;

    public int talkStep;

    /**
     * Pre-match lines read by loadTalk from the level's text resource.
     */
    public String[] talkLines;

    /**
     * Animation id from the last '/' mark parsed, or -1 when there is none. drawHeadAnim plays
     * nothing while it is -1.
     */
    public int headAnimId;

    /**
     * Character positions of the '/' marks in the current line, grown by parseTalkMarks. It is
     * null before the first mark.
     */
    public int[] markPositions;

    /**
     * 1 when a story record exists. It is read as the first byte of that record and set before a
     * story save is written.
     */
    public byte hasStorySave;

    public byte hasVersusSave;

    /**
     * Screen drawn in state 0, which also receives raw key codes then. startUp creates it, and
     * entering state 31 or 33 releases it.
     */
    private Demo overlay;

    /**
     * Image of the closing screen, loaded on its first frame.
     */
    private Image last;

    /**
     * Row spacing for the normal font, used by menus, lists and the intro.
     */
    public static int lineSpace = font.getHeight() + 2;

    /**
     * Drawn last in every paint, in canvas coordinates, on top of the translated game area.
     */
    public Image titleImage;

    /**
     * hintVisible, hintActive, hintLocked and hintClosePending are changed within this class only
     * by advanceHint and closeHint.
     */
    public boolean hintVisible;

    public boolean hintActive;

    public boolean hintLocked;

    public boolean hintClosePending;

    public int firstActionDone;

    public int firstActionShown;

    /**
     * Sets every field's starting value, switches the canvas to full screen and makes it current,
     * then starts the loop thread. The thread starts last, so run() sees all fields already set.
     */
    public MahjongCanvas() {
        String[] mainMenuItems = { "\u5267\u60c5\u6a21\u5f0f", "\u5bf9\u6218\u6a21\u5f0f", "\u6e38\u620f\u5e2e\u52a9",
                "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u9000\u51fa" };
        scrollup = 0;
        helpY = 65;
        helpX = 25;
        String[] storyMenuItems = { "\u65b0\u7684\u5f00\u59cb", "\u8bfb\u53d6\u5b58\u6863", "\u67e5\u770b\u5bf9\u624b",
                "\u81ea\u8eab\u6280\u80fd", "\u56de\u4e3b\u83dc\u5355" };
        menuWordNum = 5;
        menuWords = null;
        box = null;
        menuBacks = null;
        menuBack = null;
        menuPage = -1;
        String[] newGameMenuItems = { "\u65b0\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
                "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        String[] modeMenuItems = { "\u5267\u60c5\u6a21\u5f0f", "\u5bf9\u6218\u6a21\u5f0f", "\u56de\u4e3b\u83dc\u5355" };
        String[] storyMenuItemsAgain = { "\u65b0\u7684\u5f00\u59cb", "\u8bfb\u53d6\u5b58\u6863",
                "\u67e5\u770b\u5bf9\u624b", "\u81ea\u8eab\u6280\u80fd", "\u56de\u4e3b\u83dc\u5355" };
        titleNames = new String[] { "\u5e73\u6c11", "\u94f6\u96c0", "\u91d1\u96c0", "\u96c0\u738b", "\u96c0\u9738",
                "\u96c0\u795e", "\u96c0\u5723", "\u96c0\u4ed9", "\u96c0\u9b54", "\u81ea\u6478\u738b",
                "\u81ea\u6478\u738b" };
        String[] swapSkillNames = { "\u5077\u5929\u6362\u65e5", "" };
        date = "00/00/00";
        roleArrowShift = 0;
        roleArrowTimer = 0;
        roleCursor = 0;
        startX = 36;
        roleDescriptions = new String[] {
                "\u4e2d\u6587\u7cfb\u73ed\u957f\uff0c\u5927\u5c0f\u59d0\u86ee\u6a2a\u6d3e\uff0c\u4f46\u662f\u5fc3\u5730\u5355\u7eaf\uff0c\u559c\u6b22\u6253\u9ebb\u5c06\uff0c\u6781\u5ea6\u6015\u65e0\u804a\u3002",
                "\u4e2d\u6587\u7cfb\u4e56\u4e56\u5973\uff0c\u957f\u76f8\u751c\u7f8e\u4e2a\u6027\u6e29\u5a49\uff0c\u9ebb\u5c06\u6253\u7684\u4e0d\u9519\uff0c\u4f46\u662f\u4e0d\u548c\u964c\u751f\u4eba\u73a9\u3002",
                "\u73ed\u91cc\u7684\u9177\u5973\uff0c\u8bf4\u8bdd\u5e72\u8106\u5341\u5206\u5e72\u7ec3\uff0c\u4e0d\u4f1a\u591a\u8bf4\u4e00\u53e5\u8bdd\uff0c\u6253\u9ebb\u5c06\u7684\u65f6\u5019\u8ba8\u538c\u53fd\u53fd\u55b3\u55b3\u3002",
                "\u9910\u5385\u7684\u5c0f\u59b9\uff0c\u6807\u51c6\u7684\u5c0f\u841d\u8389\uff0c\u5929\u771f\u53ef\u7231\uff0c\u559c\u6b22\u6709\u4eba\u966a\u81ea\u5df1\u73a9\u3002",
                "\u4f53\u80b2\u7cfb\u7684\u6821\u82b1\uff0c\u81ea\u4fe1\u6ee1\u6ee1\uff0c\u4e2a\u6027\u5a07\u60ef\uff0c\u4e0d\u559c\u6b22\u522b\u4eba\u77a7\u4e0d\u8d77\u81ea\u5df1\u3002",
                "\u793e\u56e2\u59d4\u5458\uff0c\u6ca1\u4e8b\u5c31\u7231\u627e\u4eba\u6413\u9ebb\u5c06\uff0c\u5916\u5f62\u5341\u5206\u5185\u5411\u6dd1\u5973\uff0c\u5185\u5728\u5176\u5b9e\u5f88\u5f00\u6717\u3002",
                "\u793e\u56e2\u8001\u5e08\uff0c\u770b\u4f3c\u6210\u719f\u7a33\u91cd\uff0c\u5176\u5b9e\u7ae5\u5fc3\u672a\u6cef\uff0c\u79c1\u4e0b\u559c\u7231\u548c\u5b66\u751f\u5077\u5077\u73a9\u9ebb\u5c06\u3002" };
        robotMoney = new String[] { "2000\u5143", "3000\u5143", "4000\u5143", "5000\u5143", "6000\u5143",
                "7000\u5143", "8000\u5143" };
        descScroll = 0;
        roleOffsetX = 15;
        offset = 2;
        arrowOffset = 4;
        shift = 0;
        introScroll = 0;
        mapIndex = 0;
        introLines = new String[] { "\u6691\u671f\u7ed3\u675f\uff0c\u5b66\u5b50", "\u4eec\u90fd\u56de\u5230\u5b66\u6821\u3002",
                "\u590f\u65e5\u6821\u56ed\u9633\u5149\u660e", "\u5a9a\uff0c\u7eff\u8349\u8335\u8335\u56db",
                "\u5904\u4e00\u6d3e\u7965\u548c\u5b89\u9038", "\u7684\u666f\u8c61\u3002\u719f\u4e0d\u77e5",
                "\u5927\u5bb6\u90fd\u81ea\u5bfb\u8282\u76ee", "\u5a31\u4e50\u6d88\u9063\u3002", "",
                "\u4e2d\u6587\u7cfb\u63d2\u73ed\u751f\u53f8", "\u5f92\u6d69\u61f5\u61f5\u61c2\u61c2\u5e26",
                "\u7740\u61a7\u61ac\u6765\u5230\u5b66\u6821", "\uff0c\u5374\u88ab\u73ed\u957f\u53eb\u53bb",
                "\u6253\u9ebb\u5c06\uff1f", "", "\u8bef\u6253\u8bef\u649e\u8ba4\u8bc6\u4e86",
                "\u4f17\u591a\u9690\u85cf\u5728\u5b66\u6821", "\u56db\u5904\u7684\u9ebb\u5c06\u9ad8\u624b",
                "\uff0c\u5404\u4e2a\u59d1\u5a18\u8eab\u6000", "\u7edd\u6280\uff0c\u53f8\u5f92\u6d69\u8be5",
                "\u600e\u4e48\u5e94\u4ed8\uff1f", "" };
        // The intro ends once every line has scrolled away. With 22 lines and a lineSpace of 15,
        // introHeight is 330.
        introHeight = introLines.length * lineSpace;
        // Marker positions for places 0 to 5, in the same order as placeNames.
        markerX = new int[] { 54, 4, 78, 150, 60, 7 };
        markerY = new int[] { 146, 130, 125, 165, 86, 75 };
        placeNames = new String[] { "\u6559\u5ba4", "\u6d3b\u52a8\u5ba4", "\u5bdd\u5ba4", "\u9910\u5385",
                "\u9636\u68af\u6559\u5ba4", "\u793e\u56e2\u529e\u516c\u5ba4" };
        talkSide = 0;
        headAnimDone = true;
        showList = new Vector();
        pageTimer = 0;
        needWrap = true;
        canAdvance = true;
        textY = 170;
        textX = 10;
        textWidth = 150;
        lineCount = 2;
        pageCount = 1;
        pageNo = 0;
        talkTick = 0;
        roleNames = new String[] { "\u5b8b\u831c\u96ef", "\u82cf\u7389\u742a", "\u67f3\u5982\u8679",
                "\u674e\u5c0f\u5c0f", "\u5173  \u7fce", "\u6797\u51b0\u5fc3", "\u5c0f\u4f18\u8001\u5e08" };
        opponentNames = new String[] { "\u5b8b\u831c\u96ef", "\u82cf\u7389\u742a", "\u67f3\u5982\u8679",
                "\u674e\u5c0f\u5c0f", "\u5173  \u7fce", "\u6797\u51b0\u5fc3", "\u5c0f\u4f18\u8001\u5e08" };
        promptTimer = 0;
        promptShift = 0;
        skillMode = 0;
        int[] skillCosts = { 5, 5, 5, 5, 5, 5 };
        skillPrices = new int[] { 200, 100, 200, 200, 200, 200 };
        skillCursor = 0;
        skillNames = new String[] { "\u5077\u5929\u6362\u65e5", "\u5929\u773c" };
        skillExplains = new String[] { "\u53ef\u5077\u6362\u9009\u62e9\u7684\u724c",
                "\u6d1e\u5bdf\u5bf9\u65b9\u6240\u6709\u724c" };
        skillTextX = 16;
        skillTextY = 48;
        skillListViewed = false;
        tipTimer = 0;
        skillTextInset = 35;
        skillTextHeightInset = 0;
        skillTextShiftX = 0;
        skillTextShiftY = 0;
        String[] mijiZi = {
                "\u53d1\u724c\u540e\u6253\u724c\u524d\u4f7f\u7528\uff0c\u968f\u673a\u6362\u53d6\u4efb\u610f\u6570\u76ee\u7684\u724c\uff0c\u5de6\u53f3\u952e\u5207\u6362\u8981\u6362\u7684\u724c\uff0c\u4e0a\u952e\u9009\u5b9a\uff0c\u786e\u8ba4\u6362\u53d6",
                "\u53d1\u724c\u540e\u4f7f\u7528\uff0c\u5929\u773c\u53ef\u4ee5\u5077\u770b\u5bf9\u65b9\u7684\u5168\u90e8\u724c\u97625\u79d2",
                "\u53d1\u724c\u540e\u4f7f\u7528\uff0c\u4e0e\u5bf9\u624b\u6574\u526f\u724c\u4ea4\u6362",
                "\u968f\u65f6\u4f7f\u7528\uff0c\u63d0\u9ad8\u81ea\u5df1\u6293\u597d\u724c\u7684\u51e0\u7387",
                "\u542c\u724c\u540e\u4f7f\u7528\uff0c\u6293\u724c\u65f6\u53ef\u4ee5\u9009\u62e9\u9700\u8981\u7684\u82b1\u8272\u7684\u724c\uff0c\u5de6\u53f3\u9009\u62e9\u82b1\u8272",
                "\u542c\u724c\u540e\u4f7f\u7528\uff0c\u6293\u724c\u65f6\u53ef\u4ee5\u9009\u62e9\u4efb\u4f55\u81ea\u5df1\u9700\u8981\u7684\u724c\uff0c\u5de6\u53f3\u9009\u62e9\u82b1\u8272\uff0c\u4e0a\u4e0b\u9009\u62e9\u724c\u6570" };
        pauseItems = new String[] { "\u7ee7\u7eed\u6e38\u620f", "\u5c40\u95f4\u5b58\u76d8", "\u67e5\u770b\u6280\u80fd",
                "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u83dc\u5355" };
        pauseCursor = 0;
        // Measured once here because the pause box and the table title use it on every frame.
        menuTextWidth = font.stringWidth("\u7ee7\u7eed\u6e38\u620f");
        pauseScreen = 0;
        barHeight = 20;
        logoShown = 0;
        loadStep = 0;
        isPaused = false;
        talkFrame = -1;
        talkAnimating = false;
        talkStep = 1;
        talkLines = null;
        headAnimId = -1;
        markPositions = null;
        hasStorySave = 0;
        hasVersusSave = 0;
        overlay = null;
        last = null;
        titleImage = loadImage("zc/E62");
        // Full screen mode makes the whole display available to the 176x220 layout and the offset
        // drawing in paint.
        setFullScreenMode(true);
        Display.getDisplay(GameMidlet.mid).setCurrent(this);
        // The new thread runs run(), which opens the paint gate through startUp.
        new Thread(this).start();
    }

    /**
     * Runs once per repaint. It turns raw key events into keyState, draws the current screen
     * offset by (72, 10), draws titleImage on top in canvas coordinates, then settles the key
     * state for the next frame.
     */
    public final void paint(Graphics g) {
        g.translate(72, 10);
        // This gate stays closed until run() calls startUp, which clears paintBlocked. Before that,
        // paint only applies the translate and returns. exitGame sets the flag again, which stops
        // all drawing while the loop winds down. The flag is also set for the length of a frame,
        // so a repaint that overlaps one in progress returns at once.
        if (paintBlocked) {
            return;
        }
        paintBlocked = true;
        // A bit is set in keyState only on the first frame its key is down. With lastKeys 0 and
        // keysPressed 32, keyState is 32. On the next frame lastKeys is 32 and keyState is 0, so a
        // held key is handled once.
        keyState = ~lastKeys & keysPressed;
        lastKeys = keysPressed;
        graphics = g;
        graphics.setFont(font);
        doDraw();
        // The translate is undone first, so titleImage lands at the canvas origin with a 360x360
        // clip and covers the game area.
        graphics.translate(-72, -10);
        graphics.setClip(0, 0, 360, 360);
        graphics.drawImage(titleImage, 0, 0, 0);
        // Cleared so that graphics holds this frame's Graphics only for the length of the paint.
        graphics = null;
        // A key released before this frame saw it was kept in keysPressed for one frame so it
        // could be noticed. Now that the frame has seen it, it is dropped.
        if (keysReleased != 0) {
            keysPressed = 0;
        }
        keysReleased = 0;
        paintBlocked = false;
    }

    /**
     * Switches on DialogueLoader.state. While isPaused is set it shows only the pause notice. Each
     * screen method draws and reacts to keyState in the same call, so a state change takes effect
     * on the next frame.
     */
    private void doDraw() {
        if (isPaused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(-1);
            graphics.setFont(font);
            graphics.drawString("\u6682\u505c\u4e2d", centerX, 115, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u8fd4\u56de", 174, 218, Graphics.RIGHT | Graphics.BOTTOM);
            return;
        }
        switch (DialogueLoader.state) {
        case 0:
            drawOverlay();
            return;
        case 2:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            loadGame();
            return;
        case 3:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            // State 3 restarts loading. It switches to state 2 with loadStep at 0, and loadGame
            // then runs one step on each following frame.
            DialogueLoader.state = 2;
            loadStep = 0;
            return;
        case 4:// 主菜单
            drawMenu();
            return;
        case 7:
            drawVersusChoice();
            return;
        case 8:// 游戏帮助
            drawHelp();
            return;
        case 9:// 关于游戏
            drawAbout();
            return;
        case 10:
            return;
        case 11:// 对战状态
            drawGame();
            return;
        case 12: // 菜单界面
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            gameTable.paintDeal(graphics);
            return;
        case 13:
            drawTableBack();
            // Four copies of blankTransImage are stacked from the top, each one image height below
            // the last, over the table background.
            for (int i = 0; i < 4; i++) {
                draw(graphics, blankTransImage, 0, 0, blankTransImage.getWidth(), blankTransImage.getHeight(), 0,
                        i * blankTransImage.getHeight());
            }
            graphics.setClip(0, 0, 176, 220);
            gameTable.paintSettlement(graphics);
            // The detail panel is drawn only when the player did not lose the round.
            if (!MahjongTable.playerLost) {
                gameTable.drawResultDetails(graphics);
            }
            gameTable.handleSettlementKey(keyState);
            return;
        case 15:
            drawRoles();
            return;
        case 16:
            drawMap();
            return;
        case 17:
            drawIntro();
            return;
        case 18:
            drawPreMatchTalk();
            return;
        case 19:// 读取存档
            drawLoadSave();
            return;
        case 20:
            drawSkillShop();
            return;
        case 21:
            drawTableBack();
            drawPause();
            return;
        case 22:
            drawOwnSkills();
            return;
        case 25:
            drawPressAnyKey();
            return;
        case 26:
            drawTianTingDialog();
            return;
        case 27:
            fillScreen(2711432);
            drawTableBack();
            drawSaveMenu();
            return;
        case 28: // 读取对白
            drawStory();
            break;
        case 30:
            drawTableBack();
            for (int i = 0; i < 4; i++) {
                draw(graphics, blankTransImage, 0, 0, blankTransImage.getWidth(), blankTransImage.getHeight(), 0,
                        i * blankTransImage.getHeight());
                graphics.setClip(0, 0, 176, 220);
            }
            if (infoShowTo == -1) {
                // play returns -1 once the win animation has finished, and only then is the result
                // acted on.
                if (actAnim.play(graphics, gameTable.winAnimation, 87, 100, false, false) == -1) {
                    // With the opponent out of money the match is over. Story mode records the
                    // result and shows its story in state 28, while versus mode frees the screen
                    // and returns to opponent selection. Otherwise the round's settlement is shown
                    // in state 13.
                    if (opponentMoney <= 0) {
                        playerWon = true;
                    }
                    if (opponentMoney <= 0) {
                        if (DialogueLoader.storyMode) {
                            markLevelResult(storyLevel);
                            DialogueLoader.loadStory(storyLevel, playerWon);
                            DialogueLoader.loadSpeakerNames(storyLevel);
                            setState((byte) 28);
                        } else {
                            releaseState(DialogueLoader.state);
                            setState((byte) 7);
                        }
                        // The animation is rewound so the next win starts from frame 0.
                        actAnim.setFrame(0);
                        break;
                    }
                    gameTable.resetSettlement();
                    setState((byte) 13);
                    actAnim.setFrame(0);
                }
                return;
            }
            break;
        case 49:
            drawExitConfirm();
            return;
        case 50:// 退出界面
            drawLastScreen();
            return;
        default:
            break;
        }
    }

    public final void clearGameOver() {
        isGameOver = false;
    }

    public final void setdraws() {
        dirtyB = false;
        dirtyA = false;
    }

    /**
     * The warning box stays on screen for about 16 frames after lockedWarning is set, then hides itself.
     */
    private void drawLockedWarning(int y) {
        if (!lockedWarning) {
            return;
        }
        int charW = font.stringWidth("\u5fc3");
        int rowHeight = font.getHeight() + 2;
        // The box is five CJK characters wide and centered: x = (176 - 5 * charW) >> 1, so with a
        // 12 px character x is 58.
        int x = 176 - 5 * charW >> 1;
        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(font);
        graphics.setColor(0xffffff);
        // White box with a 2 px margin around both rows of text.
        graphics.fillRect(x - 2, y - 2, 5 * charW + 4, 2 * rowHeight + 4);
        graphics.setColor(0);
        graphics.drawString("\u4f60\u8fd8\u4e0d\u8ba4\u8bc6", x, y, 0);
        graphics.drawString("\u8fd9\u91cc\u7684\u4eba", x, y + rowHeight, 0);
        // lockedWarningTimer counts frames from 1. The flag clears on the 16th frame, ready for
        // the next warning.
        if (++lockedWarningTimer > 15) {
            lockedWarning = false;
            lockedWarningTimer = 0;
        }
    }

    /** Records the result of a level: 2 when the player won, 1 otherwise. */
    public final void markLevelResult(byte level) {
        // Levels outside 1 to 10 change nothing. Each call writes the current playerWon, so a
        // later loss overwrites an earlier win and a later win overwrites a loss.
        switch (level) {
        case 1:
            if (playerWon) {
                level1 = 2;
            } else {
                level1 = 1;
            }
            break;
        case 2:
            if (playerWon) {
                level2 = 2;
            } else {
                level2 = 1;
            }
            break;
        case 3:
            if (playerWon) {
                level3 = 2;
            } else {
                level3 = 1;
            }
            break;
        case 4:
            if (playerWon) {
                level4 = 2;
            } else {
                level4 = 1;
            }
            break;
        case 5:
            if (playerWon) {
                level5 = 2;
            } else {
                level5 = 1;
            }
            break;
        case 6:
            if (playerWon) {
                level6 = 2;
            } else {
                level6 = 1;
            }
            break;
        case 7:
            if (playerWon) {
                level7 = 2;
            } else {
                level7 = 1;
            }
            break;
        case 8:
            if (playerWon) {
                level8 = 2;
            } else {
                level8 = 1;
            }
            break;
        case 9:
            if (playerWon) {
                level9 = 2;
            } else {
                level9 = 1;
            }
            break;
        case 10:
            if (playerWon) {
                level10 = 2;
            } else {
                level10 = 1;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Always draws seven digits with leading zeros. For 12345, digits becomes 0,0,1,2,3,4,5 and is
     * drawn as 0012345, each digit digitWidth to the right of the last. Values with more than
     * seven digits show only the low seven.
     */
    public final void drawNumber(Image image, int value, int x, int y) {
        int rest = value;
        // Digits are peeled from the right by % 10 and / 10, so digits[6] holds the units.
        for (int i = 6; i >= 0; i--) {
            digits[i] = rest % 10;
            rest /= 10;
        }
        for (int i = 0; i < 7; i++) {
            drawDigit(image, digits[i], x + i * digitWidth, y);
        }
    }

    /**
     * Digit d is the d-th cell of a one-row strip. With 9 px cells, digit 4 is taken from x 36.
     */
    private void drawDigit(Image image, int digit, int x, int y) {
        draw(graphics, image, digitWidth * digit, 0, digitWidth, digitHeight, x, y);
    }

    // 天听
    private void drawTianTingDialog() {
        // Pre-game dialog, state 26, entered from the press-any-key screen. It ends either by
        // starting the next game through gameTable.newGame or by returning to the main menu. Its
        // images are loaded lazily because releaseGame and releaseMap set trans to null.
        if (trans == null) {
            trans = loadImage("trans");
        }
        if (blankTransImage == null) {
            blankTransImage = loadImage("balktrans");
        }
        fillScreen(0);
        // While open it shows the question. Once closed, the message depends on money: with some
        // money left the left soft key continues without the option, and with none only the right
        // soft key back to the menu is offered.
        if (startDialogOpen) {
            for (int i = 0; i < startDialogItems.length; i++) {
                drawString(startDialogItems[i], centerX, 100 + i * 20 - scrollOffset, 0xffffff, 0xff0000,
                        Graphics.HCENTER | Graphics.TOP);
            }
            drawSoftKeys(6, 7);
        } else if (roleMoney > 0) {
            drawString("\u65e0\u6cd5\u4f7f\u7528\uff0c\u91d1\u94b1\u4e0d\u591f", centerX, centerY, 0xffffff, 0xff0000,
                    Graphics.HCENTER | Graphics.TOP);
            drawSoftKeys(5, -1);
        } else {
            drawString("\u65e0\u6cd5\u7ee7\u7eed\uff0c\u91d1\u94b1\u4e0d\u8db3", centerX, centerY, 0xffffff, 0xff0000,
                    Graphics.HCENTER | Graphics.TOP);
            drawSoftKeys(-1, 2);
        }
        if (startDialogOpen) {
            // Left soft key on the question: with 500 or more the option is bought, its cost is
            // taken through gameTable and the game starts. With less, the question closes and the
            // short-of-money message replaces it.
            if (keyState == 4096) {
                tianTingChosen = true;
                if (roleMoney >= 500) {
                    gameTable.tianTing = true;
                    gameTable.addPlayerMoney(-500);
                    gameTable.newGame();
                } else if (startDialogOpen) {
                    startDialogOpen = false;
                }
                clearKeys(0L);
                return;
            }
            // Right soft key declines. A winStreak of 3 or more still grants the skill for
            // free once and is then reset to 0.
            if (keyState == 8192 && !tianTingChosen) {
                if (roleMoney > 0) {
                    if (DialogueLoader.winStreak >= 3) {
                        gameTable.tianTing = true;
                        DialogueLoader.winStreak = 0;
                    } else {
                        gameTable.tianTing = false;
                    }
                    gameTable.newGame();
                } else if (startDialogOpen) {
                    startDialogOpen = false;
                }
                clearKeys(0L);
                return;
            }
        } else {
            // Closed dialog with money left: the left soft key starts the game without paying. A
            // winStreak of 3 or more still grants the option once and resets the streak.
            if (keyState == 4096 && roleMoney > 0) {
                if (DialogueLoader.winStreak >= 3) {
                    gameTable.tianTing = true;
                    DialogueLoader.winStreak = 0;
                } else {
                    gameTable.tianTing = false;
                }
                gameTable.newGame();
            } else {
                if (keyState != 8192) {
                    return;
                }
                // With no money, the right soft key frees the table images, returns to the main
                // menu through setState and reopens the question for next time.
                if (roleMoney <= 0) {
                    releaseState(11);
                    setState((byte) 4);
                    startDialogOpen = true;
                    pauseCursor = 0;
                }
            }
            clearKeys(0L);
        }
    }

    /**
     * Draws nothing until startUp has created the overlay, or after releaseOverlay has dropped it.
     */
    private void drawOverlay() {
        if (overlay != null) {
            overlay.paint(graphics);
        }
    }

    /**
     * Title page of the main menu, menuPage -1. Any key moves to page 0 and clears the keys so the
     * menu does not also act on them.
     */
    private void drawTitle(int x, int y) {
        graphics.drawImage(menuBacks[1], x, y, 0);
        graphics.drawImage(menuBacks[0], centerX, 15, Graphics.HCENTER | Graphics.TOP);
        // The prompt blinks. It is drawn twice, white 1 px lower and then magenta on top, which
        // gives a shadow.
        if ((blinkTimer += 1L) % 15L > 2L) {
            graphics.setColor(-1);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", centerX, 191, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0xff00ff);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", centerX, 190, Graphics.HCENTER | Graphics.TOP);
        }
        if (keyState != 0) {
            menuPage = 0;
            clearKeys(0L);
        }
    }

    /**
     * Shown in state 25 after loading. drawProgress(20) draws the full bar and the blinking
     * prompt, and any key opens the pre-game dialog in state 26.
     */
    private void drawPressAnyKey() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        drawProgress(20);
        if (keyState != 0) {
            if (gameTable == null) {
                gameTable = new MahjongTable(this);
            }
            setState((byte) 26);
            clearKeys(0L);
        }
    }

    /**
     * Used both as the main menu's help screen (state 8) and as pause sub-screen 4 inside state
     * 21.
     */
    private void drawHelp() {
        if (jiantou == null) {
            jiantou = loadImage("jiantou");
        }
        paintBack(graphics);
        drawString("\u6e38\u620f\u5e2e\u52a9", centerX, 10, -1, 0, Graphics.HCENTER | Graphics.TOP);
        // Shows up to 100 px of text, wrapped at 120 px, starting at row scrollup. Arrow marks are
        // drawn above and below.
        drawString(graphics, HELP_TEXT, helpX, helpY, -1, scrollup, 120, 100, font, 2);
        drawRegion(graphics, jiantou, 84, helpY - 8, 9, 6, 0, 1);
        drawRegion(graphics, jiantou, 84, helpY + 100 + 2, 9, 6, 0, 0);
        drawSoftKeys(-1, 2);
        // Up steps back a row and stops at 0. Down steps on a row and stops at the last row
        // counted by countLine, for example at 9 when the text wraps to 10 rows.
        if (keyState == 4) {
            scrollup = --scrollup > 0 ? scrollup : 0;
            clearKeys(0L);
            return;
        }
        if (keyState == 256) {
            scrollup = ++scrollup < countLine(HELP_TEXT, 120, font) ? scrollup : scrollup - 1;
            clearKeys(0L);
            return;
        }
        // Right soft key: in pause it returns to the pause menu. Otherwise it sets state 4
        // directly, without setState, so initMenu does not run and the menu images kept from
        // before are reused.
        if (keyState == 8192) {
            scrollup = 0;
            if (DialogueLoader.state == 21) {
                pauseScreen = 0;
                jiantou = null;
                return;
            }
            DialogueLoader.state = 4;
        }
    }

    /**
     * Lines are centered on DialogueLoader.centerX, lineSpace apart from y 50. The right soft key
     * returns to the menu by setting state 4 directly, as drawHelp does.
     */
    private void drawAbout() {
        paintBack(graphics);
        drawString("\u6e38\u620f\u5173\u4e8e", centerX, 10, -1, 0, Graphics.HCENTER | Graphics.TOP);
        for (int i = 0; i < ABOUT_LINES.length; i++) {
            drawString(ABOUT_LINES[i], DialogueLoader.centerX, 50 + i * lineSpace, -1, 0, Graphics.HCENTER | Graphics.TOP);
        }
        drawSoftKeys(-1, 2);
        if (keyState == 8192) {
            DialogueLoader.state = 4;
            clearKeys(0L);
        }
    }

    /**
     * The versus choice, state 7, uses the same screen as the opponent viewer. chooseKeys tells
     * them apart by state.
     */
    private void drawVersusChoice() {
        drawRoles();
    }

    /**
     * Left soft key moves on to the closing screen in state 50. Right soft key returns to the menu
     * without reloading its images.
     */
    private void drawExitConfirm() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(-1);
        drawString("\u662f\u5426\u9000\u51fa\uff1f", centerX, centerY, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u662f", 1, 219, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u5426", 175, 219, Graphics.RIGHT | Graphics.BOTTOM);
        if (keyState == 4096) {
            setState((byte) 50);
            clearKeys(0L);
            return;
        }
        if (keyState == 8192) {
            DialogueLoader.state = 4;
            clearKeys(0L);
        }
    }

    // 退出游戏
    private void drawLastScreen() {
        // The image is loaded on the first frame and drawn from the second frame on. Both soft
        // keys end the game through exitGame, and the left one calls GameMidlet.mid.showWap first.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if (last == null) {
            last = loadImage("logo/last");
        } else {
            graphics.drawImage(last, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-1);
        graphics.drawString("\u786e\u5b9a", 0, 220, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u9000\u51fa", 176, 220, Graphics.RIGHT | Graphics.BOTTOM);
        if (keyState == 4096) {
            GameMidlet.mid.showWap();
            exitGame();
            clearKeys(0L);
            return;
        }
        if (keyState == 8192) {
            exitGame();
            clearKeys(0L);
        }
    }

    /**
     * Black screen with a symmetric frame of lines near the edges. Help, about, load and selection
     * screens all draw it first.
     */
    private void paintBack(Graphics g) {
        fillScreen(0);
        g.setColor(15842237);
        g.drawLine(2, 2, 172, 2);
        g.drawLine(24, 4, 128, 4);
        g.drawLine(26, 6, 124, 6);
        g.drawLine(2, 218, 172, 218);
        g.drawLine(24, 216, 128, 216);
        g.drawLine(26, 214, 124, 214);
        g.drawLine(1, 8, 1, 204);
        g.drawLine(3, 30, 3, 160);
        g.drawLine(5, 32, 5, 156);
        g.drawLine(175, 8, 175, 204);
        g.drawLine(173, 30, 173, 160);
        g.drawLine(171, 32, 171, 156);
    }

    /**
     * Resets progress and money, frees the current screen's images and starts the intro in state
     * 17.
     */
    private void startNewStory() {
        menuCursor = 0;
        resetStory();
        releaseState(DialogueLoader.state);
        setState((byte) 17);
    }

    /**
     * Each of the three page setters loads only the images its page draws and nulls the rest, then
     * sets state 4 directly. They write into menuBacks and menuWords, so initMenu must have
     * created those arrays first.
     */
    private void showMainMenu() {
        menuBacks[0] = loadImage("menuBack0");
        menuBacks[1] = loadImage("menuBack1");
        menuWords[0] = loadImage("menuWord0");
        menuWordNum = 5;
        menuCursor = 0;
        menuPage = 0;
        menuWords[1] = null;
        menuWords[2] = null;
        DialogueLoader.state = 4;
    }

    private void showModeMenu() {
        menuWords[0] = null;
        menuBacks[1] = null;
        menuBacks[0] = loadImage("menuBack0");
        menuWords[1] = loadImage("menuWord1");
        menuWordNum = 3;
        menuCursor = 0;
        menuPage = 1;
        DialogueLoader.state = 4;
    }

    /**
     * The story page draws only menuBack, box and menuWords[2], so both backs are dropped here.
     * menuBack is reloaded by drawMenu if it was released.
     */
    private void showStoryMenu() {
        menuWords[0] = null;
        menuWords[1] = null;
        menuBacks[0] = null;
        menuBacks[1] = null;
        menuWords[2] = loadImage("menuWord2");
        menuWordNum = 5;
        menuCursor = 0;
        menuPage = 2;
        DialogueLoader.state = 4;
    }

    /**
     * One method for every menu page. It draws the page selected by menuPage and then handles the
     * keys for that page.
     */
    private void drawMenu() {
        // Word cells are 90 px wide, so wordX = 88 - 45 + 2 = 45 centers them.
        int wordX = centerX - 45 + 2;
        // menuBack is null after releaseMenu. It is reloaded here and drawn from the next frame
        // on.
        if (menuBack == null) {
            menuBack = loadImage("menuBack");
        } else {
            graphics.drawImage(menuBack, 0, 0, 0);
        }
        if (menuPage == -1) {
            drawTitle(18, 74);
        } else if (menuPage == 0) {
            // Page 0 shows only the selected word, inside the box near the bottom. Pages 1 and 2
            // list every item.
            graphics.drawImage(menuBacks[1], 18, 74, 0);
            graphics.drawImage(menuBacks[0], centerX, 15, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(box, centerX, 174, Graphics.HCENTER | Graphics.TOP);
            drawRegion(graphics, menuWords[0], wordX, 180, 90, 20, 0, menuCursor);
        } else if (menuPage == 1) {
            graphics.drawImage(menuBack, 0, 0, 0);
            // Items are 25 px apart from top, which centers the word sheet vertically. The box
            // sits 5 px above the selected item.
            int top = centerY - (menuWords[1].getHeight() >> 1);
            graphics.drawImage(box, centerX, top - 5 + menuCursor * 25, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < menuWordNum; i++) {
                drawRegion(graphics, menuWords[1], wordX, top + i * 25, 90, 20, 0, i);
            }
            drawSoftKeys(-1, 2);
        } else if (menuPage == 2) {
            graphics.drawImage(menuBack, 0, 0, 0);
            int top = centerY - (menuWords[2].getHeight() >> 1);
            graphics.drawImage(box, centerX, top - 5 + menuCursor * 25, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < menuWordNum; i++) {
                drawRegion(graphics, menuWords[2], wordX, top + i * 25, 90, 20, 0, i);
            }
            drawSoftKeys(-1, 2);
        } else if (menuPage == 3) {
            graphics.drawImage(menuBack, 0, 0, 0);
            drawOverwriteConfirm();
        }
        // Up and left move the cursor back, and down and right move it on, both wrapping. Fire
        // selects, the left soft key confirms page 3, and the right soft key goes back one page.
        if (keyState != 4 && keyState != 16) {
            if (keyState != 256 && keyState != 64) {
                if (keyState == 32) {
                    // Fire on any menu page resets gameTable's revealTimer and clears skyEye.
                    gameTable.revealTimer = 0;
                    gameTable.skyEye = false;
                    if (menuPage == 0) {
                        switch (menuCursor) {
                        case 0:
                            menuWords[1] = loadImage("menuWord1");
                            menuWordNum = 3;
                            menuCursor = 0;
                            menuPage = 1;
                            menuBacks[0] = null;
                            menuBacks[1] = null;
                            menuWords[0] = null;
                            break;
                        case 1:
                            GameMidlet.mid.showWap();
                            isPaused = true;
                            break;
                        case 2:
                            setState((byte) 8);
                            break;
                        case 3:
                            setState((byte) 9);
                            break;
                        case 4:
                            setState((byte) 49);
                            break;
                        default:
                            break;
                        }
                    } else if (menuPage == 1) {
                        switch (menuCursor) {
                        case 0:
                            DialogueLoader.storyMode = true;
                            menuWords[2] = loadImage("menuWord2");
                            menuWordNum = 5;
                            menuCursor = 0;
                            menuPage = 2;
                            menuWords[1] = null;
                            break;
                        case 1:
                            DialogueLoader.storyMode = false;
                            releaseState(DialogueLoader.state);
                            // Versus mode reads the saved versusLevel and, if a versus record
                            // exists, the money saved in it. Otherwise the player starts at 2000.
                            loadLevel();
                            loadVersus();
                            if (hasVersusSave == 1) {
                                loadVersus();
                            } else {
                                roleMoney = 2000;
                            }
                            // unlock takes a zero-based index, while versusLevel counts from 1.
                            DialogueLoader.unlock((byte) (versusLevel - 1));
                            setState((byte) 7);
                            break;
                        case 2:
                            showMainMenu();
                            break;
                        default:
                            break;
                        }
                    } else if (menuPage == 2) {
                        switch (menuCursor) {
                        case 0:
                            // An existing story save, read here, asks for confirmation (page 3)
                            // before a new game erases it.
                            loadStory();
                            if (hasStorySave == 1) {
                                menuPage = 3;
                                break;
                            }
                            startNewStory();
                            break;
                        case 1:
                            releaseState(DialogueLoader.state);
                            // Loading a save reads progress and money, then shows the load screen
                            // (state 19) for confirmation.
                            loadStory();
                            loadMoney();
                            setState((byte) 19);
                            break;
                        case 2:
                            releaseState(DialogueLoader.state);
                            setState((byte) 15);
                            break;
                        case 3:
                            releaseState(DialogueLoader.state);
                            setState((byte) 22);
                            break;
                        case 4:
                            showMainMenu();
                            break;
                        default:
                            break;
                        }
                    }
                    clearKeys(0L);
                    return;
                }
                if (keyState == 4096) {
                    if (menuPage == 3) {
                        startNewStory();
                    }
                    clearKeys(0L);
                    return;
                }
                if (keyState != 8192) {
                    return;
                }
                if (menuPage == 1) {
                    showMainMenu();
                } else if (menuPage == 2) {
                    showModeMenu();
                } else if (menuPage == 3) {
                    // On page 3 the right soft key declines the new game. The existing save is
                    // loaded and play goes straight to loading, skipping the load screen.
                    if (hasStorySave == 1) {
                        loadStory();
                        loadMoney();
                        talkIndex = 0;
                        releaseState(DialogueLoader.state);
                        setState((byte) 3);
                    } else {
                        releaseState(DialogueLoader.state);
                        loadStory();
                        loadMoney();
                        setState((byte) 19);
                    }
                }
            } else {
                // With 5 items, moving down from item 4 wraps to 0.
                menuCursor = ++menuCursor > menuWordNum - 1 ? 0 : menuCursor;
            }
        } else {
            // Moving up from item 0 wraps to the last item.
            menuCursor = --menuCursor < 0 ? menuWordNum - 1 : menuCursor;
        }
        clearKeys(0L);
    }

    /**
     * Formats the date as the last two digits of the year, then month and day, separated by dots
     * and not padded. Calendar months count from 0, hence the + 1. saveLevel is called here, so
     * every paid save also stores versusLevel.
     */
    private void stampDate() {
        Calendar now = Calendar.getInstance();
        date = String.valueOf(now.get(Calendar.YEAR)).substring(2, 4) + "." + (now.get(Calendar.MONTH) + 1) + "."
                + now.get(Calendar.DAY_OF_MONTH);
        saveLevel();
    }

    /**
     * The summary indexes the name tables by storyLevel - 1, so storyLevel must be 1 or more. The
     * money shown is the opponent's.
     */
    private void drawLoadSave() {
        paintBack(graphics);
        if (hasStorySave == 1) {
            graphics.setClip(0, 0, 176, 220);
            drawString("\u8bfb\u53d6\u5b58\u6863\u754c\u9762", centerX, 17, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
            drawString("\u5b58\u6863", centerX, 50, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
            drawString("\u79f0\u53f7:" + titleNames[storyLevel - 1], centerX, 85, 0xffffff, 0,
                    Graphics.HCENTER | Graphics.TOP);
            drawString("\u5bf9\u624b:" + opponentNames[storyLevel - 1], centerX, 109, 0xffffff, 0,
                    Graphics.HCENTER | Graphics.TOP);
            drawString("\u91d1\u94b1:" + opponentMoney, centerX, 133, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
            drawString("\u65e5\u671f:" + date, centerX, 157, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.setClip(0, 0, 176, 220);
            drawString("\u65e0\u8bb0\u5f55", centerX, centerY, 0, 0xffffff, Graphics.HCENTER | Graphics.TOP);
        }
        // Fire or the left soft key loads the story record and goes to loading (state 3) when one
        // exists, otherwise back to the story menu. The right soft key returns without loading.
        drawSoftKeys(0, 2);
        if (keyState != 32 && keyState != 4096) {
            if (keyState == 8192) {
                releaseState(DialogueLoader.state);
                showStoryMenu();
                clearKeys(0L);
            }
            return;
        }
        if (hasStorySave == 1) {
            loadStory();
            talkIndex = 0;
            releaseState(DialogueLoader.state);
            setState((byte) 3);
        } else {
            releaseState(DialogueLoader.state);
            showStoryMenu();
        }
        clearKeys(0L);
    }

    /**
     * Draws the current role between its two neighbours, with a frame behind the centre one and a
     * lock over every role not unlocked, plus the arrows, the name with its stake, and the
     * description box. Serves both versus selection (state 7) and the opponent viewer (state 15).
     */
    private void drawRoles() {
        paintBack(graphics);
        // Neighbours wrap around. With roleCursor 0 the left role is 6 and the right role is 1.
        int leftRole = roleCursor - 1 >= 0 ? roleCursor - 1 : roles.length - 1;
        int rightRole = roleCursor + 1 < roles.length ? roleCursor + 1 : 0;
        byte i = roleCursor;
        draw(graphics, chooses[1], 0, 0, chooses[1].getWidth(), chooses[1].getHeight(),
                startX + (chooses[1].getWidth() + 10) * 1 - roleOffsetX + offset + shift, 21);
        draw(graphics, roles[leftRole], 0, 0, roles[leftRole].getWidth(), roles[leftRole].getHeight(),
                36 + (roles[leftRole].getWidth() + 15) * 0 - roleOffsetX, 21);
        draw(graphics, roles[rightRole], 0, 0, roles[rightRole].getWidth(), roles[rightRole].getHeight(),
                37 + (roles[rightRole].getWidth() + 15) * 2 - roleOffsetX, 21);
        draw(graphics, roles[i], 0, 0, roles[i].getWidth(), roles[i].getHeight(),
                37 + (roles[i].getWidth() + 15) * 1 - roleOffsetX, 21);
        if (!DialogueLoader.unlocked[leftRole]) {
            draw(graphics, chooses[2], 0, 0, chooses[2].getWidth(), chooses[2].getHeight(), startX - roleOffsetX, 21);
        }
        if (!DialogueLoader.unlocked[i]) {
            draw(graphics, chooses[2], 0, 0, chooses[2].getWidth(), chooses[2].getHeight(),
                    38 + (chooses[2].getWidth() + 10) * 1 - roleOffsetX + shift, 21);
        }
        if (!DialogueLoader.unlocked[rightRole]) {
            draw(graphics, chooses[2], 0, 0, chooses[2].getWidth(), chooses[2].getHeight(),
                    39 + (chooses[2].getWidth() + 10) * 2 - roleOffsetX + shift, 21);
        }
        if (++roleArrowTimer > 5) {
            roleArrowShift = 2;
            roleArrowTimer = 0;
        } else {
            roleArrowShift = 0;
        }
        // Loaded lazily because releaseChoose sets both images to null.
        if (roleAut == null) {
            roleAut = loadImage("chooserole/aut");
        }
        if (zidialog == null) {
            zidialog = loadImage("chooserole/zidialog");
        }
        if (jiantou == null) {
            jiantou = loadImage("jiantou");
        }
        // Top of the description box, which ends 10 px above the bottom edge.
        int height = 220 - (zidialog.getHeight() + 10);
        drawRegion(graphics, roleAut, roleArrowShift, 40, 15, 19, 0, 1);
        drawRegion(graphics, roleAut, 161 + roleArrowShift, 40, 15, 19, 0, 0);
        graphics.drawImage(zidialog, centerX, height, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, 176, 220);
        drawString(roleNames[roleCursor] + ":" + robotMoney[roleCursor], centerX, 10, 0xffffff, 0,
                Graphics.HCENTER | Graphics.TOP);
        drawString(graphics, roleDescriptions[roleCursor], 13, height + 7, 0xffffff, descScroll, 150, 40, font, 2);
        drawRegion(graphics, jiantou, 88, 210 + arrowOffset, 9, 6, 0, 1);
        drawRegion(graphics, jiantou, 88, height - 6 + arrowOffset, 9, 6, 0, 0);
        chooseKeys();
        // Only versus selection shows the left soft key label, since a role can be chosen only
        // there.
        if (DialogueLoader.state == 7) {
            drawSoftKeys(0, 2);
            return;
        }
        drawSoftKeys(-1, 2);
    }

    /**
     * Up and down scroll the description by rows. Left and right change the role, wrapping over
     * all seven, and reset the scroll.
     */
    private void chooseKeys() {
        if (keyState == 4) {
            descScroll = --descScroll > 0 ? descScroll : 0;
        } else if (keyState == 256) {
            descScroll = ++descScroll < countLine(roleDescriptions[roleCursor], 150, font) ? descScroll : descScroll - 1;
        } else if (keyState == 16) {
            if (roleCursor <= 0) {
                roleCursor = 6;
            } else {
                roleCursor--;
            }
            descScroll = 0;
        } else if (keyState == 64) {
            if (roleCursor >= 6) {
                roleCursor = 0;
            } else {
                roleCursor++;
            }
            descScroll = 0;
        } else {
            if (keyState == 32 || keyState == 4096) {
                // Choosing works only in state 7 and only on an unlocked role. It sets versusLevel
                // to roleCursor + 1, the stake and the pre-match lines, and goes straight to
                // loading in state 3.
                if (DialogueLoader.state == 7) {
                    if (DialogueLoader.unlocked[roleCursor]) {
                        versusLevel = (byte) (roleCursor + 1);
                        setStake(versusLevel);
                        loadTalk(versusLevel);
                        talkIndex = 0;
                        releaseState(DialogueLoader.state);
                        setState((byte) 3);
                    }
                    clearKeys(0L);
                    return;
                }
                return;
            }
            if (keyState != 8192) {
                return;
            }
            // The right soft key frees the selection images and any table images, and resets the
            // cursor.
            releaseState(DialogueLoader.state);
            releaseState(11);
            descScroll = 0;
            roleCursor = 0;
            // After the release calls, DialogueLoader.state still holds the old state, so this test tells
            // the versus selection screen (7) apart from the opponent viewer.
            if (DialogueLoader.state == 7) {
                showModeMenu();
            } else {
                showStoryMenu();
            }
        }
        clearKeys(0L);
    }

    /**
     * The map background sits under four strips of trans. The intro lines then scroll up from the
     * bottom edge.
     */
    private void drawIntro() {
        draw(graphics, map, 0, 0, map.getWidth(), map.getHeight(), 0, 0);
        for (int i = 0; i < 4; i++) {
            draw(graphics, trans, 0, 0, trans.getWidth(), trans.getHeight(), 0, i * trans.getHeight());
            graphics.setClip(0, 0, 176, 220);
        }
        // This clip keeps the top 20 px free of scrolling text.
        graphics.setClip(0, 20, 176, 200);
        for (int i = 0; i < introLines.length; i++) {
            // Each line is drawn twice, black and then magenta 1 px right and down, which gives a
            // shadow.
            graphics.setColor(0);
            graphics.drawString(introLines[i], DialogueLoader.centerX, 220 + i * lineSpace - introScroll,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0xff00ff);
            graphics.drawString(introLines[i], DialogueLoader.centerX + 1, 220 + i * lineSpace - introScroll + 1,
                    Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setClip(0, 0, 176, 220);
        introScroll += 2;
        // The last line has left the top once introScroll reaches introHeight + 220. With
        // introHeight 330 that is 550 px, or 275 frames.
        if (introScroll >= introHeight + 220) {
            introScroll = 0;
            releaseState(DialogueLoader.state);
            releaseState(11);
            setState((byte) 16);
            clearKeys(0L);
        }
        // The right soft key skips straight to the map.
        if (keyState == 8192) {
            introScroll = 0;
            releaseState(DialogueLoader.state);
            releaseState(11);
            setState((byte) 16);
            clearKeys(0L);
        }
        drawSoftKeys(-1, 3);
    }

    private void drawMap() {
        if (mapAut == null) {
            mapAut = loadImage("map/mapaut");
        }
        if (mapName == null) {
            mapName = loadImage("map/mapname");
        }
        if (map == null) {
            map = loadImage("map/map");
        }
        graphics.drawImage(map, 0, 0, 0);
        // randomRange(0, 1) moves the marker down by 0 or 1 px on each frame, so it jitters.
        graphics.drawImage(mapAut, markerX[mapIndex], markerY[mapIndex] + randomRange(0, 1), 0);
        graphics.drawImage(mapName, centerX, 20, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(-1);
        // Centers the name in a 36 px banner. With lineSpace 15, the text top is 20 + ((36 - 15)
        // >> 1) = 30.
        graphics.drawString(placeNames[mapIndex], centerX, 20 + (36 - lineSpace >> 1), Graphics.HCENTER | Graphics.TOP);
        drawLockedWarning(70);
        drawSoftKeys(4, 2);
        mapKeys();
    }

    /**
     * Arrow keys move between the six places along fixed links. From place 0, up goes to 2, left
     * to 1 and right to 3. Place 3 is reached only from 0 and leads only back to it.
     */
    private void mapKeys() {
        if (mapIndex == 0) {
            if (keyState == 4) {
                mapIndex = 2;
                clearKeys(0L);
            } else if (keyState == 16) {
                mapIndex = 1;
                clearKeys(0L);
            } else if (keyState == 64) {
                mapIndex = 3;
                clearKeys(0L);
            }
        } else if (mapIndex == 1) {
            if (keyState == 4) {
                mapIndex = 5;
                clearKeys(0L);
            } else if (keyState == 64) {
                mapIndex = 0;
                clearKeys(0L);
            }
        } else if (mapIndex == 2) {
            if (keyState == 4) {
                mapIndex = 4;
                clearKeys(0L);
            } else if (keyState == 256) {
                mapIndex = 0;
            } else if (keyState == 16) {
                mapIndex = 1;
                clearKeys(0L);
            }
        } else if (mapIndex == 3) {
            if (keyState == 16) {
                mapIndex = 0;
                clearKeys(0L);
            }
        } else if (mapIndex == 4) {
            if (keyState == 256) {
                mapIndex = 2;
                clearKeys(0L);
            } else if (keyState == 16) {
                mapIndex = 5;
                clearKeys(0L);
            }
        } else if (mapIndex == 5) {
            if (keyState == 256) {
                mapIndex = 1;
                clearKeys(0L);
            } else if (keyState == 64) {
                mapIndex = 4;
                clearKeys(0L);
            }
        }
        // Fire or the left soft key enters the level at the current place if maxLevel has reached
        // it, and otherwise shows the locked warning. The right soft key returns to the main menu
        // through setState, which reloads the menu images.
        if (keyState != 32 && keyState != 4096) {
            if (keyState == 8192) {
                releaseState(DialogueLoader.state);
                setState((byte) 4);
                clearKeys(0L);
            }
            return;
        }
        switch (mapIndex) {
        case 0:
            if (maxLevel >= 1) {
                storyLevel = 1;
                enterLevel();
            }
            break;
        case 1:
            if (maxLevel >= 2) {
                storyLevel = 2;
                enterLevel();
                break;
            }
            lockedWarning = true;
            break;
        case 2:
            if (maxLevel >= 3) {
                storyLevel = 3;
                enterLevel();
                break;
            }
            lockedWarning = true;
            break;
        case 3:
            if (maxLevel >= 4) {
                storyLevel = 4;
                enterLevel();
                break;
            }
            lockedWarning = true;
            break;
        case 4:
            if (maxLevel >= 5) {
                storyLevel = 5;
                enterLevel();
                break;
            }
            lockedWarning = true;
            break;
        case 5:
            // Place 5 holds levels 6 and 7, and the highest one open is entered.
            if (maxLevel >= 7) {
                storyLevel = 7;
                enterLevel();
                break;
            }
            if (maxLevel >= 6) {
                storyLevel = 6;
                enterLevel();
                break;
            }
            lockedWarning = true;
            break;
        default:
            break;
        }
        clearKeys(0L);
    }

    /**
     * Reverses the place-to-level table in mapKeys: levels 1 to 5 go to places 0 to 4, and levels
     * 6 and 7 both go to place 5. Any other level leaves mapIndex unchanged.
     */
    private void setMapIndex(byte level) {
        switch (level) {
        case 1:
            mapIndex = 0;
            return;
        case 2:
            mapIndex = 1;
            return;
        case 3:
            mapIndex = 2;
            return;
        case 4:
            mapIndex = 3;
            return;
        case 5:
            mapIndex = 4;
            return;
        case 6:
        case 7:
            mapIndex = 5;
            break;
        default:
            break;
        }
    }

    /**
     * A level already played replays the story of its recorded result in state 28. A new level
     * sets the stake, reads the pre-match lines and opens the talk scene in state 18.
     */
    private void enterLevel() {
        // Set before the checks and left true only on the replay path, so drawTalk does not
        // recompute the result from the current money.
        storyReplay = true;
        if (storyLevel == 1 && level1 >= 1) {
            if (level1 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level1 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 2 && level2 >= 1) {
            if (level2 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level2 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 3 && level3 >= 1) {
            if (level3 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level3 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 4 && level4 >= 1) {
            if (level4 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level4 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 5 && level5 >= 1) {
            if (level5 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level5 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 6 && level6 >= 1) {
            if (level6 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level6 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 7 && level7 >= 1) {
            if (level7 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level7 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 8 && level8 >= 1) {
            if (level8 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level8 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 9 && level9 >= 1) {
            if (level9 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level9 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        if (storyLevel == 10 && level10 >= 1) {
            if (level10 == 2) {
                DialogueLoader.loadStory(storyLevel, true);
            } else if (level10 == 1) {
                DialogueLoader.loadStory(storyLevel, false);
            }
            DialogueLoader.loadSpeakerNames(storyLevel);
            setState((byte) 28);
            return;
        }
        // On a fresh level, the story scene after the match will decide the result from both
        // players' money.
        storyReplay = false;
        setStake(storyLevel);
        loadTalk(storyLevel);
        releaseState(DialogueLoader.state);
        setState((byte) 18);
    }

    private void drawTalkHead() {
        drawHeadAnim();
    }

    /**
     * Which sheet plays for which side depends on the level. For levels 2 to 6, side 0 plays
     * headAnimA and side 1 plays headAnimB; for other levels the sides are swapped. A finished
     * animation, where play returns -1, rewinds to frame 0 and sets headAnimDone.
     */
    private void drawHeadAnim() {
        if (headAnimId != -1) {
            if (storyLevel != 2 && storyLevel != 3 && storyLevel != 4 && storyLevel != 5 && storyLevel != 6) {
                if (talkSide == 1) {
                    if (headAnimA.play(graphics, headAnimId, 79, 260, false, false) == -1) {
                        headAnimDone = true;
                        headAnimA.setFrame(0);
                        return;
                    }
                } else if (talkSide == 0 && headAnimB.play(graphics, headAnimId, 160, 250, false, false) == -1) {
                    headAnimDone = true;
                    headAnimB.setFrame(0);
                }
            } else if (talkSide == 0) {
                if (headAnimA.play(graphics, headAnimId, 79, 260, false, false) == -1) {
                    headAnimDone = true;
                    headAnimA.setFrame(0);
                    return;
                }
            } else if (talkSide == 1 && headAnimB.play(graphics, headAnimId, 175, 250, false, false) == -1) {
                headAnimDone = true;
                headAnimB.setFrame(0);
                return;
            }
        }
    }

    /**
     * Draws the current dialogue line in the talk box, paged when it wraps to more rows than the
     * box holds, together with the place name, the speaker name and, outside story scenes, the
     * speaker's head.
     */
    private void drawTalk() {
        String line = "";
        if (!textSkipped) {
            if (DialogueLoader.state == 28) {
                // After a match, a player at 0 money counts as a loss before the opponent's money
                // is checked, so when both are broke the result is a loss.
                if (!storyReplay) {
                    if (roleMoney <= 0) {
                        playerWon = false;
                    } else if (opponentMoney <= 0) {
                        playerWon = true;
                    }
                    markLevelResult(storyLevel);
                    DialogueLoader.loadStory(storyLevel, playerWon);
                }
                // Until the line is skipped, this block runs again on every frame, reloading the
                // line from its source.
                line = DialogueLoader.storyLines[talkIndex];
                talkAnimating = false;
                canAdvance = true;
            } else {
                line = talkLines[talkIndex];
                talkAnimating = false;
                canAdvance = true;
            }
        }
        if (needWrap) {
            pageNo = 0;
            showList = new Vector();
            // The marks of the line are read afresh, and the text drawn leaves each '/' and its
            // two digits out.
            markPositions = null;
            parseTalkMarks(line);
            // Marks are cut from the last to the first, so earlier positions stay valid. With a
            // mark at index 2, ab/03cd becomes abcd.
            for (int i = markPositions == null ? -1 : markPositions.length - 1; i >= 0; i--) {
                line = line.substring(0, markPositions[i]) + line.substring(markPositions[i] + 3);
            }
            // The stripped line is wrapped to 150 px into showList, and the page count follows
            // from its rows.
            DialogueLoader.wordWrap(showList, line, 150, 0);
            countPages();
            needWrap = false;
        }
        if (DialogueLoader.state != 28) {
            drawTalkHead();
        }
        draw(graphics, talkBack, 0, 0, talkBack.getWidth(), talkBack.getHeight(), 0, 220 - talkBack.getHeight());
        setClip(0, 0, 176, 220);
        drawString(placeNames[mapIndex], centerX, 29 - lineSpace >> 1, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
        // The speaker alternates by line: even talkIndex names speaker 0 and odd names speaker 1.
        // talkSide is stored here for drawHeadAnim.
        drawString(DialogueLoader.speakerNames[talkSide = talkIndex % 2], 11, 220 - talkBack.getHeight() - 17, 0xffffff, 0,
                Graphics.TOP | Graphics.LEFT);
        if (!textSkipped) {
            drawTalkText(graphics);
            // A multi-page line turns a page each time pageTimer hits a multiple of 45 after 5,
            // and stays on the last page. With 5 rows at 2 per page, it shows pages 0, 1 and 2.
            if (pageCount > 1) {
                pageTimer++;
                if (pageTimer > 5 && pageTimer % 45 == 0 && ++pageNo >= pageCount - 1) {
                    pageNo = pageCount - 1;
                }
            }
        }
        if (textSkipped) {
            needWrap = true;
        }
        // talkFrame advances on every third frame, and only while headAnimDone is set.
        if (++talkTick > 2 && !textSkipped) {
            if (headAnimDone) {
                talkFrame++;
                if (talkAnimating) {
                    talkStep++;
                }
            }
            talkTick = 0;
        }
    }

    /**
     * The clip shows lineCount rows. Rows are shifted up by pageNo whole pages, so only the
     * current page falls inside it. With lineCount 2 and pageNo 1, rows 2 and 3 appear at textY
     * and textY + lineHeight.
     */
    private void drawTalkText(Graphics g) {
        if (showList != null) {
            g.setClip(textX, textY, textWidth - 2, lineHeight * lineCount);
            for (int i = 0; i < showList.size(); i++) {
                g.drawString((String) showList.elementAt(i), textX,
                        textY + i * lineHeight - pageNo * lineHeight * lineCount, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Ceiling of rows / lineCount, at least 1. Five rows at 2 per page give 3 pages, and an empty
     * line gives 1. With one row per page, each row is its own page.
     */
    private void countPages() {
        if (lineCount == 1) {
            pageCount = showList.size();
            return;
        }
        if (showList.size() <= lineCount) {
            pageCount = 1;
            return;
        }
        if (showList.size() % lineCount == 0) {
            pageCount = showList.size() / lineCount;
            return;
        }
        pageCount = showList.size() / lineCount + 1;
    }

    /**
     * Run for each new line, so the line starts with no head animation, fresh counters and fire
     * able to advance.
     */
    private void resetTalk() {
        talkTick = 0;
        headAnimId = -1;
        talkStep = 1;
        talkFrame = 0;
        talkAnimating = false;
        canAdvance = true;
    }

    /**
     * Background, dialog panel and place name are drawn on every frame, while the dialogue itself
     * is drawn only while infoShowTo is -1.
     */
    private void drawTalkScene() {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(gameBack, 0, 0, 0);
        setClip(0, 0, 176, 220);
        draw(graphics, dialog, 0, 0, dialog.getWidth(), dialog.getHeight(), 0, 0);
        drawString(placeNames[mapIndex], centerX, 29 - lineSpace >> 1, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
        if (infoShowTo == -1) {
            drawTalk();
        }
    }

    /**
     * Story scene, state 28. Fire or the left soft key moves to the next line. After the last line
     * it returns to the map with storyReplay cleared and talkIndex back at 0.
     */
    private void drawStory() {
        drawTalkScene();
        if (keyState == 32 || keyState == 4096) {
            if (canAdvance) {
                needWrap = true;
                talkIndex++;
                if (talkIndex == 0) {
                    talkSide = 0;
                } else if (talkIndex == 1) {
                    talkSide = 1;
                }
                if (talkIndex > DialogueLoader.storyLines.length - 1) {
                    talkIndex = 0;
                    storyReplay = false;
                    releaseState(DialogueLoader.state);
                    setState((byte) 16);
                }
                // The new line's marks are read now, so headAnimId is set before the line is first
                // drawn.
                markPositions = null;
                parseTalkMarks(DialogueLoader.storyLines[talkIndex]);
                textSkipped = false;
                resetTalk();
            } else {
                markPositions = null;
                parseTalkMarks(DialogueLoader.storyLines[talkIndex]);
                textSkipped = true;
                canAdvance = true;
            }
            clearKeys(0L);
        }
    }

    /**
     * Pre-match talk, state 18. The map image is dropped on every frame, and drawMap reloads it
     * lazily when it is needed. After the last line the game goes to loading in state 3.
     */
    private void drawPreMatchTalk() {
        map = null;
        drawTalkScene();
        if (keyState == 32 || keyState == 4096) {
            if (canAdvance) {
                needWrap = true;
                talkIndex++;
                if (talkIndex == 0) {
                    talkSide = 0;
                } else if (talkIndex == 1) {
                    talkSide = 1;
                }
                if (talkIndex > talkLines.length - 1) {
                    talkIndex = 0;
                    releaseState(DialogueLoader.state);
                    setState((byte) 3);
                }
                resetTalk();
                markPositions = null;
                parseTalkMarks(talkLines[talkIndex]);
                textSkipped = false;
            } else {
                markPositions = null;
                parseTalkMarks(talkLines[talkIndex]);
                textSkipped = true;
                canAdvance = true;
            }
            clearKeys(0L);
        }
    }

    /**
     * Table background: gameBack, a bar of barHeight along the bottom, the table image resting on
     * the bar and clipped to its own height, and the opponent's name at the top.
     */
    private void drawTableBack() {
        graphics.drawImage(gameBack, 0, 0, 0);
        graphics.setColor(2814899);
        graphics.fillRect(0, 220 - barHeight, 176, barHeight);
        graphics.setClip(0, 220 - barHeight - table.getHeight(), 176, table.getHeight());
        graphics.drawImage(table, 0, 220 - barHeight, Graphics.LEFT | Graphics.BOTTOM);
        graphics.setClip(0, 0, 176, 220);
        // Versus mode names the role picked on the selection screen. Story mode names the opponent
        // of storyLevel, which must be 1 or more.
        if (!DialogueLoader.storyMode) {
            drawString(roleNames[roleCursor], menuTextWidth, 3, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        drawString(opponentNames[storyLevel - 1], menuTextWidth, 3, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Table, state 11. MahjongTable draws the frame and receives the keys. This method adds the
     * soft key labels, or the bobbing claim prompt while a chi, peng, kong or hu claim is open.
     */
    private void drawGame() {
        fillScreen(0);
        drawTableBack();
        if (gameTable != null) {
            gameTable.paintFrame(graphics);
        }
        if (!gameTable.drawnGame) {
            if (!gameTable.canChi && !gameTable.canPeng && !gameTable.canKong && !gameTable.canHu) {
                if (zi == null) {
                    loadImage("zi");
                }
                drawRegion(graphics, zi, 44, 207, 31, 13, 0, 9);
                drawRegion(graphics, zi, 102, 207, 31, 13, 0, 10);
                drawSoftKeys(8, 2);
            } else {
                // 提醒吃碰杠胡
                promptTimer = ++promptTimer > 8 ? 0 : promptTimer;
                if (promptTimer > 4) {
                    promptShift = 0;
                } else {
                    promptShift = 2;
                }
                graphics.drawImage(movein, 176, 220 - promptShift, Graphics.RIGHT | Graphics.BOTTOM);
            }
        }
        // The tip from a failed purchase is drawn over the table, on top of the frame.
        drawNoMoney();
        gameTable.handleKey(keyState);
    }

    /**
     * Row index sits at y = 20 + index * lineSpace, with the name on the left and the price on the
     * right. Each is drawn twice in two colors, 1 px apart, as a shadow.
     */
    private final void drawSkillItem(int index) {
        graphics.setColor(1153069);
        graphics.drawString(skillNames[index], 2, 20 + index * lineSpace, 0);
        graphics.drawString(skillPrices[index] + "\u5143/\u6b21", 174, 20 + index * lineSpace,
                Graphics.RIGHT | Graphics.TOP);
        graphics.setColor(6349948);
        graphics.drawString(skillNames[index], 3, 20 + index * lineSpace, 0);
        graphics.drawString(skillPrices[index] + "\u5143/\u6b21", 175, 20 + index * lineSpace,
                Graphics.RIGHT | Graphics.TOP);
    }

    /**
     * Skill shop, state 20, opened over the table. Buying sets the skill flag on gameTable, and
     * every choice returns to the table.
     */
    private void drawSkillShop() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if (skillMode == 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 20 + skillCursor * lineSpace, 176, lineSpace);
            for (int i = 0; i < skillNames.length; i++) {
                drawSkillItem(i);
            }
        } else if (skillMode == 1) {
            // Arriving from the own-skills list in mode 1 moves the cursor back to item 1, the
            // only item listed.
            if (skillListViewed) {
                skillCursor = 1;
                skillListViewed = false;
            }
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 20 + skillCursor * lineSpace, 176, lineSpace);
            for (int i = 1; i < skillNames.length; i++) {
                drawSkillItem(i);
            }
        }
        // Explanation of the selected skill. With the default insets it starts at (20, 157) and
        // wraps at 145 px, with 4 px between rows.
        drawString(graphics, skillExplains[skillCursor], 36 - skillTextX - skillTextShiftX, 205 - skillTextY - skillTextShiftY,
                0xffffff, 0, 180 - skillTextInset, 80, font, 4);
        drawSoftKeys(0, 2);
        // In mode 0, up and down wrap over both items. In mode 1 they keep the cursor on item 1.
        if (keyState == 4) {
            skillCursor--;
            if (skillMode == 0) {
                if (skillCursor < 0) {
                    skillCursor = skillNames.length - 1;
                }
            } else if (skillMode == 1) {
                skillCursor = 1;
            }
            clearKeys(0L);
            return;
        }
        if (keyState == 256) {
            skillCursor++;
            if (skillMode == 0) {
                if (skillCursor > skillNames.length - 1) {
                    skillCursor = 0;
                }
            } else if (skillMode == 1) {
                skillCursor = 1;
            }
            clearKeys(0L);
            return;
        }
        if (keyState != 32 && keyState != 4096) {
            if (keyState == 8192) {
                releaseState(DialogueLoader.state);
                setState((byte) 11);
                clearKeys(0L);
            }
            return;
        }
        // Item 0 costs 200 and item 1 costs 100. The prices are hard-coded here, separately from
        // skillPrices. When money is short, a tip is shown and play returns to the table anyway.
        switch (skillCursor) {
        case 0:
            if (roleMoney >= 200) {
                gameTable.swapMode = true;
                gameTable.addPlayerMoney(-200);
            } else {
                noMoneyTip = true;
            }
            setState((byte) 11);
            break;
        case 1:
            gameTable.revealTimer = 0;
            if (roleMoney >= 100) {
                gameTable.skyEye = true;
                gameTable.addPlayerMoney(-100);
            } else {
                noMoneyTip = true;
            }
            setState((byte) 11);
            break;
        default:
            break;
        }
        clearKeys(0L);
    }

    /**
     * Shows the short-of-money tip for 41 frames, counted only while infoShowTo is -1.
     */
    private void drawNoMoney() {
        if (!noMoneyTip) {
            return;
        }
        if (infoShowTo == -1) {
            draw(graphics, blankTransImage, 0, 0, blankTransImage.getWidth(), blankTransImage.getHeight(), 0, 100);
            drawString("\u65e0\u6cd5\u4f7f\u7528\uff0c\u91d1\u94b1\u4e0d\u591f", centerX, 130, 0xffffff, 0xff0000,
                    Graphics.HCENTER | Graphics.TOP);
            if (++tipTimer > 40) {
                tipTimer = 0;
                noMoneyTip = false;
            }
        }
    }

    /**
     * Lists every skill with its explanation, either from the story menu (state 22) or as pause
     * sub-screen 2. The text starts at (20, 167) with the default insets.
     */
    private void drawOwnSkills() {
        // Tells the shop to move its cursor back to item 1 if it next opens in mode 1.
        skillListViewed = true;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 20 + skillCursor * lineSpace, 176, lineSpace);
        for (int i = 0; i < skillNames.length; i++) {
            drawSkillItem(i);
        }
        drawString(graphics, skillExplains[skillCursor], 36 - skillTextX - skillTextShiftX, 215 - skillTextY - skillTextShiftY,
                0xffffff, 0, 180 - skillTextInset, 80 - skillTextHeightInset, font, 4);
        if (keyState == 4) {
            skillCursor--;
            if (skillCursor < 0) {
                skillCursor = skillNames.length - 1;
            }
            clearKeys(0L);
        } else if (keyState == 256) {
            skillCursor++;
            if (skillCursor > skillNames.length - 1) {
                skillCursor = 0;
            }
            clearKeys(0L);
        } else if (keyState == 8192) {
            if (DialogueLoader.state == 21) {
                pauseScreen = 0;
            } else {
                releaseState(DialogueLoader.state);
                showStoryMenu();
            }
            clearKeys(0L);
        }
        drawSoftKeys(-1, 2);
    }

    /**
     * Pause, state 21. It draws the bottom bar and the current sub-screen, and only the menu
     * itself (pauseScreen 0) reaches the key handling below.
     */
    private void drawPause() {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(2814899);
        graphics.fillRect(0, 220 - barHeight, 176, barHeight);
        switch (pauseScreen) {
        case 0:
            drawPauseMenu();
            break;
        case 1:
            drawSaveMenu();
            return;
        case 2:
            drawOwnSkills();
            return;
        case 3:
            return;
        case 4:
            drawHelp();
            return;
        case 5:
        case 6:
            drawQuitConfirm();
            return;
        default:
            break;
        }
        // Up and down wrap over the five items, and fire or the left soft key selects one. The
        // right soft key resumes by setting state 11 directly, so nothing is loaded or freed.
        if (keyState == 4) {
            pauseCursor = --pauseCursor < 0 ? pauseItems.length - 1 : pauseCursor;
            clearKeys(0L);
            return;
        }
        if (keyState == 256) {
            pauseCursor = ++pauseCursor > pauseItems.length - 1 ? 0 : pauseCursor;
            clearKeys(0L);
            return;
        }
        if (keyState != 32 && keyState != 4096) {
            if (keyState == 8192) {
                pauseCursor = 0;
                DialogueLoader.state = 11;
                clearKeys(0L);
            }
            return;
        }
        pauseMenuSelect();
        clearKeys(0L);
    }

    /**
     * Left soft key frees the table and goes to the main menu through setState, which reloads the
     * menu images. Right soft key: screen 6 resumes the table, and screen 5 returns to the pause
     * menu.
     */
    private void drawQuitConfirm() {
        graphics.setColor(-1);
        graphics.drawString("\u662f\u5426\u9000\u51fa", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(2178917);
        graphics.drawString("\u662f\u5426\u9000\u51fa", centerX + 1, centerY + 1, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(6, 7);
        if (keyState == 4096) {
            pauseScreen = 0;
            pauseCursor = 0;
            releaseState(11);
            setState((byte) 4);
        } else {
            if (keyState != 8192) {
                return;
            }
            if (pauseScreen == 6) {
                pauseScreen = 0;
                pauseCursor = 0;
                DialogueLoader.state = 11;
            } else {
                pauseScreen = 0;
            }
        }
        clearKeys(0L);
    }

    /**
     * Centers a black box for the items. With 5 items and lineSpace 15 the box is 75 px high, at
     * top (220 - 75) >> 1 = 72. The selected item is drawn in its own color.
     */
    private void drawPauseMenu() {
        int menuHeight = pauseItems.length * lineSpace;
        int top = 220 - menuHeight >> 1;
        graphics.setColor(0);
        graphics.fillRect(176 - (menuTextWidth + 10) >> 1, top, menuTextWidth + 10, menuHeight);
        for (int i = 0; i < pauseItems.length; i++) {
            if (i == pauseCursor) {
                graphics.setColor(16711920);
            } else {
                graphics.setColor(-1);
            }
            graphics.drawString(pauseItems[i], centerX, top + i * lineSpace, Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setColor(2814899);
        graphics.fillRect(0, 220 - barHeight, 176, barHeight);
        drawSoftKeys(0, 2);
    }

    /**
     * Items 1 to 4 open sub-screens through pauseScreen and stay in state 21. Item 0 resumes the
     * table.
     */
    private void pauseMenuSelect() {
        switch (pauseCursor) {
        case 0:
            setState((byte) 11);
            pauseCursor = 0;
            // Leaving the pause while in skill mode 1 moves the skill cursor back to item 1.
            if (skillMode == 1) {
                skillCursor = 1;
                return;
            }
            break;
        case 1:
            pauseScreen = 1;
            return;
        case 2:
            pauseScreen = 2;
            return;
        case 3:
            pauseScreen = 4;
            return;
        case 4:
            pauseScreen = 5;
            break;
        default:
            break;
        }
    }

    /**
     * Save screen, either as pause sub-screen 1 or as state 27. It shows the question with its
     * price, then after the left soft key either success with the date or failure. The right soft
     * key always resets it and returns to the pause menu in state 21.
     */
    private void drawSaveMenu() {
        if (saveShown) {
            if (saveFailed) {
                drawString("\u91d1\u94b1\u4e0d\u8db3", centerX, centerY - lineSpace, 0xffffff, 0,
                        Graphics.HCENTER | Graphics.TOP);
                drawString("\u5b58\u76d8\u5931\u8d25", centerX, centerY + lineSpace, 0xffffff, 0,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                drawString("\u5b58\u76d8\u6210\u529f", centerX, centerY - lineSpace, 0xffffff, 0,
                        Graphics.HCENTER | Graphics.TOP);
                drawString(date, centerX, centerY + lineSpace, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
            }
            drawSoftKeys(-1, 2);
        } else {
            drawString("\u5c40\u95f4\u5b58\u76d8", centerX, centerY - lineSpace, 0xffffff, 0,
                    Graphics.HCENTER | Graphics.TOP);
            drawString("100\u5143/\u6b21", centerX, centerY + lineSpace, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
            drawSoftKeys(6, 7);
        }
        if (keyState == 8192) {
            saveShown = false;
            saveFailed = false;
            pauseScreen = 0;
            clearKeys(0L);
            DialogueLoader.state = 21;
            return;
        }
        // Saving costs 100, taken before writing, so the saved player money already excludes the
        // fee.
        if (keyState == 4096) {
            saveShown = true;
            if (roleMoney >= 100) {
                saveFailed = false;
                gameTable.addPlayerMoney(-100);
                if (DialogueLoader.storyMode) {
                    stampDate();
                    // The flag is set before saveStory, so the record's first byte is 1 and
                    // loadStory later reports a save.
                    hasStorySave = 1;
                    saveStory();
                    saveMoney();
                    return;
                }
                stampDate();
                // A versus save writes the flag, both players' money and the date to the versus
                // record.
                hasVersusSave = 1;
                saveVersus();
                return;
            }
            saveFailed = true;
        }
    }

    /**
     * Draws s with an outline: copies at (-1, -1) and (+1, +1) in the outline color, then s in
     * color on top.
     */
    public static void drawString(String s, int x, int y, int color, int outline, int anchor) {
        graphics.setColor(outline);
        graphics.drawString(s, x - 1, y - 1, anchor);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Goes through setClip, so the fill is bounded by the screen rectangle.
     */
    private static void fillScreen(int color) {
        setClip(0, 0, 176, 220);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * Loading and press-any-key screen. The text drawn depends on the state, and a four-row bar up
     * to 128 px wide shows m out of 20.
     */
    private final void drawProgress(int m) {
        graphics.setClip(0, 0, 176, 220);
        if (DialogueLoader.state == 2 || DialogueLoader.state == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(-1);
            graphics.setFont(font);
            graphics.drawString("\u52a0\u8f7d\u4e2d...", 10, 200, Graphics.LEFT | Graphics.BOTTOM);
        }
        blinkTimer = blinkTimer + 1;
        if (DialogueLoader.state == 25) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(-1);
            String prompt = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
            int len = font.stringWidth(prompt);
            graphics.setColor(16772491);
            setClip(0, 0, 176, 220);
            if (blinkTimer % 15 > 2) {
                graphics.drawString(prompt, (176 - len) / 2, 200 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        int f = 0;
        // Step 19 and above count as full, so f = 20 draws all 128 px. Step 10 draws 64 px.
        if (m >= 19) {
            f = 20;
        } else {
            f = m;
        }
        graphics.setColor(6531852);
        setClip(0, 0, 176, 220);
        graphics.fillRect(24, 205, 128 * f / 20, 1);
        graphics.setColor(10746888);
        graphics.fillRect(24, 206, 128 * f / 20, 1);
        graphics.setColor(15531855);
        graphics.fillRect(24, 207, 128 * f / 20, 1);
        graphics.setColor(10746888);
        graphics.fillRect(24, 208, 128 * f / 20, 1);
    }

    // 随机数
    public static int randomRange(int min, int max) {
        int re = 0;
        if ((re = random.nextInt()) < 0) {
            re = -re;
        }
        // Folds the value into min to max inclusive. With (0, 1) the result is the value modulo 2,
        // so 0 or 1.
        re = re % (max + 1 - min) + min;
        return re;
    }

    /**
     * Intersects the requested clip with the screen rectangle at (originX, originY), and an empty
     * intersection gives a 0-size clip. With the default origin, x -10 and width 50 give left 0
     * and width 40. Any exception, such as graphics being null outside a paint, is ignored.
     */
    private static void setClip(int x, int y, int width, int height) {
        try {
            int left = Math.max(x, originX);
            int top = Math.max(y, originY);
            int clipWidth = Math.min(x + width, originX + screenWidth) - left;
            int clipHeight = Math.min(y + height, originY + screenHeight) - top;
            if (clipWidth < 0) {
                clipWidth = 0;
            }
            if (clipHeight < 0) {
                clipHeight = 0;
            }
            graphics.setClip(left, top, clipWidth, clipHeight);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the w x h rectangle at (x, y) of image with its top-left at (ax, ay). The clip cuts
     * out the rectangle, and the image is shifted by (-x, -y).
     */
    private static void draw(Graphics g, Image image, int x, int y, int w, int h, int ax, int ay) {
        setClip(ax, ay, w, h);
        g.drawImage(image, ax - x, ay - y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called once from the loop thread. It opens the paint gate, creates the overlay shown in
     * state 0, and sets the starting money: the player at 2000, the opponent according to
     * storyLevel.
     */
    private void startUp() {
        paintBlocked = false;
        infoShowTo = -1;
        overlay = new Demo(this, -6, -7, 176, 220, 1);
        roleMoney = 2000;
        initMoney(storyLevel);
        startDialogOpen = true;
        isLoadingComplete = true;
        isStart = true;
    }

    /**
     * Loads the images for state 4 and creates the word and back arrays that the page setters
     * write into.
     */
    private void initMenu() {
        if (jiantou == null) {
            jiantou = loadImage("jiantou");
        }
        // The first menu after start opens on the title page. logoShown then makes later menus
        // open on page 0.
        if (logoShown == 0) {
            logoShown = 10;
            menuPage = -1;
        } else {
            menuPage = 0;
        }
        menuWordNum = 5;
        menuBack = loadImage("menuBack");
        menuWords = new Image[3];
        menuBacks = new Image[2];
        menuBacks[0] = loadImage("menuBack0");
        menuBacks[1] = loadImage("menuBack1");
        menuWords[0] = loadImage("menuWord0");
        box = loadImage("box");
    }

    /**
     * Seven portraits and three frame images. The arrays are created anew on each call.
     */
    private void loadRoles() {
        roles = new Image[7];
        for (int i = 0; i < roles.length; i++) {
            if (roles[i] == null) {
                roles[i] = loadImage("chooserole/" + i);
            }
        }
        chooses = new Image[3];
        for (int j = 0; j < chooses.length; j++) {
            if (chooses[j] == null) {
                chooses[j] = loadImage("chooserole/choose" + j);
            }
        }
        if (roleAut == null) {
            roleAut = loadImage("chooserole/aut");
        }
        if (zidialog == null) {
            zidialog = loadImage("chooserole/zidialog");
        }
    }

    /**
     * Drops the selection images but keeps the arrays, so loadRoles can fill them again.
     */
    private void releaseChoose() {
        if (roles != null) {
            for (int i = 0; i < roles.length; i++) {
                roles[i] = null;
            }
        }
        if (chooses != null) {
            for (int i = 0; i < chooses.length; i++) {
                chooses[i] = null;
            }
        }
        roleAut = null;
        zidialog = null;
    }

    /**
     * initSkillMenu and releaseSkillMenu both reset the cursor, so the list opens on its first
     * item.
     */
    private void initSkillMenu() {
        skillCursor = 0;
    }

    private void releaseSkillMenu() {
        skillCursor = 0;
    }

    private void loadIntro() {
        if (map == null) {
            map = loadImage("map/map");
        }
        if (trans == null) {
            trans = loadImage("trans");
        }
    }

    /**
     * Loads the map, four map tiles, four yun images, the marker and the name banner.
     */
    private void loadMap() {
        if (map == null) {
            map = loadImage("map/map");
        }
        maps = new Image[4];
        for (int i = 0; i < maps.length; i++) {
            if (maps[i] == null) {
                maps[i] = loadImage("map/" + i);
            }
        }
        yun = new Image[4];
        for (int i = 0; i < yun.length; i++) {
            if (yun[i] == null) {
                yun[i] = loadImage("map/yun" + i);
            }
        }
        if (mapAut == null) {
            mapAut = loadImage("map/mapaut");
        }
        if (mapName == null) {
            mapName = loadImage("map/mapname");
        }
    }

    /**
     * The stake is the opponent's starting money for the given level.
     */
    private void setStake(byte level) {
        initMoney(level);
    }

    /**
     * The stake level comes from storyLevel in story mode and from versusLevel in versus mode.
     */
    private void loadTalkScene() {
        if (DialogueLoader.storyMode) {
            setStake(storyLevel);
        } else {
            setStake(versusLevel);
        }
        if (dialog == null) {
            dialog = loadImage("dialog");
        }
        gameBack = loadImage("gameback/00");
        if (talkBack == null) {
            talkBack = loadImage("talkback");
        }
        // The player's head, and the head of the level's opponent
        headAnimA = new SpriteSheet("/head.bin", "/head/0.png");
        headAnimB = new SpriteSheet("/head.bin",
                "/head/" + (DialogueLoader.storyMode ? storyLevel : versusLevel) + ".png");
    }

    /**
     * Frees only the dialog panel and the background. talkBack and the head sheets stay until
     * releaseGame.
     */
    private void releaseTalkScene() {
        dialog = null;
        gameBack = null;
    }

    private void initTalking() {
        if (blankTransImage == null) {
            blankTransImage = loadImage("balktrans");
        }
    }

    /**
     * The table image is reloaded on every call, while the background and dialog panel load only
     * when missing.
     */
    private void loadTableBack() {
        if (gameBack == null) {
            gameBack = loadImage("gameback/00");
        }
        table = loadImage("gameback/table");
        if (dialog == null) {
            dialog = loadImage("dialog");
        }
    }

    private void loadSettlement() {
        if (blankTransImage == null) {
            blankTransImage = loadImage("balktrans");
        }
    }

    private void releaseTrans() {
        trans = null;
    }

    /**
     * Also drops trans, which drawIntro and drawTianTingDialog reload when they need it.
     */
    private void releaseMap() {
        map = null;
        mapAut = null;
        trans = null;
        mapName = null;
    }

    /**
     * Nulls the array entries but not the arrays, which the page setters keep writing into.
     */
    private void releaseMenu() {
        menuBack = null;
        menuBacks[0] = null;
        menuBacks[1] = null;
        menuWords[0] = null;
        menuWords[1] = null;
        menuWords[2] = null;
    }

    private static void resetMenuCursor() {
        menuCursor = 0;
    }

    /**
     * Frees every table image, the animations and the shared resources held in DialogueLoader.
     */
    private void releaseGame() {
        userPai = null;
        rim = null;
        paidi2 = null;
        paidi = null;
        over = null;
        num = null;
        xianbigPai = null;
        dapai0 = null;
        dapai = null;
        xianbigPai1 = null;
        xianbigPai2 = null;
        big_frame = null;
        button_chi = null;
        button_peng = null;
        button_gang = null;
        button_hu = null;
        cross = null;
        trans = null;
        actAnim = null;
        speedAnim = null;
        bigPai = null;
        table = null;
        gameBack = null;
        gatalk = null;
        talkBack = null;
        dialog = null;
        DialogueLoader.clearChatLines();
        headAnimA = null;
        headAnimB = null;
    }

    /** Loads the table resources one step per frame while the progress bar is drawn. */
    private void loadGame() {
        // loadStep is advanced before the switch, so each frame runs the next step, and steps with
        // no case only move the bar. Twenty steps take about 0.8 s at 40 ms a frame.
        loadStep++;
        switch (loadStep) {
        case 0:
            releaseMap();
            releaseGame();
            talkBack = null;
            dialog = null;
            break;
        case 1:
            resetMenuCursor();
            talkLines = null;
            break;
        case 2:
            resetTalk();
            break;
        case 3:
            headAnimA = null;
            if (dapai == null) {
                dapai = loadImage("dapai");
            }
            if (userPai == null) {
                userPai = loadImage("userPai");
            }
            if (rim == null) {
                rim = loadImage("rim");
            }
            break;
        case 4:
            if (paidi2 == null) {
                paidi2 = loadImage("paidi2");
            }
            if (paidi == null) {
                paidi = loadImage("paidi");
            }
            if (over == null) {
                over = loadImage("over");
            }
            if (num == null) {
                num = loadImage("Num");
            }
            break;
        case 5:
            // The place name shown on the table follows the mode's level.
            if (DialogueLoader.storyMode) {
                setMapIndex(storyLevel);
            } else {
                setMapIndex(versusLevel);
            }
            loadTableBack();
            break;
        case 6:
            if (ding == null) {
                ding = loadImage("ding");
            }
            if (movein == null) {
                movein = loadImage("move");
            }
            break;
        case 8:
            if (xianbigPai == null) {
                xianbigPai = loadImage("xianbigPai");
            }
            if (dapai0 == null) {
                dapai0 = loadImage("dapai0");
            }
            if (xianbigPai1 == null) {
                xianbigPai1 = loadImage("xianbigPai1");
            }
            if (xianbigPai2 == null) {
                xianbigPai2 = loadImage("xianbigPai2");
            }
            if (big_frame == null) {
                big_frame = loadImage("big_frame");
            }
            break;
        case 12:
            if (button_chi == null) {
                button_chi = loadImage("button_chi");
            }
            if (button_peng == null) {
                button_peng = loadImage("button_peng");
            }
            if (button_gang == null) {
                button_gang = loadImage("button_gang");
            }
            if (button_hu == null) {
                button_hu = loadImage("button_hu");
            }
            if (cross == null) {
                cross = loadImage("cross");
            }
            break;
        case 16:
            if (gatalk == null) {
                gatalk = loadImage("gatalk");
            }
            break;
        case 17:
            if (speedAnim == null) {
                speedAnim = new SpriteSheet("/speed.bin", "/speed.png");
            }
            if (actAnim == null) {
                actAnim = new SpriteSheet("/actzi.bin", "/actzi.png");
            }
            break;
        // The level to prepare depends on the mode: storyLevel in story mode, versusLevel in versus
        // mode.
        case 18:
            if (DialogueLoader.storyMode) {
                DialogueLoader.loadChatLines(storyLevel);
                break;
            }
            DialogueLoader.loadChatLines(versusLevel);
            break;
        case 20:
            // After the last step the screen waits for a key in state 25.
            DialogueLoader.state = 25;
            break;
        default:
            break;
        }
        drawProgress(loadStep);
    }

    /**
     * Calls release on the overlay before dropping the reference.
     */
    private void releaseOverlay() {
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
    }

    /**
     * Loads what a state needs on entry. States with an empty case, or not listed, load nothing,
     * and entering 31 or 33 drops the overlay.
     */
    public final void initState(int state) {
        switch (state) {
        case 0:
            return;
        case 2:
            return;
        case 3:
            return;
        case 4:
            initMenu();
            return;
        case 7:
            loadRoles();
            return;
        case 10:
            return;
        case 11:
            return;
        case 13:
            loadSettlement();
            return;
        case 14:
            initTalking();
            return;
        case 15:
            loadRoles();
            return;
        case 16:
            loadMap();
            return;
        case 17:
            loadIntro();
            return;
        case 18:
            loadTalkScene();
            return;
        case 19:
            return;
        case 20:
            return;
        case 21:
            return;
        case 22:
            initSkillMenu();
            return;
        case 28:
            loadTalkScene();
            return;
        case 30:
            loadSettlement();
            break;
        case 31:
            releaseOverlay();
            return;
        case 33:
            releaseOverlay();
            return;
        default:
            break;
        }
    }

    /**
     * Frees what a state loaded. State 11 frees all table images, the animations and the shared
     * chat lines.
     */
    public final void releaseState(int state) {
        switch (state) {
        case 0:
            return;
        case 3:
            return;
        case 4:
            releaseMenu();
            return;
        case 7:
            releaseChoose();
            return;
        case 10:
            return;
        case 11:
            releaseGame();
            break;
        case 15:
            releaseChoose();
            return;
        case 16:
            releaseMap();
            return;
        case 17:
            releaseTrans();
            return;
        case 18:
            releaseTalkScene();
            return;
        case 19:
            return;
        case 20:
            return;
        case 22:
            releaseSkillMenu();
            return;
        case 28:
            releaseTalkScene();
            return;
        default:
            break;
        }
    }

    /**
     * The path is relative to the JAR root with .png appended. Any failure returns null, which
     * callers treat as not loaded.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage("/" + path + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Static so any screen can end the game. Closing the paint gate stops drawing at once, and
     * run() exits its loop at its next check.
     */
    private static void exitGame() {
        paintBlocked = true;
        isRunning = false;
    }

    /**
     * Game loop. It repaints about every 40 ms, roughly 25 frames a second, and asks for a
     * collection when free memory drops under 500 bytes. The MIDlet is destroyed once exitGame
     * clears isRunning.
     */
    public final void run() {
        // startUp runs on this thread, so painting begins only after the overlay and money are set
        // up.
        Thread.yield();
        startUp();
        long lastTime = 0L;
        long idleTime = 0L;
        while (isRunning) {
            long frameStart = System.currentTimeMillis();
            long elapsed = System.currentTimeMillis() - frameStart;
            repaint();
            if (Runtime.getRuntime().freeMemory() < 500L) {
                System.gc();
            }
            if (elapsed < 40L) {
                try {
                    Thread.sleep(40L - elapsed);
                } catch (Exception e) {
                }
            }
        }
        GameMidlet.mid.destroyApp(true);
    }

    /**
     * The new state number is stored before initState runs, so resource loaders that test
     * DialogueLoader.state see the new state. Callers generally call releaseState on the old state first
     * to drop its images.
     */
    public final void setState(byte state) {
        DialogueLoader.state = state;
        initState(DialogueLoader.state);
    }

    public final void keyPressed(int keyCode) {
        // While paused, every key is swallowed. Only the right soft key code (-7) resumes, because
        // doDraw shows nothing but the pause screen while isPaused is set.
        if (isPaused) {
            if (keyCode == -7) {
                isPaused = false;
            }
            return;
        }
        // State 32 ignores every key.
        if (DialogueLoader.state == 32) {
            return;
        }
        // In state 0 the overlay receives the raw key code instead of a mapped bit.
        if (DialogueLoader.state == 0) {
            if (overlay != null) {
                overlay.handleKey(keyCode);
            }
            return;
        }
        // Replaces any earlier bit, so only the latest key counts as held.
        keysPressed = mapKey(keyCode);
    }

    /**
     * Translates a key code into the key bit used by keyState
     * (4 up, 256 down, 16 left, 64 right, 32 fire, 4096 left soft key, 8192 right soft key).
     */
    private static final int mapKey(int keyCode) {
        int key = 0;
        // Negative game-action codes, their positive forms, the number keys and some letter codes
        // map to the same direction and fire bits. Keys 0, 1, 3, 7, 9, star and pound get bits of
        // their own, and unknown codes give 0.
        switch (keyCode) {
        case -7:
        case 7:
            key = 8192;
            break;
        case -6:
        case 6:
            key = 4096;
            break;
        case -5:
        case 5:
        case KEY_NUM5:
        case 103:
            key = 32;
            break;
        case -4:
        case 4:
        case KEY_NUM6:
        case 104:
            key = 64;
            break;
        case -3:
        case 3:
        case KEY_NUM4:
        case 102:
            key = 16;
            break;
        case -2:
        case 2:
        case KEY_NUM8:
        case 98:
            key = 256;
            break;
        case -1:
        case 1:
        case KEY_NUM2:
        case 116:
            key = 4;
            break;
        case KEY_POUND:
        case 106:
            key = 2048;
            break;
        case KEY_STAR:
        case 117:
            key = 1024;
            break;
        case KEY_NUM0:
            key = 1;
            break;
        case KEY_NUM1:
            key = 2;
            break;
        case KEY_NUM3:
            key = 8;
            break;
        case KEY_NUM7:
            key = 128;
            break;
        case KEY_NUM9:
            key = 512;
            break;
        default:
            break;
        }
        return key;
    }

    /**
     * A key already seen by a paint is dropped from keysPressed at once. A key released before any
     * paint saw it is recorded in keysReleased instead, so it lasts one more frame and is still
     * noticed.
     */
    public final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if ((lastKeys & key) != 0) {
            keysPressed &= ~key;
            return;
        }
        keysReleased |= key;
    }

    /**
     * Screens call this after handling a key, so the screen they switch to does not handle the
     * same key again. Clearing keysPressed means a held key is not seen again until it is pressed
     * anew.
     */
    public static final void clearKeys(long time) {
        lastKeys = 0;
        keyState = 0;
        keysPressed = 0;
    }

    /** A shown hint closes at the next closeHint. */
    public final void advanceHint() {
        hintClosePending = hintActive;
    }

    /**
     * Resets all four hint flags at once.
     */
    public final void closeHint() {
        hintVisible = false;
        hintActive = false;
        hintLocked = false;
        hintClosePending = false;
    }

    public static void hideDisplay() {
        Display.getDisplay(GameMidlet.mid).setCurrent(null);
    }

    /**
     * When the canvas is hidden, the overlay state stops its player and every other state pauses,
     * which only the right soft key undoes.
     */
    public final void hideNotify() {
        if (DialogueLoader.state == 0) {
            if (overlay != null) {
                try {
                    overlay.player.stop();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
        } else {
            isPaused = true;
        }
    }

    /**
     * Repaints on return, so the pause notice or current screen is shown again.
     */
    public final void showNotify() {
        repaint();
    }

    /**
     * Does nothing while image or graphics is null. With transform 0 it shows the width x height
     * cell at (srcX, srcY) at (x, y) through a clip, then resets the clip to the screen.
     */
    public static void drawImageRegion(int x, int y, int width, int height, int srcX, int srcY, Image image,
            int transform) {
        if (image != null && graphics != null) {
            int clipWidth = width;
            int clipHeight = height;
            int offsetX = srcX;
            int offsetY = srcY;
            switch (transform) {
            case 1:
                offsetX = image.getWidth() - srcX - width;
                break;
            case 2:
                offsetY = image.getHeight() - srcY - height;
                break;
            case 3:
            case 4:
                offsetX = image.getWidth() - srcX - width;
                offsetY = image.getHeight() - srcY - height;
                break;
            case 8:
                clipWidth = height;
                clipHeight = width;
                offsetX = image.getHeight() - srcY - height;
                offsetY = srcX;
                break;
            case 16:
                clipWidth = height;
                clipHeight = width;
                offsetX = srcY;
                offsetY = image.getWidth() - srcX - width;
                break;
            default:
                break;
            }
            graphics.setClip(x, y, clipWidth, clipHeight);
            if (transform == 0) {
                graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, 176, 220);
        }
    }

    /**
     * Resets the clip to the screen first, so the text is not cut by an earlier clip.
     */
    private static void drawText(Graphics g, String s, int x, int y, int anchor, int color, Font f) {
        graphics.setClip(0, 0, 176, 220);
        if (f != null) {
            g.setFont(f);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Counts rows the way the wrapping drawString splits them: a fixed number of characters per
     * row, width divided by one CJK character's width, rounded up. With width 120 and a 12 px
     * character, 95 characters take 10 rows.
     */
    private static int countLine(String s, int width, Font f) {
        int perLine = width / f.charWidth('\u53d8');
        int lines = s.length() / perLine;
        if (lines * perLine < s.length()) {
            lines++;
        }
        return lines;
    }

    /** Draws text wrapped to the given width, starting at the given line; returns the next y. */
    public static final int drawString(Graphics g, String s, int x, int y, int color, int startLine, int width,
            int height, Font f, int gap) {
        graphics.setClip(0, 0, 176, 220);
        // Splits by character count rather than measured width: perLine = width / charWidth.
        int charWidth = f.charWidth('\u53d8');
        int rowHeight = f.getHeight() + gap;
        int perLine = width / charWidth;
        // A string that fits on one row is drawn alone, and startLine is ignored.
        if (s.length() <= perLine) {
            drawText(g, s, x, y, Graphics.TOP | Graphics.LEFT, color, f);
            return y + rowHeight;
        }
        g.setFont(f);
        // At most height / rowHeight rows are shown, starting at row startLine.
        int maxRows = height / rowHeight;
        int rows = s.length() / perLine;
        if (rows * perLine < s.length()) {
            rows++;
        }
        int shown = rows > maxRows ? maxRows : rows;
        Object lastLine = null;
        int drawnLines = 0;
        int drawnChars = 0;
        g.setColor(color);
        for (int i = 0; i < shown; i++) {
            // Example: 30 characters at 12 per row with startLine 1 draws characters 12 to 23,
            // then 24 to 29, and returns after that short last row.
            int start = (startLine + i) * perLine;
            int end = start + perLine;
            if (end > s.length()) {
                g.drawString(s.substring(start, s.length()), x, y, Graphics.TOP | Graphics.LEFT);
                return y + rowHeight;
            }
            g.drawString(s.substring(start, end), x, y, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;
        }
        return y;
    }

    /**
     * Reads the talk text resource for the level, loads the swapped speaker names and sets
     * headAnimId from the first line's marks.
     */
    private void loadTalk(byte level) {
        talkLines = readLines("/talk/talk_" + level + ".txt");
        DialogueLoader.loadSpeakerNamesSwapped(storyLevel);
        parseTalkMarks(talkLines[0]);
    }

    /** Records the positions of '/' marks; the two digits after a mark select the head animation. */
    private void parseTalkMarks(String s) {
        // Each '/' must be followed by two digits, and the last mark in the line sets headAnimId.
        // Positions are appended to markPositions, so callers set it to null first: ab/03cd gives
        // headAnimId 3 and positions {2}.
        int marks = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '/') {
                headAnimId = Integer.parseInt(s.substring(i + 1, i + 3));
                if (markPositions == null) {
                    markPositions = new int[1];
                    markPositions[0] = i;
                } else {
                    int[] grown = new int[markPositions.length + 1];
                    System.arraycopy(markPositions, 0, grown, 0, markPositions.length);
                    grown[markPositions.length] = i;
                    markPositions = grown;
                }
            }
        }
    }

    /**
     * Reads a UTF-8 text resource into lines in two passes. The first pass counts '\n' bytes to
     * size the array, and the second splits the lines. Returns null when the resource is missing.
     */
    private String[] readLines(String path) {
        String[] lines = null;
        try {
            InputStream in;
            if ((in = getClass().getResourceAsStream(path)) != null) {
                int count = 0;
                int read;
                while ((read = in.read()) != -1) {
                    if (read == 10) {
                        count++;
                    }
                }
                lines = new String[count + 1];
                in.close();
            }
            InputStream in2;
            if ((in2 = getClass().getResourceAsStream(path)) != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int index = 0;
                int read;
                do {
                    // Bytes are collected without '\n', and a line ends at '\r' or at end of
                    // stream. The '\r', or the byte written for -1, is the line's last byte and is
                    // dropped when trimmed, so lines are expected to end with CRLF.
                    if ((read = in2.read()) != 10) {
                        buffer.write(read);
                    }
                    if (read == 13 || read == -1) {
                        byte[] raw = buffer.toByteArray();
                        byte[] trimmed;
                        if (index == 0) {
                            // the first line also carries the UTF-8 byte order mark
                            trimmed = new byte[raw.length - 4];
                            // Skips the three leading mark bytes and drops the line's last byte,
                            // hence raw.length - 4.
                            System.arraycopy(raw, 3, trimmed, 0, trimmed.length);
                        } else {
                            trimmed = new byte[raw.length - 1];
                            System.arraycopy(raw, 0, trimmed, 0, trimmed.length);
                        }
                        lines[index] = new String(trimmed, "UTF-8");
                        buffer.close();
                        buffer = new ByteArrayOutputStream();
                        index++;
                    }
                } while (read != -1);
                int lastLine = 0;
                for (int i = lines.length - 1; i > 0; i--) {
                    if (lines[i].length() != 0) {
                        lastLine = i;
                        break;
                    }
                }
                String[] result = new String[lastLine + 1];
                System.arraycopy(lines, 0, result, 0, lastLine + 1);
                lines = result;
                buffer.close();
                in2.close();
                return lines;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * Level 1 gives 2000 and level 3 gives 4000. opponentStartMoney keeps this starting value.
     */
    private void initMoney(byte level) {
        opponentMoney = 2000 + (level - 1) * 1000;
        opponentStartMoney = opponentMoney;
    }

    /**
     * The read order must stay the same as the write order in saveStory: flag, maxLevel,
     * storyLevel, ten level bytes, then the date. A damaged record is reported only through the
     * stack trace and still returns true, leaving the fields read so far in place.
     */
    private boolean loadStory() {
        byte[] data;
        // Returns false when no record exists, leaving every field unchanged.
        if ((data = Storage.load("save")) == null) {
            return false;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            hasStorySave = in.readByte();
            maxLevel = in.readByte();
            storyLevel = in.readByte();
            // The map marker is placed from maxLevel, the furthest level reached, not from
            // storyLevel.
            setMapIndex(maxLevel);
            level1 = in.readByte();
            level2 = in.readByte();
            level3 = in.readByte();
            level4 = in.readByte();
            level5 = in.readByte();
            level6 = in.readByte();
            level7 = in.readByte();
            level8 = in.readByte();
            level9 = in.readByte();
            level10 = in.readByte();
            date = in.readUTF();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Back to a fresh story: all levels unplayed, level 1 reached and selected, the map on place
     * 0, the player at 2000 and the opponent at level 1's stake.
     */
    private void resetStory() {
        level10 = 0;
        level9 = 0;
        level8 = 0;
        level7 = 0;
        level6 = 0;
        level5 = 0;
        level4 = 0;
        level3 = 0;
        level2 = 0;
        level1 = 0;
        maxLevel = 1;
        storyLevel = 1;
        roleMoney = 2000;
        mapIndex = 0;
        initMoney(storyLevel);
    }

    /**
     * Menu page 3: black bands behind the question and the two answer lines. drawMenu handles the
     * keys.
     */
    private void drawOverwriteConfirm() {
        graphics.setColor(0);
        graphics.fillRect(0, 15, 176, lineSpace);
        graphics.fillRect(0, 110, 176, lineSpace);
        graphics.fillRect(0, 110 + lineSpace, 176, lineSpace);
        graphics.setColor(-1);
        graphics.drawString("\u5b58\u6863\u662f\u5426\u8986\u76d6", centerX, 15, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u662f--\u5f00\u59cb\u65b0\u6e38\u620f", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u5426--\u5c06\u8bfb\u53d6\u5b58\u6863", centerX, 110 + lineSpace,
                Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(6, 7);
    }

    /**
     * Writes versusLevel alone to its own record. If writing fails, data stays null and is still
     * passed to Storage.save.
     */
    static void saveLevel() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(versusLevel);
            data = bytes.toByteArray();
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Storage.save("saveleve", data);
    }

    /**
     * Returns false when there is no record, and versusLevel then keeps its value.
     */
    private static boolean loadLevel() {
        byte[] data;
        if ((data = Storage.load("saveleve")) == null) {
            return false;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            versusLevel = in.readByte();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Layout is the flag byte, opponent money, player money and the date, and loadVersus reads
     * them in the same order.
     */
    private void saveVersus() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(hasVersusSave);
            out.writeInt(opponentMoney);
            out.writeInt(roleMoney);
            out.writeUTF(date);
            data = bytes.toByteArray();
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Storage.save("saveleisure", data);
    }

    /**
     * Also places the map marker from versusLevel, so the table shows that level's place name.
     */
    private boolean loadVersus() {
        byte[] data;
        if ((data = Storage.load("saveleisure")) == null) {
            return false;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            hasVersusSave = in.readByte();
            opponentMoney = in.readInt();
            roleMoney = in.readInt();
            setMapIndex(versusLevel);
            date = in.readUTF();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Opponent money, then player money. Story saves write this record next to the progress
     * record.
     */
    private void saveMoney() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(opponentMoney);
            out.writeInt(roleMoney);
            data = bytes.toByteArray();
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Storage.save("savegamemoney", data);
    }

    /**
     * Reads in saveMoney's order, opponent first. Returns false with no record, leaving both
     * amounts unchanged.
     */
    private boolean loadMoney() {
        byte[] data;
        if ((data = Storage.load("savegamemoney")) == null) {
            return false;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            opponentMoney = in.readInt();
            roleMoney = in.readInt();
            System.out.println("OpponentMoney =Game " + opponentMoney + "          roleMoney - " + roleMoney);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Field order must match the reads in loadStory exactly.
     */
    private void saveStory() {
        byte[] data = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(hasStorySave);
            out.writeByte(maxLevel);
            out.writeByte(storyLevel);
            out.writeByte(level1);
            out.writeByte(level2);
            out.writeByte(level3);
            out.writeByte(level4);
            out.writeByte(level5);
            out.writeByte(level6);
            out.writeByte(level7);
            out.writeByte(level8);
            out.writeByte(level9);
            out.writeByte(level10);
            out.writeUTF(date);
            data = bytes.toByteArray();
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Storage.save("save", data);
    }

    /** Draws cell (col, row) of a sheet whose cells are w x h. */
    private static void drawRegion(Graphics g, Image image, int x, int y, int w, int h, int col, int row) {
        g.setClip(x, y, w, h);
        // With 13 px cells, row 2 draws the image 26 px higher, so the clip shows that row.
        g.drawImage(image, x - col * w, y - row * h, 0);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Labels sit in the bottom corners, left at x 0 and right at x 145 = 176 - 31, and -1 hides a
     * side. Each index picks a row of zi.
     */
    public final void drawSoftKeys(int left, int right) {
        if (zi == null) {
            loadImage("zi");
        }
        if (left != -1) {
            drawRegion(graphics, zi, 0, 207, 31, 13, 0, left);
        }
        if (right != -1) {
            drawRegion(graphics, zi, 145, 207, 31, 13, 0, right);
        }
    }
}
