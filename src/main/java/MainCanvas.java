/*
 * Runs a falling-projectile dodging game in which one integer state decides what update, paint and
 * keyReleased do; startup, menus, play, the level-end scene and the result screens are all values
 * of it. In play (state 2) a Player and a Cupid move each frame, and the Cupid drops either an
 * arrow or one of nine items. An arrow that reaches the ground scores a point, and a caught arrow
 * costs a life unless an item shields it; a caught item changes speed, friction, hit box or fall
 * rate for a timed period. Story mode counts each level's time down and saves a checkpoint at
 * every advance, while survival counts time up, raises the level at fixed times and enters the
 * score in a five-row ranking. Sound level, checkpoint, purchase flag and ranking share one
 * record, which saveData writes and loadData reads in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends BaseCanvas, whose canvasWidth/canvasHeight, halfWidth/halfHeight, elapsedTime,
 * drawImage/drawRegion and soft-key code fields are used throughout; positions use 10 fractional
 * bits, so a value shifted right by 10 gives pixels.
 */
public class MainCanvas extends BaseCanvas {

    /**
     * Menu and panel labels; the static menuItems arrays further down are built from these during
     * class initialisation, so each label must be declared above any array that lists it.
     */
    private static String labelMute = "静音";
    private static String labelLow = "低";
    private static String labelMedium = "中等";
    private static String labelHigh = "高";

    private static String labelGame = "游戏";
    private static String labelSound = "声音";
    private static String labelHelp = "帮助";
    private static String labelAbout = "关于";
    private static String labelRanking = "排名";
    private static String labelExit = "退出";

    private static String labelSurvivalMode = "生存模式";
    private static String labelStoryMode = "故事模式";
    private static String labelStart = "开始";
    private static String labelContinue = "继续";
    private static String labelBack = "返回";

    private static String labelLevel = "级别";
    private static String labelDescription = "描述";
    private static String labelControls = "控制";
    private static String labelOther = "其他";

    private static String textEscapeSuccess = "成功逃避";

    /**
     * Lines of the controls page, drawn one per row by drawTextList in state 5; its length sets
     * scrollHeight in initControlsScroll, so added lines lengthen the scroll range automatically.
     */
    private static String[] helpTextControls = {
        "",
        "操作方法：",
        "向右移动键: ",
        "方向键右键",
        "或数字键6", "向左移动键:",
        "方向键左键",
        "或数字键4"
    };

    /**
     * Lines of the game-help page shown in states 4 and 10; initHelpScroll sizes the scroll from
     * its length, e.g. 28 lines with a 12-pixel font give scrollHeight 28 × 14 = 392.
     */
    private static String[] helpTextGame = {
        "",
        "使用控制键或",
        "者数字键4或",
        "者6，控制屏",
        "幕下方的小人",
        "",
        "游戏模式：",
        "故事模式",
        "生存模式",
        "",
        "故事模式：",
        "玩家要随着难",
        "度增加闯关。",
        "",
        "生存模式：",
        "时间越长",
        "分数越高。",
        "",
        "游戏道具：",
        "伞：射不中",
        "面具：保护",
        "心：多一条命",
        "鞋：避免打滑",
        "羽毛：箭速慢",
        "香蕉皮：打滑",
        "酒：减慢速度",
        "环：把箭变大",
        "花：罚分"
    };

    /**
     * Result messages indexed by endingIndex. Both score-break tables have 17 entries, one per
     * text, so either ending lookup lands inside this array; state 100 steps through all of them
     * on each key release.
     */
    private static String[] endingTexts = {
        "不要放弃",//0
        "继续努力",//1
        "浪漫多情",//2
        "水平太低",//3
        "被爱所困...",//4
        "放弃吧",
        "奔向目的地",
        "小甜心",
        "走向黑暗",
        "干得好,继续",
        "你是最好的",
        "让人嫉妒",
        "干得好",
        "新的007",
        "超级单身",
        "成功渡过",
        "你超脱了世界"
    };

    /**
     * Picks the panel title from menuItemsDescription in states 4 and 10; every caller shown sets
     * it to 0.
     */
    private int selectedIndex = 0;

    /**
     * Five rows of {level, score}, kept in descending score order by insertRanking and stored in
     * the record by saveData; paint lists the first three rows.
     */
    public int[][] rankingTable = new int[5][2];

    /**
     * 24-bit RGB values for Graphics.setColor: colorOutlineRed fills panels and scrollbar edges,
     * colorBorderLight and colorBorderDark bevel panel edges, and colorHighlight marks the newest
     * ranking row.
     */
    public static int colorOutlineRed = 0xFF62EC;
    public static int colorHighlight = 0xFF3900;
    public static int colorBorderLight = 0xFFB1F5;
    public static int colorBorderDark = 0xEB32D4;
    public static int colorBlack = 0x000000;
    public static int colorWhite = 0xFFFFFF;

    /**
     * These constants serve as background numbers in storyBackgrounds and survivalBackgrounds,
     * each selecting image /bgN.png through drawBackground.
     */
    public static int modeNone = 0x00;
    public static int levelEasy = 0x01;
    public static int levelMedium = 0x02;
    public static int levelHard = 0x03;
    public static int levelExpert = 0x04;

    public static int defaultLevel = levelMedium;

    /**
     * Fall acceleration of projectiles in fixed-point units per second squared: 7 × 7 × 1024 =
     * 50176 is 49 pixels/s². The item-reset paths write the same value as 49 × 8 × 128, and kind 5
     * cuts it to one eighth.
     */
    private int fallAcceleration = 7 * 7 * 1024;
    private Image backgroundImage;
    private int cupidCount = 0;
    private String text = "";
    private Image levelTxtImage;
    /**
     * Scroll speed while an up or down key is held: 768 × 64 = 49152, which is 48 pixels per
     * second in fixed point; at a 50 ms frame the position moves 2457 units, about 2.4 pixels.
     */
    public static int scrollStep = 768 * 64;
    /**
     * scrollPosition is fixed point and scrollOffset its whole-pixel value; scrollHeight is the
     * text height, scrollMax the furthest offset, and scrollSpeed the signed rate set by
     * keyPressed and cleared by keyReleased.
     */
    public int scrollOffset;
    public int scrollHeight;
    public int scrollMax;
    public int scrollViewHeight;
    public int scrollViewWidth;
    public int scrollPosition;
    public int scrollSpeed;

    /**
     * Upper score bounds for survival endings: the result is the first index whose bound exceeds
     * the score, so scores 0–4 give 0 and 699 gives 15; the Integer.MAX_VALUE sentinel catches
     * every larger score at 16.
     */
    private static int[] survivalScoreBreaks = {
        5, 15, 30, 50,
        75, 105, 140, 180,
        225, 275, 330, 390,
        455, 525, 600, 700,
        Integer.MAX_VALUE
    };

    private static int[] storyScoreBreaks = {
        10, 30, 60, 100,
        150, 210, 280, 360,
        450, 550, 660, 780,
        910, 1050, 1200, 1400,
        Integer.MAX_VALUE
    };

    /**
     * menuImage backs every menu entry; arrowsUpDownImage supplies the small 10×6 hints drawn by
     * the menus and in the screen corner.
     */
    private Image menuImage;
    private Image arrowsUpDownImage;
    private Image arrowsLeftRightImage;
    private int backgroundIndex = 0;

    /**
     * Values for the state-17 scene: cupidSwing is the Cupid's sideways offset added when it is
     * drawn, and cupidCenter is the target x in phases 0 and 4 but the swing amplitude in phase 2.
     * phase orders the scene's steps and phaseTimer times its pauses in ms.
     */
    public int cupidSwing = 0;
    public int cupidCenter = 2 * 8192;
    public int shakeOffset = 0;
    public int phase = 0;
    public boolean flagPaused = false;
    public int phaseTimer = 0;

    /**
     * menuIndex indexes whichever of these arrays the current state shows, and the numbered
     * branches in keyReleased follow the same order, so reordering an array also means reordering
     * its branches.
     */
    public static String[] menuItemsSound = new String[]{labelMute, labelLow, labelMedium, labelHigh};
    public static String[] menuItemsMain = new String[]{labelGame, labelSound, labelHelp, labelAbout, labelRanking, labelExit};
    public static String[] menuItemsMode = new String[]{labelSurvivalMode, labelStoryMode, labelBack};
    public static String[] menuItemsStory = new String[]{labelContinue, labelStart, labelBack};
    public static String[] menuItemsPause = new String[]{labelContinue, labelSound, labelHelp, labelExit};
    private static String[] menuItemsDescription = new String[]{labelDescription, labelControls, labelOther};

    /**
     * Shot delay range per level in tenths of a second; update multiplies a random value in [min,
     * max] by 100, so level 1 always waits 2000 ms and level 10 waits 200–800 ms.
     */
    private int[] shotDelayMin = {0, 20, 18, 14, 10, 8, 7, 6, 5, 4, 2};
    private int[] shotDelayMax = {0, 20, 18, 16, 14, 12, 11, 10, 9, 8, 8};
    /**
     * storyTimeLimits is the story time limit per level in ms. survivalLevelTimes holds the
     * cumulative survival times at which the level rises.
     */
    private int[] storyTimeLimits = {0, 20000, 25000, 30000, 40000, 50000, 60000, 80000, 100000, 120000, 150000};
    private int[] survivalLevelTimes = {0, 20000, 55000, 85000, 125000, 175000, 235000, 315000, 415000, 525000, 675000};

    /**
     * Background index per level for story; survivalBackgrounds below serves survival.
     */
    private int[] storyBackgrounds = {
        modeNone,
        levelEasy, levelEasy, levelEasy, levelMedium,
        levelMedium, levelMedium, levelHard, levelHard,
        levelHard, levelExpert
    };

    /**
     * Survival uses background 2 at every level, while story changes background with the level.
     */
    private int[] survivalBackgrounds = {
        modeNone,
        levelMedium, levelMedium, levelMedium, levelMedium,
        levelMedium, levelMedium, levelMedium, levelMedium,
        levelMedium, levelMedium
    };

    /**
     * Per-level friction, shifted left by 10 wherever it is given to player.friction; items 4 and
     * 6 borrow the level-1 and level-10 entries whatever the current level.
     */
    private int[] frictionTable = {0, 2048, 2048, 2048, 64, 64, 64, 16, 16, 16, 16};

    /**
     * Column indices into itemWeights.
     */
    private static int probArrow = 0;
    private static int probGoodItem = 1;
    private static int probBadItem = 2;

    /**
     * Cumulative thresholds per level for a roll of 0–100: a roll up to column 0 spawns an arrow,
     * up to column 1 a good item, and anything else a bad item. At level 2 the values 0–88 give an
     * arrow, 89–98 a good item and 99–100 a bad one; rows 0 and 10 give only arrows, and at level
     * 1 a bad item never comes.
     */
    private int[][] itemWeights = {
        {100, 100, 100},
        {90, 100, 100},
        {88, 98, 100},
        {86, 96, 100},
        {84, 94, 100},
        {83, 93, 100},
        {82, 92, 100},
        {80, 90, 100},
        {78, 88, 100},
        {75, 85, 100},
        {100, 100, 100}
    };

    /**
     * Index into soundVolumes, 0–3; read from the record and reset to 2 when out of range.
     */
    private int soundLevel = 2;
    /**
     * Volume applied to both sound channels for each soundLevel.
     */
    public int[] soundVolumes = {0, 20, 50, 90};

    /**
     * Story checkpoint saved at each level advance and restored by continueStory; savedLives 0
     * means there is no checkpoint, and the mode menu then starts a new story at once.
     */
    private int savedLives = 0;
    private int savedScore = 0;
    private int savedLevel = 0;

    /**
     * Screen state: 0 startup image, 1 main menu, 2 play, 4 and 10 help text (10 over a paused
     * game), 5 controls text, 6 and 9 sound menu, 7 mode menu, 8 pause menu, 11 hit pause, 12
     * level banner, 13 story continue menu, 14 and 15 ranking, 16 and 100 result panel, 17
     * level-end scene, 700 purchase prompt.
     */
    private int state;
    private int menuIndex = 0;
    /**
     * Milliseconds: a countdown from storyTimeLimits in story, elapsed time from zero in survival.
     */
    private int playTime;
    private int stateTimer;
    /**
     * Ranking row filled by the last survival game, or -1; paint redraws that row in
     * colorHighlight.
     */
    private int rankingIndex;
    /**
     * Current level: 1–10 during play and 0 in menus. It indexes every per-level table, and all of
     * these have 11 entries.
     */
    private int levelIndex;
    private int endingIndex;
    /**
     * Milliseconds left on the level banner; paint shows the banner while it is positive.
     */
    private int bannerTimer;

    /**
     * Item sprites indexed by projectile kind; drawHud also draws itemImages[activeItem] as the
     * active-item icon.
     */
    public Image[] itemImages;
    public Image arrowImage;
    public Image arrowImageAlt;
    public Image arrowImageSpecial;
    private Player player;
    private Cupid cupid;
    /**
     * Falling projectiles of the current level; startLevel replaces the Vector, so nothing carries
     * over between levels or lives.
     */
    private Vector projectiles;
    private int gameScore;
    public Image cupidImage;
    public Image heartIcon;
    public Image levelIcon;
    public Image arrowIcon;
    /**
     * Shared generator seeded from the clock, used only through randomInt.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private BitmapFont scoreFont;
    private BitmapFont levelFont;
    private Font defaultFont;
    private long freeMemory;
    private Image zinkiaImage;
    private Image extraImage1;
    private Image extraImage2;
    private String statusText = "";
    /**
     * Real display size. These start as copies of canvasWidth/canvasHeight, and the startup-image
     * loader refreshes them before it changes those to a 176×204 logical size; paint fills and
     * clips this whole area and centres the logical canvas inside it.
     */
    public static int screenWidth = canvasWidth;
    public static int screenHeight = canvasHeight;
    public boolean flagSaved = false;

    public static String clientKey = "YOUR_APP_ID";
    public static String gameCode = "888";
    public static int checkLength = 12;

    /**
     * Writes the soft-key, clear and back key codes into BaseCanvas statics, which keyReleased
     * compares against, and replaces gameCode's initial value before any key handling can pass it
     * to Billing.charge.
     */
    public MainCanvas(MIDlet midlet) {
        super(midlet, 50);
        BaseCanvas.softKeyLeft = 21;
        BaseCanvas.softKeyRight = 22;
        BaseCanvas.softKeyMiddle = 20;
        BaseCanvas.clearKey = -8;
        BaseCanvas.backKey = -50;
        gameCode = "130";
    }

    /**
     * Creates the game objects, fonts, images and sounds, then reads the record and opens the main
     * menu (state 1) with the intro music. Any failure sleeps 3 s and quits, so a missing resource
     * ends the program rather than leaving state 0.
     */
    private void initResources() {
        try {
            player = new Player();
            cupid = new Cupid();
            scoreFont = new BitmapFont(Image.createImage("/font_score.png"), 0, new byte[]{6, 4, 6, 6, 6, 6, 6, 5, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7}, 7, 1, 2, '0', 'X');
            levelFont = new BitmapFont(Image.createImage("/level_number.png"), 0, new byte[]{16, 9, 16, 16, 15, 16, 16, 15, 16, 15}, 12, 1, 2, '0', '9');
            defaultFont = Font.getDefaultFont();
            levelTxtImage = Image.createImage("/level_txt.png");
            menuImage = Image.createImage("/menu.png");
            arrowsUpDownImage = Image.createImage("/arrows_updown.png");
            arrowsLeftRightImage = Image.createImage("/arrows_leftright.png");
            player.stopImage = Image.createImage("/player_stop.png");
            player.moveImage = Image.createImage("/player_move.png");
            player.slideImage = Image.createImage("/player_slide.png");
            player.hitImage = Image.createImage("/player_hit.png");
            // Frame sizes come from strip images: the slide and hit strips hold 3 frames each and
            // the move strip 6, so an image 90 pixels wide gives 30-pixel slide frames.
            Player.slideFrameWidth = player.slideImage.getWidth() / 3;
            Player.slideFrameHeight = player.slideImage.getHeight();
            Player.stopWidth = player.stopImage.getWidth();
            Player.stopHeight = player.stopImage.getHeight();
            Player.moveFrameWidth = player.moveImage.getWidth() / 6;
            Player.moveFrameHeight = player.moveImage.getHeight();
            Player.hitFrameWidth = player.hitImage.getWidth() / 3;
            Player.hitFrameHeight = player.hitImage.getHeight();
            // Hit box relative to the player's feet: half a stop-sprite width on each side and 60%
            // of its height upward, e.g. a 30×40 sprite gives hitHalfWidth 10 << 10 and hitTop -24
            // << 10.
            player.hitHalfWidth = player.stopImage.getWidth() * 1 / 3 << 10;
            player.hitTop = -(player.stopImage.getHeight() * 60 / 100) << 10;
            player.mode = 1;
            cupidImage = Image.createImage("/cupido.png");
            cupid.image = cupidImage;
            Cupid.frameWidth = cupidImage.getWidth();
            Cupid.frameHeight = cupidImage.getHeight();
            itemImages = new Image[10];
            // Loads /item0.png to /item9.png so that itemImages[kind] matches each projectile
            // kind.
            for (int index = 9; index >= 0; index--) {
                String path = new StringBuffer().append("/item").append(index).append(".png").toString();
                itemImages[index] = Image.createImage(path);
            }
            arrowImage = Image.createImage("/arrow0.png");
            arrowImageAlt = Image.createImage("/arrow1.png");
            arrowImageSpecial = Image.createImage("/arrow2.png");
            heartIcon = Image.createImage("/score_heart.png");
            arrowIcon = Image.createImage("/score_arrow.png");
            levelIcon = Image.createImage("/score_level.png");
            backgroundImage = Image.createImage(new StringBuffer().append("/bg").append(backgroundIndex).append(".png").toString());
            // The record is read before the volumes are set, and the range check that follows
            // repairs a soundLevel from a damaged record before it indexes soundVolumes.
            loadData();
            if (soundLevel < 0 || soundLevel > soundVolumes.length - 1) {
                soundLevel = 2;
            }
            SoundPlayer.setVolume(0, soundVolumes[soundLevel]);
            SoundPlayer.setVolume(1, soundVolumes[soundLevel]);
            // Slots 1, 2 and 4 hold the effects played through playEffect(1), (2) and (4) for good
            // items, bad items and hits; slot 0 holds the music started by playMusic(0, …).
            SoundPlayer.load(1, 1, 0, DataStore.loadResource("/good.mid"));
            SoundPlayer.load(2, 1, 0, DataStore.loadResource("/bad.mid"));
            SoundPlayer.load(4, 1, 0, DataStore.loadResource("/hit.mid"));
            SoundPlayer.load(0, 0, 0, DataStore.loadResource("/intro.mid"));
            SoundPlayer.stopAll();
            SoundPlayer.playMusic(0, -1, false);
            levelIndex = 0;
            menuIndex = 0;
            // Resetting levelIndex to 0 makes paint use background 0 in the menus.
            state = 1;
            zinkiaImage = null;
            extraImage1 = null;
            extraImage2 = null;
        } catch (Exception exceptionMessage) {
            try {
                Thread.sleep(3000L);
            } catch (Exception ignored) {
            }
            quit();
        }
    }

    /**
     * Loads the startup image, enters state 0 and fixes the logical canvas at 176×204 with
     * matching half sizes, after saving the real screen size; update waits 3000 ms in state 0
     * before calling initResources. Any failure quits.
     */
    public void loadZinkia() {
        try {
            freeMemory = Runtime.getRuntime().freeMemory() / 1024L;
            zinkiaImage = Image.createImage("/zinkia.png");
            state = 0;
            screenWidth = canvasWidth;
            screenHeight = canvasHeight;
            canvasWidth = 176;
            canvasHeight = 204;
            halfWidth = canvasWidth / 2;
            halfHeight = canvasHeight / 2;
        } catch (Exception exceptionMessage) {
            quit();
        }
    }

    /**
     * Stops sound and writes the record before BaseCanvas shuts down, so the sound level,
     * checkpoint and ranking persist on exit.
     */
    public void quit() {
        SoundPlayer.stopAll();
        saveData();
        super.quit();
    }

    /**
     * Advances the current state by delta ms. Play moves actors, ages item effects, applies
     * gravity and catches to projectiles, and spawns new ones; the other states run timers, the
     * level-end scene or scrolling.
     */
    public void update(int delta) {
        try {
            if (state == 2) {
                if (player.mode == 1) {
                    playTime -= delta;
                    if (playTime < 0) {
                        // In story mode playTime counts down in ms from
                        // storyTimeLimits[levelIndex]. When it runs out, levels 3, 6, 9 and 10
                        // play the state-17 scene first, and the others advance at once.
                        if (levelIndex == 3 || levelIndex == 6 || levelIndex == 9 || levelIndex == 10) {
                            // The scene starts by walking both actors toward the screen centre,
                            // halfWidth << 10; phase 0 recomputes each direction per frame, so
                            // only the speed set here matters.
                            state = 17;
                            phase = 0;
                            player.velocityX = Cupid.speed;
                            cupid.velocityX = Cupid.speed;
                            cupidCenter = halfWidth << 10;
                            cupidSwing = 0;
                        } else if (levelIndex < 10) {
                            // levelIndex is raised before indexing, so the new level's limit is
                            // loaded, and the checkpoint is written before startLevel so that
                            // continuing later resumes this level with the lives and score held on
                            // reaching it.
                            playTime = storyTimeLimits[++levelIndex];
                            savedLevel = levelIndex;
                            savedLives = player.lives;
                            savedScore = gameScore;
                            saveData();
                            startLevel();
                        }
                    }
                } else if (player.mode == 0) {
                    // In survival playTime counts elapsed ms upward, and survivalLevelTimes
                    // holds cumulative times: the level rises at 20000, 55000, 85000 ms and so on.
                    // Each rise shows the level banner for 3 s.
                    playTime += delta;
                    bannerTimer -= delta;
                    // Floors the banner timer at zero so paint's positive test hides the banner.
                    if (bannerTimer <= 0) {
                        bannerTimer = 0;
                    }
                    // At most one rise per frame: survivalLevelTimes[levelIndex] is the time to
                    // leave the current level, so level 1 ends at 20000 ms and level 2 at 55000
                    // ms. At level 10 the levelIndex < 10 test stops further rises, and index 10
                    // is still a valid entry to read first.
                    if (playTime >= survivalLevelTimes[levelIndex] && levelIndex < 10) {
                        levelIndex++;
                        player.friction = frictionTable[levelIndex] << 10;
                        bannerTimer = 3000;
                    }
                }

                // The actors move first, so the catch checks below use this frame's player
                // position.
                player.update(delta);
                cupid.update(delta);
                // Timed item effects: while itemTimer is positive it counts down, and on reaching
                // zero every field an item can change is restored. With itemTimer already zero the
                // same defaults are reapplied every frame, so any effect meant to last must set
                // itemTimer above zero.
                if (player.itemTimer > 0) {
                    player.itemTimer -= delta;
                    if (player.itemTimer <= 0) {
                        player.maxSpeed = Player.defaultMaxSpeed;
                        player.hitHalfWidth = 10240;
                        player.friction = frictionTable[levelIndex] << 10;
                        setProjectileImage(arrowImage);
                        cupid.velocityX = Cupid.speed;
                        cupid.velocityY = Cupid.verticalSpeed;
                        fallAcceleration = 49 * 8 * 128;
                        player.activeItem = 0;
                        player.itemTimer = 0;
                    }
                } else {
                    player.maxSpeed = Player.defaultMaxSpeed;
                    player.hitHalfWidth = player.stopImage.getWidth() * 1 / 3 << 10;
                    player.hitTop = -(player.stopImage.getHeight() * 60 / 100) << 10;
                    player.friction = frictionTable[levelIndex] << 10;
                    setProjectileImage(arrowImage);
                    cupid.velocityX = Cupid.speed;
                    cupid.velocityY = Cupid.verticalSpeed;
                    fallAcceleration = 49 * 8 * 128;
                    player.activeItem = 0;
                    player.itemTimer = 0;
                }

                // Constant-acceleration step, with positions in fixed point and delta in ms: v +=
                // a·dt/1000 and y += v·dt/1000 + a·dt²/2000000. With a = 50176 and delta = 50,
                // velocityStep is 2508 and gravityStep is 62. With a = 50176,
                // fallAcceleration*delta*delta stays below 2^31 for delta up to 206 ms.
                int velocityStep = fallAcceleration * delta / 1000;
                int gravityStep = fallAcceleration * delta * delta / 2000000;
                // Walks backwards so removeElementAt does not shift projectiles that are still to
                // be visited.
                for (int index = projectiles.size() - 1; index >= 0; index--) {
                    Projectile projectile = (Projectile) projectiles.elementAt(index);
                    projectile.posY += projectile.velocityY * delta / 1000 + gravityStep;
                    projectile.velocityY += velocityStep;
                    // Reaching the player's baseline uncaught means the projectile was dodged: an
                    // arrow scores one point, a missed item just disappears.
                    if (projectile.posY >= player.posY) {
                        if (projectile.kind == 0) {
                            gameScore++;
                        }
                        projectiles.removeElementAt(index);
                        continue;
                    }

                    // The band runs from the hit box top, posY + hitTop with hitTop negative, down
                    // to the baseline, and the projectile must also lie within hitHalfWidth of
                    // player.posX.
                    if (projectile.posY >= player.posY + player.hitTop) {
                        if (projectile.posX >= player.posX - player.hitHalfWidth && projectile.posX <= player.posX + player.hitHalfWidth) {
                            // Undoes this frame's step exactly, velocity first and then position
                            // with the restored velocity, to find last frame's height. Only a
                            // projectile that was above the hit box top then has crossed into it
                            // now and counts as caught; one already below the top, e.g. when the
                            // player walked under it, is stepped forward again.
                            projectile.velocityY -= velocityStep;
                            projectile.posY -= projectile.velocityY * delta / 1000 + gravityStep;
                            if (projectile.posY <= player.posY + player.hitTop) {
                                projectiles.removeElementAt(index);
                                if (projectile.kind != 0) {
                                    player.maxSpeed = Player.defaultMaxSpeed;
                                    player.hitHalfWidth = player.stopImage.getWidth() * 1 / 3 << 10;
                                    player.hitTop = -(player.stopImage.getHeight() * 60 / 100) << 10;
                                    player.friction = frictionTable[levelIndex] << 10;
                                    setProjectileImage(arrowImage);
                                    cupid.velocityX = Cupid.speed;
                                    cupid.velocityY = Cupid.verticalSpeed;
                                    fallAcceleration = 49 * 8 * 128;
                                    // Any caught item first restores every default, so only one
                                    // effect runs at a time; activeItem records the new kind and
                                    // the branches below apply its effect and timer.
                                    player.activeItem = projectile.kind;
                                    player.itemTimer = 0;
                                }

                                if (projectile.kind == 0) {
                                    // activeItem 1 turns caught arrows into points for as long as
                                    // its timer runs; activeItem 3 absorbs one arrow for a point
                                    // and then clears itself.
                                    if (player.activeItem == 3 || player.activeItem == 1) {
                                        gameScore++;
                                        if (player.activeItem == 3) {
                                            player.activeItem = 0;
                                        }
                                    } else {
                                        // An unshielded arrow ends the life. The ending text is
                                        // chosen from the score now, and state 11 holds the hit
                                        // pose for 3000 ms before a life is taken.
                                        if (player.mode == 0) {
                                            endingIndex = survivalEndingIndexFor(gameScore);
                                        } else if (player.mode == 1) {
                                            endingIndex = storyEndingIndexFor(gameScore);
                                        }
                                        state = 11;
                                        SoundPlayer.playEffect(4);
                                        stateTimer = 3000;
                                    }
                                } else if (projectile.kind == 1) {
                                    // Kinds 1, 4, 5, 6, 7 and 8 last 10000 ms; kind 2 adds a life,
                                    // kind 3 sets Integer.MAX_VALUE so it lasts until an arrow is
                                    // absorbed, and kind 9 sets no timer. Kinds 1–5 play effect 1
                                    // and kinds 6–9 play effect 2.
                                    player.itemTimer = 10000;
                                    SoundPlayer.playEffect(1);
                                } else if (projectile.kind == 2) {
                                    player.lives++;
                                    SoundPlayer.playEffect(1);
                                } else if (projectile.kind == 3) {
                                    SoundPlayer.playEffect(1);
                                    player.itemTimer = Integer.MAX_VALUE;
                                } else if (projectile.kind == 4) {
                                    player.itemTimer = 10000;
                                    // Level-1 friction, 2048 << 10, the largest entry in
                                    // frictionTable.
                                    player.friction = frictionTable[1] << 10;
                                    SoundPlayer.playEffect(1);
                                } else if (projectile.kind == 5) {
                                    // Slows everything for kind 5: on the 176×204 canvas the Cupid
                                    // moves 176 × 5 / 100 = 8 px/s across and 10 px/s up or down,
                                    // and fall acceleration drops to 6272, so a 50 ms frame adds
                                    // 313 to velocity instead of 2508. Falling arrows switch to
                                    // arrowImageSpecial.
                                    setProjectileImage(arrowImageSpecial);
                                    cupid.velocityX = canvasWidth * 5 / 100 << 10;
                                    cupid.velocityY = canvasHeight * 5 / 100 << 10;
                                    fallAcceleration = 7 * 7 * 128;
                                    player.itemTimer = 10000;
                                    SoundPlayer.playEffect(1);
                                } else if (projectile.kind == 6) {
                                    player.itemTimer = 10000;
                                    // Level-10 friction, 16 << 10, the smallest entry in
                                    // frictionTable.
                                    player.friction = frictionTable[10] << 10;
                                    SoundPlayer.playEffect(2);
                                } else if (projectile.kind == 7) {
                                    // 12288 is 12 << 10.
                                    player.maxSpeed = 12288;
                                    player.itemTimer = 10000;
                                    SoundPlayer.playEffect(2);
                                } else if (projectile.kind == 8) {
                                    // Widens the catch zone from one third to two thirds of the
                                    // stop sprite's width on each side, e.g. from 10 to 20 pixels
                                    // for a 30-pixel sprite, and falling arrows switch to
                                    // arrowImageAlt.
                                    player.hitHalfWidth = player.stopImage.getWidth() * 2 / 3 << 10;
                                    player.hitTop = -(player.stopImage.getHeight() * 60 / 100) << 10;
                                    player.itemTimer = 10000;
                                    setProjectileImage(arrowImageAlt);
                                    SoundPlayer.playEffect(2);
                                } else if (projectile.kind == 9) {
                                    // Deducts 10, 20 or 30 points, never going below zero, and
                                    // ends any running effect.
                                    gameScore -= randomInt(1, 3) * 10;
                                    if (gameScore < 0) {
                                        gameScore = 0;
                                    }
                                    player.itemTimer = 0;
                                    player.activeItem = 0;
                                    SoundPlayer.playEffect(2);
                                }
                            }
                            // Reapplies the step undone above, so a projectile that was not caught
                            // keeps falling.
                            projectile.posY += projectile.velocityY * delta / 1000 + gravityStep;
                            projectile.velocityY += velocityStep;
                        }
                    }
                }

                // Spawns one projectile at the Cupid's position whenever the shot timer runs out;
                // it starts at rest and only gravity moves it.
                cupid.shotTimer -= delta;
                if (cupid.shotTimer <= 0) {
                    Projectile projectile = new Projectile();
                    projectile.posX = cupid.posX;
                    projectile.posY = cupid.posY;
                    // randomInt(0, 100) returns 0–100 inclusive, and itemWeights compares against
                    // it as cumulative thresholds.
                    int roll = randomInt(0, 100);
                    if (roll <= itemWeights[levelIndex][probArrow]) {
                        projectile.kind = 0;
                        // A new arrow takes the sprite of the running effect, matching what
                        // setProjectileImage gave the arrows already falling.
                        if (player.activeItem == 0) {
                            projectile.image = arrowImage;
                        } else if (player.activeItem == 8) {
                            projectile.image = arrowImageAlt;
                        } else if (player.activeItem == 5) {
                            projectile.image = arrowImageSpecial;
                        } else {
                            projectile.image = arrowImage;
                        }
                    } else if (roll <= itemWeights[levelIndex][probGoodItem]) {
                        // Survival's list leaves out kind 2, which adds a life.
                        int[] kinds;
                        if (player.mode == 0) {
                            kinds = new int[]{1, 3, 4, 5};
                        } else {
                            kinds = new int[]{1, 3, 2, 4, 5};
                        }
                        projectile.kind = kinds[randomInt(0, kinds.length - 1)];
                        projectile.image = itemImages[projectile.kind];
                    } else {
                        int[] kinds = {6, 7, 8, 9};
                        projectile.kind = kinds[randomInt(0, kinds.length - 1)];
                        projectile.image = itemImages[projectile.kind];
                    }
                    projectile.velocityY = 0;
                    projectile.velocityX = 0;
                    projectiles.addElement(projectile);
                    // A level-3 delay is randomInt(14, 16) × 100, so 1400–1600 ms; while effect 5
                    // runs another 1000 ms is added.
                    cupid.shotTimer = randomInt(shotDelayMin[levelIndex], shotDelayMax[levelIndex]) * 100;
                    if (player.activeItem == 5) {
                        cupid.shotTimer += 1000;
                    }
                }
            } else if (state == 11) {
                stateTimer -= delta;
                if (stateTimer <= 0) {
                    // The life is taken once the pause ends. Survival starts with 1 life and never
                    // spawns the extra-life item, so a survival game always ends on its first hit;
                    // story restarts the same level with a full time limit.
                    if (--player.lives > 0) {
                        startLevel();
                    } else {
                        if (player.mode == 0) {
                            // Only survival scores enter the ranking, and the record is rewritten
                            // only when the score placed.
                            rankingIndex = insertRanking();
                            if (rankingIndex != -1) {
                                saveData();
                            }
                        }
                        state = 16;
                    }
                }
            } else if (state == 17) {
                if (phase == 0) {
                    // Phase 0: both actors walk toward cupidCenter at Cupid.speed and snap to it
                    // once they reach or pass it, so they stop on the same x.
                    if (player.posX < cupidCenter) {
                        player.velocityX = Cupid.speed;
                    } else if (player.posX > cupidCenter) {
                        player.velocityX = -Cupid.speed;
                    } else {
                        player.velocityX = 0;
                    }

                    if (cupid.posX < cupidCenter) {
                        cupid.velocityX = Cupid.speed;
                    } else if (cupid.posX > cupidCenter) {
                        cupid.velocityX = -Cupid.speed;
                    } else {
                        cupid.velocityX = 0;
                    }

                    if (player.velocityX != 0) {
                        player.posX += delta * player.velocityX / 1000;
                        if (player.velocityX > 0 && player.posX >= cupidCenter || player.velocityX < 0 && player.posX <= cupidCenter) {
                            player.posX = cupidCenter;
                            player.velocityX = 0;
                        }
                        player.pixelX = player.posX >> 10;
                    }

                    if (cupid.velocityX != 0) {
                        cupid.posX += delta * cupid.velocityX / 1000;
                        if (cupid.velocityX > 0 && cupid.posX >= cupidCenter || cupid.velocityX < 0 && cupid.posX <= cupidCenter) {
                            cupid.posX = cupidCenter;
                            cupid.velocityX = 0;
                        } else {
                            // While still walking, the Cupid bobs between y 16384 and 49152, 16
                            // and 48 pixels, reversing verticalDirection at each bound.
                            cupid.posY += delta * cupid.velocityY * cupid.verticalDirection / 1000;
                            if (cupid.posY < 16384) {
                                cupid.verticalDirection = 1;
                                cupid.posY = 16384;
                            } else if (cupid.posY > 49152) {
                                cupid.verticalDirection = -1;
                                cupid.posY = 49152;
                            }
                        }
                    }

                    // Once both have stopped, a 3000 ms pause starts, during which paint makes the
                    // Cupid blink.
                    if (cupid.velocityX == 0 && player.velocityX == 0) {
                        phaseTimer = 3000;
                        phase = 1;
                    }
                } else if (phase == 1) {
                    phaseTimer -= delta;
                    if (phaseTimer <= 0) {
                        phaseTimer = 0;
                        // Starts the swing at ±48 px/s in a random direction and reuses
                        // cupidCenter as a 32-pixel swing amplitude.
                        cupid.velocityX = (randomInt(0, 1) == 0 ? 48 : -48) << 10;
                        cupidSwing = 0;
                        cupidCenter = 32768;
                        phase = 2;
                    }
                } else if (phase == 2) {
                    // Phase 2: the offset is clamped to ±cupidCenter, and the velocity reverses at
                    // each end, so the Cupid sways while it falls.
                    cupidSwing = MathUtil.clamp(-cupidCenter, cupidSwing + delta * cupid.velocityX / 1000, cupidCenter);
                    if (cupidSwing == -cupidCenter) {
                        cupid.velocityX = Cupid.speed;
                    } else if (cupidSwing == cupidCenter) {
                        cupid.velocityX = -Cupid.speed;
                    }

                    // The fall uses the base 50176 acceleration, whatever item was active,
                    // starting from the velocityY the Cupid already carries.
                    int velocityStep = 50176 * delta / 1000;
                    int gravityStep = 50176 * delta * delta / 2000000;
                    cupid.posY += cupid.velocityY * delta / 1000 + gravityStep;
                    cupid.velocityY += velocityStep;
                    // On landing the player slides away from the side the Cupid swung toward at
                    // 176 × 50 / 100 = 88 px/s, and cupidCenter becomes the slide's end, 88 + 32 =
                    // 120 or 88 − 32 = 56 pixels.
                    if (cupid.posY >= player.posY) {
                        cupid.posY = player.posY;
                        if (cupidSwing < 0) {
                            player.velocityX = canvasWidth * 50 / 100 << 10;
                            cupidCenter = (halfWidth << 10) + cupidCenter;
                        } else {
                            player.velocityX = -(canvasWidth * 50 / 100) << 10;
                            cupidCenter = (halfWidth << 10) - cupidCenter;
                        }
                        phase = 4;
                    }
                } else if (phase == 4) {
                    // Phase 4 moves the player until it passes the slide's end, then waits 3000 ms
                    // in phase 3 before phase 5.
                    if (player.velocityX != 0) {
                        player.posX += delta * player.velocityX / 1000;
                        if (player.velocityX > 0 && player.posX > cupidCenter || player.velocityX < 0 && player.posX < cupidCenter) {
                            player.posX = cupidCenter;
                            player.velocityX = 0;
                        }
                        player.pixelX = player.posX >> 10;
                    } else {
                        phase = 3;
                        phaseTimer = 3000;
                    }
                } else if (phase == 3) {
                    phaseTimer -= delta;
                    if (phaseTimer <= 0) {
                        phaseTimer = 0;
                        phase = 5;
                    }
                } else if (phase == 5) {
                    // Phase 5 advances and saves as a normal story timeout does; after level 10
                    // the story ends with its result panel.
                    if (levelIndex < 10) {
                        playTime = storyTimeLimits[++levelIndex];
                        savedLevel = levelIndex;
                        savedLives = player.lives;
                        savedScore = gameScore;
                        saveData();
                        startLevel();
                    } else {
                        endingIndex = storyEndingIndexFor(gameScore);
                        state = 16;
                    }
                }
            } else if (state == 12) {
                bannerTimer -= delta;
                if (bannerTimer <= 0) {
                    state = 2;
                    bannerTimer = 0;
                }
            } else if (state == 4 || state == 5 || state == 10) {
                scrollPosition += scrollSpeed * delta / 1000;
                scrollPosition = MathUtil.clamp(0, scrollPosition, scrollMax << 10);
                scrollOffset = scrollPosition >> 10;
            } else if (state == 0) {
                // The startup image stays for 3000 ms before resources load; initResources then
                // leaves state 0.
                if (BaseCanvas.elapsedTime() > 3000) {
                    initResources();
                }
            }
        } catch (Exception exceptionMessage) {
            // An exception during a frame is swallowed and noted in statusText, which paint shows
            // only in state 0.
            statusText = "UPDATE EXCEPTION";
        }
    }

    /**
     * Draws white text with a black outline.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        drawOutlinedText(graphics, text, colorWhite, colorBlack, x, y, anchor);
    }

    /**
     * Anchors 36 and 40 are Graphics BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit in the bottom
     * corners above the soft keys.
     */
    private void drawSoftKeys(Graphics graphics, String left, String right) {
        if (left != null) {
            drawOutlinedText(graphics, left, 2, canvasHeight - 4, 36);
        }
        if (right != null) {
            drawOutlinedText(graphics, right, canvasWidth - 4, canvasHeight - 4, 40);
        }
    }

    /**
     * Four copies in the outline colour at diagonal 1-pixel offsets, then the text on top, give a
     * 1-pixel outline; null or empty text draws nothing.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int textColor, int outlineColor, int x, int y, int anchor) {
        if (text != null && !text.equals("")) {
            graphics.setColor(outlineColor);
            graphics.drawString(text, x - 1, y - 1, anchor);
            graphics.drawString(text, x - 1, y + 1, anchor);
            graphics.drawString(text, x + 1, y - 1, anchor);
            graphics.drawString(text, x + 1, y + 1, anchor);
            graphics.setColor(textColor);
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * Draws the current state inside the centred logical canvas: most states draw the level
     * background first, then the state's scene, panel or menu, and end with the corner scroll
     * hint.
     */
    public void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(colorBlack);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Centres the logical canvas, e.g. a 240×320 screen around 176×204 gives an offset of
            // (32, 58); the black fill above frames it.
            graphics.translate((screenWidth - canvasWidth) / 2, (screenHeight - canvasHeight) / 2);
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            // Skipped in state 0 because player only exists after initResources; in the menus
            // levelIndex is 0, and both background tables give background 0 there.
            if (state != 0) {
                if (player.mode == 0) {
                    drawBackground(graphics, survivalBackgrounds[levelIndex]);
                } else {
                    drawBackground(graphics, storyBackgrounds[levelIndex]);
                }
            }

            if (state == 2) {
                drawGameScene(graphics);
                // Level banner shown while bannerTimer runs: at level start and after each survival
                // level rise.
                if (bannerTimer > 0) {
                    BaseCanvas.drawImage(graphics, levelTxtImage, halfWidth, halfHeight - 1, 32 | 1);
                    levelFont.drawString(graphics, new StringBuffer().append("").append(levelIndex).toString(), halfWidth, halfHeight + 1, 1 | 16);
                }
                // Corner hint: the 10×6 region at source y 5 of arrowsUpDownImage, anchored
                // Graphics RIGHT|BOTTOM 2 pixels in from the corner.
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 700) {
                // Purchase prompt: a white 1-pixel frame around a black fill, three centred lines
                // at y 10, 30 and 90, and soft-key labels; keyReleased treats the right key as
                // accept and the left as decline.
                int top = 5;
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                graphics.setColor(colorBlack);
                graphics.fillRect(1, 1, canvasWidth - 2, canvasHeight - 2);
                String[] endText = {"正版游戏只收费", "一次，只需2元"};
                drawOutlinedText(graphics, endText[0], canvasWidth / 2, top + 5, 16 | 1);
                drawOutlinedText(graphics, endText[1], canvasWidth / 2, top + 25, 16 | 1);
                drawOutlinedText(graphics, "是否继续？", canvasWidth / 2, top + 85, 16 | 1);
                drawSoftKeys(graphics, "否", "是");
            } else if (state == 11) {
                // Hit pause: update does not move projectiles in state 11, so the scene stays
                // frozen around the player's hit pose.
                drawProjectiles(graphics);
                cupid.draw(graphics);
                player.drawHit(graphics);
                drawHud(graphics);
            } else if (state == 12) {
                cupid.draw(graphics);
                player.draw(graphics);
                if (bannerTimer > 0) {
                    BaseCanvas.drawImage(graphics, levelTxtImage, halfWidth, halfHeight - 1, 32 | 1);
                    levelFont.drawString(graphics, new StringBuffer().append("").append(levelIndex).toString(), halfWidth, halfHeight + 1, 1 | 16);
                }
                drawHud(graphics);
            } else if (state == 16) {
                int panelWidth = 125;
                int panelHeight = 64;
                // Centres the padded panel, e.g. (204 − (64 + 18)) / 2 = 61 down and (176 − (125 +
                // 6)) / 2 = 22 across; the black inner fill leaves a 3-pixel frame.
                int panelY = (canvasHeight - paddedHeight(panelHeight)) >> 1;
                int panelX = (canvasWidth - paddedWidth(panelWidth)) >> 1;
                String message = new StringBuffer().append(textEscapeSuccess).append(" ").append(gameScore).toString();

                graphics.translate(panelX, panelY);
                drawPanel(graphics, panelWidth, panelHeight);
                graphics.setColor(colorBlack);
                graphics.fillRect(3, 3, panelWidth - 5, panelHeight - 5);
                graphics.setColor(colorWhite);
                graphics.setFont(defaultFont);
                graphics.drawString(message, 5, 5, 0);
                graphics.drawString(endingTexts[endingIndex], 5, 25, 0);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.translate(-panelX, -panelY);

                drawHud(graphics);
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 17) {
                // In every phase the Cupid is drawn at posX + cupidSwing. In phases 1 and 3 it
                // shows for 600 ms of each second, when elapsedTime % 1000 exceeds 400, and the
                // player stands with transform 0 or 2 depending on which side the Cupid is.
                int frame;
                if (phase == 1 || phase == 3) {
                    if (BaseCanvas.elapsedTime() % 1000 > 400) {
                        BaseCanvas.drawRegion(graphics, cupid.image, 0, 0, Cupid.frameWidth, Cupid.frameHeight, 0, cupid.posX + cupidSwing >> 10, cupid.posY >> 10, 32 | 1);
                    }
                    if (cupid.posX >= player.posX) {
                        BaseCanvas.drawRegion(graphics, player.stopImage, 0, 0, Player.stopWidth, Player.stopHeight, 0, player.pixelX, player.pixelY, 32 | 1);
                    } else {
                        BaseCanvas.drawRegion(graphics, player.stopImage, 0, 0, Player.stopWidth, Player.stopHeight, 2, player.pixelX, player.pixelY, 32 | 1);
                    }
                } else if (phase == 0 || phase == 2) {
                    frame = 0;
                    if (cupid.velocityX >= 0) {
                        BaseCanvas.drawRegion(graphics, cupid.image, frame * Cupid.frameWidth, 0, Cupid.frameWidth, Cupid.frameHeight, 0, cupid.posX + cupidSwing >> 10, cupid.posY >> 10, 32 | 1);
                    } else {
                        BaseCanvas.drawRegion(graphics, cupid.image, frame * Cupid.frameWidth, 0, Cupid.frameWidth, Cupid.frameHeight, 2, cupid.posX + cupidSwing >> 10, cupid.posY >> 10, 32 | 1);
                    }
                    if (phase == 2) {
                        if (cupid.posX >= player.posX) {
                            BaseCanvas.drawRegion(graphics, player.stopImage, 0, 0, Player.stopWidth, Player.stopHeight, 0, player.pixelX, player.pixelY, 32 | 1);
                        } else {
                            BaseCanvas.drawRegion(graphics, player.stopImage, 0, 0, Player.stopWidth, Player.stopHeight, 2, player.pixelX, player.pixelY, 32 | 1);
                        }
                    } else {
                        // Cycles frames 0–5 of the move strip, each shown for player.frameDuration
                        // ms.
                        frame = BaseCanvas.elapsedTime() % (player.frameDuration * 6) / player.frameDuration;
                        if (player.velocityX > 0) {
                            BaseCanvas.drawRegion(graphics, player.moveImage, frame * Player.moveFrameWidth, 0, Player.moveFrameWidth, Player.moveFrameHeight, 0, player.pixelX, player.pixelY, 32 | 1);
                        } else {
                            BaseCanvas.drawRegion(graphics, player.moveImage, frame * Player.moveFrameWidth, 0, Player.moveFrameWidth, Player.moveFrameHeight, 2, player.pixelX, player.pixelY, 32 | 1);
                        }
                    }
                } else if (phase == 4) {
                    // The slide strip has 3 frames, cycled the same way.
                    frame = BaseCanvas.elapsedTime() % (player.frameDuration * 3) / player.frameDuration;
                    BaseCanvas.drawRegion(graphics, cupid.image, 0, 0, Cupid.frameWidth, Cupid.frameHeight, 0, cupid.posX + cupidSwing >> 10, cupid.posY >> 10, 32 | 1);
                    if (player.velocityX > 0) {
                        BaseCanvas.drawRegion(graphics, player.slideImage, frame * Player.slideFrameWidth, 0, Player.slideFrameWidth, Player.slideFrameHeight, 0, player.pixelX, player.pixelY, 32 | 1);
                    } else {
                        BaseCanvas.drawRegion(graphics, player.slideImage, frame * Player.slideFrameWidth, 0, Player.slideFrameWidth, Player.slideFrameHeight, 2, player.pixelX, player.pixelY, 32 | 1);
                    }
                }
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 1) {
                // Main-menu entry centred at 7/8 of the height, 178 on a 204-pixel canvas; one
                // item shows at a time and up or down steps through them.
                drawMenuButton(graphics, menuItemsMain[menuIndex], halfWidth, canvasHeight * 7 / 8);
            } else if (state == 6 || state == 9) {
                // State 9 is the sound menu opened from the pause menu, so it draws over the
                // frozen game; state 6 is the same menu reached from the main menu.
                if (state == 9) {
                    drawGameScene(graphics);
                    drawMenuTitle(graphics, menuItemsSound[menuIndex]);
                } else if (state == 6) {
                    drawMenuButton(graphics, menuItemsSound[menuIndex], halfWidth, canvasHeight * 7 / 8);
                }
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 8) {
                drawGameScene(graphics);
                drawMenuTitle(graphics, menuItemsPause[menuIndex]);
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 7) {
                drawMenuButton(graphics, menuItemsMode[menuIndex], halfWidth, canvasHeight * 7 / 8);
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 13) {
                drawMenuButton(graphics, menuItemsStory[menuIndex], halfWidth, canvasHeight * 7 / 8);
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 5) {
                int panelY = (canvasHeight - paddedHeight(scrollViewHeight)) >> 1;
                // The extra 10 pixels leave room for the scrollbar, e.g. panelX = (176 − 106 − 10)
                // / 2 = 30 and panelY = (204 − 92) / 2 = 56 for the 100×74 view.
                int panelX = (canvasWidth - paddedWidth(scrollViewWidth) - 10) >> 1;
                graphics.translate(panelX, panelY);
                drawScrollPanel(graphics, labelAbout, scrollViewWidth + 10, scrollViewHeight, scrollOffset, scrollHeight);
                int contentLeft = contentX(0);
                int contentTop = contentY(0) + 5;
                // Clipping to the view area lets drawTextList draw every line offset by
                // scrollOffset while only the visible rows appear.
                graphics.setClip(contentLeft + 2, contentTop + 2, scrollViewWidth - 4 + 10, scrollViewHeight - 4);
                graphics.setColor(colorWhite);
                graphics.setFont(defaultFont);
                drawTextList(graphics, helpTextControls, contentLeft + (scrollViewWidth >> 1), contentTop + 2 - scrollOffset);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.translate(-panelX, -panelY);
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 4 || state == 10) {
                if (state == 10) {
                    drawGameScene(graphics);
                }
                int panelY = (canvasHeight - paddedHeight(scrollViewHeight)) >> 1;
                int panelX = (canvasWidth - paddedWidth(scrollViewWidth) - 10) >> 1;
                graphics.translate(panelX, panelY);
                drawScrollPanel(graphics, menuItemsDescription[selectedIndex], scrollViewWidth + 10, scrollViewHeight, scrollOffset, scrollHeight);
                int contentLeft = contentX(0);
                int contentTop = contentY(0) + 5;
                graphics.setClip(contentLeft + 2, contentTop + 2, scrollViewWidth - 4 + 10, scrollViewHeight - 4);
                graphics.setColor(colorWhite);
                graphics.setFont(defaultFont);
                drawTextList(graphics, helpTextGame, contentLeft + (scrollViewWidth >> 1), contentTop + 2 - scrollOffset);
                graphics.translate(-panelX, -panelY);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 14 || state == 15) {
                // Ranking panel sized for five rows of font height + 4; only the first three rows
                // are listed, level on the left and score 20 pixels from the right.
                int lineCount = 5;
                int lineHeight = defaultFont.getHeight() + 4;
                int totalHeight = lineCount * lineHeight;
                int listWidth = 90;
                int panelY = (canvasHeight - paddedHeight(totalHeight)) >> 1;
                int panelX = (canvasWidth - paddedWidth(listWidth)) >> 1;
                graphics.translate(panelX, panelY);
                drawScrollPanel(graphics, labelRanking, listWidth, totalHeight, 0, totalHeight);
                // With a 12-pixel font the rows sit at y 23, 39 and 55: 15 + 8 − 10 + 10 for the
                // first row, then 16 pixels apart.
                int firstLineY = contentY(0) + (lineHeight >> 1) - 10;
                int contentLeft = contentX(0);
                graphics.setColor(colorWhite);
                graphics.setFont(defaultFont);
                for (int row = 0; row < 3; row++) {
                    graphics.drawString(new StringBuffer().append(labelLevel).append(" ").append(rankingTable[row][0]).toString(), contentLeft + 2, firstLineY + row * lineHeight + 10, 0);
                    graphics.drawString(new StringBuffer().append("").append(rankingTable[row][1]).toString(), contentLeft + listWidth - 20, firstLineY + row * lineHeight + 10, 0);
                }
                graphics.setColor(colorHighlight);
                graphics.setFont(defaultFont);
                // Redraws the newest entry in colorHighlight on top of the white text.
                if (rankingIndex != -1) {
                    graphics.drawString(new StringBuffer().append(labelLevel).append(" ").append(rankingTable[rankingIndex][0]).toString(), contentLeft + 2, firstLineY + rankingIndex * lineHeight + 10, 0);
                    graphics.drawString(new StringBuffer().append("").append(rankingTable[rankingIndex][1]).toString(), contentLeft + listWidth - 20, firstLineY + rankingIndex * lineHeight + 10, 0);
                }
                graphics.translate(-panelX, -panelY);
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else if (state == 0) {
                int elapsed = BaseCanvas.elapsedTime();
                graphics.setColor(colorWhite);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                int centerX = canvasWidth >> 1;
                int centerY = canvasHeight >> 1;
                // The startup image stays centred (anchor 3, HCENTER|VCENTER) for the first 7000
                // ms; statusText goes to the top-right corner.
                if (elapsed < 7000) {
                    graphics.drawImage(zinkiaImage, centerX, centerY, 3);
                }
                graphics.setColor(colorBlack);
                graphics.drawString(statusText, canvasWidth, 0, 8 | 16);
            } else if (state == 100) {
                int panelWidth = 100;
                int panelHeight = 64;
                int panelY = (canvasHeight - paddedHeight(panelHeight)) >> 1;
                int panelX = (canvasWidth - paddedWidth(panelWidth)) >> 1;
                String message = new StringBuffer().append(textEscapeSuccess).append(" ").append(gameScore).toString();

                graphics.translate(panelX, panelY);
                drawPanel(graphics, panelWidth, panelHeight);
                graphics.setColor(colorBlack);
                graphics.fillRect(3, 3, panelWidth - 5, panelHeight - 5);
                graphics.setColor(colorWhite);
                graphics.setFont(defaultFont);
                graphics.drawString(message, 5, 5, 0);
                graphics.drawString(endingTexts[endingIndex], 5, 25, 0);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.translate(-panelX, -panelY);

                drawHud(graphics);
                BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, canvasWidth - 2, canvasHeight - 2, 8 | 32);
            } else {
                // An unknown state prints its number in hex instead of a screen.
                graphics.setColor(colorWhite);
                graphics.drawString("ERROR!!! ", 0, 0, 4 | 16);
                String hex = Integer.toHexString(state);
                graphics.drawString(new StringBuffer().append("Hex: ").append(hex).toString(), 0, 16, 4 | 16);
            }

            // Removes every translation made in this paint, the centring offset included.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        } catch (Exception exceptionMessage) {
            // A drawing exception is printed and replaced by the same state report as an unknown
            // state.
            System.out.println(new StringBuffer().append("Draw Exception ").append(exceptionMessage.toString()).toString());
            graphics.setColor(colorWhite);
            graphics.drawString("ERROR!!! ", 0, 0, 4 | 16);
            String hex = Integer.toHexString(state);
            graphics.drawString(new StringBuffer().append("Hex: ").append(hex).toString(), 0, 16, 4 | 16);
        }
    }

    private void drawProjectiles(Graphics graphics) {
        for (int index = projectiles.size() - 1; index >= 0; index--) {
            Projectile projectile = (Projectile) projectiles.elementAt(index);
            // Projectiles are anchored by their bottom centre (32 | 1, BOTTOM|HCENTER) at the
            // whole-pixel position.
            int drawX = projectile.posX >> 10;
            int drawY = projectile.posY >> 10;
            graphics.drawImage(projectile.image, drawX, drawY, 32 | 1);
        }
    }

    /**
     * Top bar: level in survival or lives in story on the left, the remaining or elapsed seconds
     * in the middle, and the dodged-arrow score on the right.
     */
    private void drawHud(Graphics graphics) {
        if (player.mode == 0) {
            graphics.drawImage(levelIcon, 1, 1, 4 | 16);
            scoreFont.drawString(graphics, new StringBuffer().append("").append(levelIndex).toString(), 12, 2, 4 | 16);
        } else if (player.mode == 1) {
            graphics.drawImage(heartIcon, 1, 1, 4 | 16);
            scoreFont.drawString(graphics, new StringBuffer().append("").append(player.lives).toString(), 12, 2, 4 | 16);
        }

        // playTime is in ms and is shown in whole seconds.
        scoreFont.drawString(graphics, new StringBuffer().append("").append(playTime / 1000).toString(), halfWidth, 2, 17);
        graphics.drawImage(arrowIcon, canvasWidth - 1, 1, 8 | 16);
        scoreFont.drawString(graphics, new StringBuffer().append("").append(gameScore).toString(), canvasWidth - 12, 2, 8 | 16);

        // The active item's icon stays solid while more than 3000 ms remain, then shows only for
        // 300 ms of each second as a warning.
        if (player.activeItem != 0) {
            int blink = BaseCanvas.elapsedTime() % 1000;
            if (player.itemTimer > 3000 || blink > 700) {
                graphics.drawImage(itemImages[player.activeItem], halfWidth, 12, 16 | 1);
            }
        }
    }

    /**
     * Play scene in layer order: projectiles, Cupid, player, then HUD on top.
     */
    private void drawGameScene(Graphics graphics) {
        drawProjectiles(graphics);
        cupid.draw(graphics);
        player.draw(graphics);
        drawHud(graphics);
    }

    /**
     * x is the centre of the view; lines start 45 pixels left of it, e.g. contentLeft 3 plus half
     * of 100 gives x 53 and a left edge of 8, with rows font height + 2 apart.
     */
    private void drawTextList(Graphics graphics, String[] lines, int x, int y) {
        int textX = x - 45;
        for (int row = 0; row < lines.length; row++) {
            int rowY = y + row * (defaultFont.getHeight() + 2);
            graphics.drawString(lines[row], textX, rowY, 0);
        }
    }

    /**
     * Key presses only start movement in play and scrolling in the text panels; every menu action
     * happens in keyReleased.
     */
    public void keyPressed(int keyCode, int gameAction) {
        if (state == 2) {
            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                player.horizontalInput = -1;
            } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                player.horizontalInput = 1;
            }
        } else if (state == 5 || state == 4 || state == 10) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                scrollSpeed = scrollStep;
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                scrollSpeed = -scrollStep;
            }
        }
    }

    /**
     * Menus act on key release. List menus wrap their cursor at both ends, FIRE, key 5 or the left
     * soft key confirms, and the right soft key backs out.
     */
    public void keyReleased(int keyCode, int gameAction) {
        if (state == 2) {
            // Releasing either horizontal key stops movement, whichever direction was held.
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                player.verticalInput = 0;
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                player.verticalInput = 0;
            }

            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                player.horizontalInput = 0;
            } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                player.horizontalInput = 0;
            }

            // The right soft key pauses play and opens the pause menu on its first item.
            if (keyCode == softKeyRight) {
                menuIndex = 0;
                state = 8;
            }
        }else if(state == 700){
            if (keyCode == softKeyRight) {
                // Accepting calls Billing.charge; on success flagSaved is stored in the record and
                // the mode menu opens, while failure or declining returns to the main menu.
                if(Billing.charge(gameCode, checkLength)){
                    flagSaved = true;
                    saveData();
                    state = 7;
                }else{
                    state = 1;
                }
            } else if (keyCode == softKeyLeft) {
                state = 1;
            }
        } else if (state == 8) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                menuIndex++;
                if (menuIndex >= menuItemsPause.length) {
                    menuIndex = 0;
                }
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItemsPause.length - 1;
                }
            } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == softKeyLeft) {
                // Pause items: 0 resumes, 1 opens the sound menu in state 9, 2 opens help over the
                // game in state 10, and 3 leaves for the main menu.
                if (menuIndex == 0) {
                    state = 2;
                } else if (menuIndex == 1) {
                    state = 9;
                } else if (menuIndex == 2) {
                    state = 10;
                    selectedIndex = 0;
                    initHelpScroll(selectedIndex);
                } else if (menuIndex == 3) {
                    exitToMenu();
                }
            } else if (keyCode == softKeyRight) {
                state = 2;
            }
        } else if (state == 17) {
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == softKeyRight) {
                phase = 5;
            }
        } else if (state == 1) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                menuIndex++;
                if (menuIndex >= menuItemsMain.length) {
                    menuIndex = 0;
                }
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItemsMain.length - 1;
                }
            } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == softKeyLeft) {
                if (menuIndex == 0) {
                    menuIndex = 0;
                    // Once flagSaved has been stored, the game item leads straight to the mode
                    // menu; until then it opens the purchase prompt.
                    if(flagSaved){
                        state = 7;
                    }else{
                        state = 700;
                    }
                } else if (menuIndex == 1) {
                    // The sound menu opens with its cursor on the current level.
                    menuIndex = soundLevel;
                    state = 6;
                } else if (menuIndex == 2) {
                    state = 4;
                    selectedIndex = 0;
                    initHelpScroll(selectedIndex);
                } else if (menuIndex == 3) {
                    state = 5;
                    initControlsScroll();
                } else if (menuIndex == 4) {
                    state = 14;
                } else if (menuIndex == 5) {
                    quit();
                }
            }
        } else if (state == 6 || state == 9) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                menuIndex++;
                if (menuIndex >= menuItemsSound.length) {
                    menuIndex = 0;
                }
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItemsSound.length - 1;
                }
            } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == softKeyLeft) {
                // soundLevel holds the chosen sound level (0–3); soundVolumes[soundLevel]
                // is the volume for both channels. It is saved at once.
                soundLevel = menuIndex;
                SoundPlayer.setVolume(0, soundVolumes[soundLevel]);
                SoundPlayer.setVolume(1, soundVolumes[soundLevel]);
                saveData();
                if (state == 6) {
                    openMenu(1);
                } else if (state == 9) {
                    // Restarts the slot-0 music with the same arguments used at startup.
                    SoundPlayer.playMusic(0, -1, false);
                    menuIndex = 1;
                    state = 8;
                }
            } else if (keyCode == softKeyRight) {
                if (state == 6) {
                    openMenu(1);
                } else if (state == 9) {
                    menuIndex = 1;
                    state = 8;
                }
            }
        } else if (state == 7) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                menuIndex++;
                if (menuIndex >= menuItemsMode.length) {
                    menuIndex = 0;
                }
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItemsMode.length - 1;
                }
            } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == softKeyLeft) {
                if (menuIndex == 0) {
                    startSurvival();
                } else if (menuIndex == 1) {
                    // With no saved lives there is no checkpoint to continue, so a new story
                    // begins without showing state 13.
                    if (savedLives == 0) {
                        startStory();
                    } else {
                        menuIndex = 0;
                        state = 13;
                    }
                } else if (menuIndex == 2) {
                    openMenu(0);
                }
            } else if (keyCode == softKeyRight) {
                openMenu(0);
            }
        } else if (state == 13) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                menuIndex++;
                if (menuIndex >= menuItemsStory.length) {
                    menuIndex = 0;
                }
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItemsStory.length - 1;
                }
            } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == softKeyLeft) {
                if (menuIndex == 0) {
                    continueStory();
                } else if (menuIndex == 1) {
                    startStory();
                } else if (menuIndex == 2) {
                    state = 7;
                    menuIndex = 1;
                }
            } else if (keyCode == softKeyRight) {
                state = 7;
                menuIndex = 1;
            }
        } else if (state == 15) {
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == softKeyRight) {
                exitToMenu();
            }
        } else if (state == 16) {
            System.out.println("key Release Screen Game Exit");
            if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == softKeyRight) {
                // Survival results lead on to the ranking screen, state 15, with the player's
                // input and velocity cleared; story results return to the main menu.
                if (player.mode == 0) {
                    state = 15;
                    player.horizontalInput = 0;
                    player.velocityX = 0;
                } else if (player.mode == 1) {
                    exitToMenu();
                }
            }
        } else if (state == 5) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                scrollSpeed = 0;
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                scrollSpeed = 0;
            } else if (keyCode == softKeyRight) {
                openMenu(3);
            }
        } else if (state == 14) {
            if (keyCode == softKeyRight) {
                openMenu(4);
            }
        } else if (state == 4 || state == 10) {
            if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                scrollSpeed = 0;
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                scrollSpeed = 0;
            } else if (keyCode == softKeyRight) {
                if (state == 4) {
                    openMenu(2);
                } else if (state == 10) {
                    menuIndex = 2;
                    state = 8;
                }
            }
        } else if (state == 100) {
            // Each key release shows the next ending text, wrapping back to 0 after the last.
            if (++endingIndex >= endingTexts.length) {
                endingIndex = 0;
            }
        }
    }

    /**
     * Returns to the main menu with the cursor on its first item and restarts the intro music.
     */
    private void exitToMenu() {
        SoundPlayer.playMusic(0, -1, false);
        levelIndex = 0;
        openMenu(0);
    }

    /**
     * Opens the main menu with the cursor on index, usually the item that led away from it;
     * levelIndex 0 selects background 0.
     */
    private void openMenu(int index) {
        menuIndex = index;
        levelIndex = 0;
        state = 1;
    }

    /**
     * Resumes a story from the checkpoint written at the last level advance; the mode menu reaches
     * this only when savedLives is non-zero.
     */
    private void continueStory() {
        SoundPlayer.stop(0);
        player.mode = 1;
        player.lives = savedLives;
        gameScore = savedScore;
        levelIndex = savedLevel;
        startLevel();
    }

    /**
     * New story with 3 lives at level 1; clearing and saving the checkpoint makes the mode menu
     * skip the continue choice next time.
     */
    private void startStory() {
        SoundPlayer.stop(0);
        player.mode = 1;
        player.lives = 3;
        gameScore = 0;
        levelIndex = 1;
        savedLives = 0;
        savedScore = 0;
        savedLevel = 0;
        saveData();
        startLevel();
    }

    /**
     * New survival run with one life at level 1; rankingIndex -1 keeps paint from highlighting a
     * row until insertRanking places this score.
     */
    private void startSurvival() {
        SoundPlayer.stop(0);
        rankingIndex = -1;
        player.mode = 0;
        endingIndex = 0;
        player.lives = 1;
        levelIndex = 1;
        gameScore = 0;
        startLevel();
    }

    // Positions and speeds are fixed-point values with 10 fractional bits.
    private void startLevel() {
        // With no lives left nothing is reset and the state stays as it is.
        if (player.lives == 0) {
            return;
        }
        player.activeItem = 0;
        player.itemTimer = 0;
        player.pixelX = halfWidth;
        player.pixelY = canvasHeight - 8;
        player.posX = player.pixelX << 10;
        player.posY = player.pixelY << 10;
        player.hitHalfWidth = player.stopImage.getWidth() * 1 / 3 << 10;
        player.hitTop = -(player.stopImage.getHeight() * 60 / 100) << 10;
        player.horizontalInput = 0;
        player.verticalInput = 0;
        player.velocityX = 0;
        player.velocityY = 0;
        // Item effects are cleared above, and update's idle branch restores fall acceleration and
        // the arrow sprites on the first frame of play.
        player.friction = frictionTable[levelIndex] << 10;
        if (player.mode == 0) {
            playTime = 0;
        } else if (player.mode == 1) {
            playTime = storyTimeLimits[levelIndex];
        }

        cupid.posX = halfWidth << 10;
        cupid.posY = Cupid.startY;
        // horizontalDirection gets -1, 0 or 1, and verticalDirection ±1.
        cupid.horizontalDirection = randomInt(0, 2) - 1;
        cupid.verticalDirection = randomInt(0, 1) == 0 ? 1 : -1;
        cupid.velocityX = Cupid.speed;
        cupid.velocityY = Cupid.verticalSpeed;
        // The first projectile falls 1000 ms after play resumes.
        cupid.shotTimer = 1000;
        cupid.frame = 0;
        projectiles = new Vector();
        bannerTimer = 3000;
        // State 12 shows the banner for bannerTimer ms, then play resumes in state 2.
        state = 12;
    }

    /**
     * Returns a value in [min, max] inclusive: the remainder lies between -(max − min) and max −
     * min, and abs folds it onto 0 … max − min, e.g. (0, 100) gives 0–100.
     */
    public static int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Draws a titled panel at the current origin with a black content area of width × height and,
     * when scrollTotal exceeds height, a scrollbar to its right whose thumb reflects scrollPos.
     */
    public void drawScrollPanel(Graphics graphics, String title, int width, int height, int scrollPos, int scrollTotal) {
        int panelTop = paddedHeight(height);
        int panelLeft = paddedWidth(width);
        // A scrollable panel is 5 pixels wider to hold the 5-pixel scrollbar column.
        if (scrollTotal > height) {
            panelLeft += 5;
        }

        int contentLeft = contentX(0);
        int contentTop = contentY(0);
        drawPanel(graphics, panelLeft - 1, panelTop + 5);
        graphics.setColor(colorWhite);
        graphics.setFont(defaultFont);
        graphics.drawString(title, 5, 2, 0);
        graphics.setColor(colorBlack);
        graphics.fillRect(contentLeft, contentTop + 5, width, height);

        if (scrollTotal > height) {
            int barHeight = height - 4;
            graphics.translate(contentLeft + width, contentTop + 5);
            graphics.setColor(colorBlack);
            graphics.drawLine(1, 1, 1, height - 2);
            graphics.drawLine(2, 1, 2, height - 2);
            graphics.drawLine(3, 1, 3, height - 2);
            graphics.setColor(colorOutlineRed);
            graphics.drawLine(0, 1, 0, height - 2);
            graphics.drawLine(4, 1, 4, height - 2);
            // The thumb scales with the visible share, e.g. height 74 gives a 70-pixel bar and
            // total 392 a thumb of 70 × 70 / 392 = 12; at scrollPos 322 thumbY = 324 × 58 / 322 =
            // 58, the bottom of the bar.
            int thumbHeight = barHeight * barHeight / scrollTotal;
            int thumbY = (scrollPos + 2) * (barHeight - thumbHeight) / (scrollTotal - barHeight);
            graphics.setColor(colorWhite);
            graphics.drawLine(2, thumbY + 2, 2, thumbY + thumbHeight);
            graphics.translate(-(contentLeft + width), -(contentTop + 5));
        }
    }

    /**
     * The two black rectangles offset by 1 and 2 pixels are drawn first and mostly covered by the
     * fill, leaving a shadow on the right and bottom; the light and dark lines then bevel the
     * top-left and bottom-right edges.
     */
    public void drawPanel(Graphics graphics, int width, int height) {
        graphics.setColor(colorBlack);
        graphics.drawRect(1, 1, width, height);
        graphics.drawRect(2, 2, width, height);
        graphics.setColor(colorOutlineRed);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(colorBlack);
        graphics.drawRect(0, 0, width, height);
        int innerRight = width - 1;
        int innerBottom = height - 1;
        graphics.setColor(colorBorderLight);
        graphics.drawLine(1, 1, innerRight, 1);
        graphics.drawLine(1, 1, 1, innerBottom);
        graphics.setColor(colorBorderDark);
        graphics.drawLine(innerRight, innerBottom, innerRight, 1);
        graphics.drawLine(innerRight, innerBottom, 1, innerBottom);
    }

    /**
     * contentX and contentY give the content origin inside a panel, 3 pixels in and 15 down below
     * the title.
     */
    public int contentX(int value) {
        return value + 3;
    }

    public int contentY(int value) {
        return value + 15;
    }

    /**
     * paddedHeight and paddedWidth add the panel frame, 18 tall and 6 wide, so callers can centre
     * the whole panel from the content size.
     */
    public int paddedHeight(int value) {
        return value + 12 + 6;
    }

    public int paddedWidth(int value) {
        return value + 6;
    }

    /**
     * Reads the record in the same order saveData writes it: sound byte, lives, score, level,
     * flag, then five {level, score} pairs, 54 bytes in all. A missing or short record is ignored,
     * leaving the fields read before the failure changed and the rest at their defaults.
     */
    public void loadData() {
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(DataStore.readRecord("data")));
            soundLevel = stream.readUnsignedByte();
            savedLives = stream.readInt();
            savedScore = stream.readInt();
            savedLevel = stream.readInt();
            flagSaved = stream.readBoolean();
            for (int row = 0; row < rankingTable.length; row++) {
                rankingTable[row][0] = stream.readInt();
                rankingTable[row][1] = stream.readInt();
            }
        } catch (Exception exceptionMessage) {
        }
    }

    /**
     * Writes the whole record in one piece; writeByte keeps only the low 8 bits of soundLevel,
     * which 0–3 fits. Any failure is silently ignored.
     */
    public void saveData() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(stream);
            dataStream.writeByte(soundLevel);
            dataStream.writeInt(savedLives);
            dataStream.writeInt(savedScore);
            dataStream.writeInt(savedLevel);
            dataStream.writeBoolean(flagSaved);
            for (int row = 0; row < rankingTable.length; row++) {
                dataStream.writeInt(rankingTable[row][0]);
                dataStream.writeInt(rankingTable[row][1]);
            }
            DataStore.writeRecord("data", stream.toByteArray());
        } catch (Exception exceptionMessage) {
        }
    }

    /**
     * Reloads /bgN.png only when the index changes, so a repeated index costs nothing; a failed
     * load leaves no background drawn until the index changes again. The image is anchored
     * LEFT|BOTTOM at the canvas's bottom-left corner.
     */
    public void drawBackground(Graphics graphics, int index) {
        if (backgroundIndex != index) {
            backgroundIndex = index;
            String path = new StringBuffer().append("/bg").append(backgroundIndex).append(".png").toString();
            try {
                backgroundImage = Image.createImage(path);
            } catch (Exception exceptionMessage) {
                backgroundImage = null;
            }
        }
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, canvasHeight, 4 | 32);
        }
    }

    /**
     * Menu entry drawn over a paused game at the canvas centre; the text's top-left is set from
     * its measured width so it appears centred, and the up and down hints show for 300 ms of each
     * second.
     */
    private void drawMenuTitle(Graphics graphics, String text) {
        int height = menuImage.getHeight();
        int halfTextWidth = defaultFont.stringWidth(text) / 2;
        BaseCanvas.drawImage(graphics, menuImage, halfWidth, halfHeight, 1 | 2);
        graphics.drawString(text, halfWidth - halfTextWidth, halfHeight - 8, 0);
        if (BaseCanvas.elapsedTime() % 1000 > 700) {
            BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 0, 10, 6, 0, halfWidth, halfHeight - (height >> 1), 32 | 1);
            BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, halfWidth, halfHeight + (height >> 1), 16 | 1);
        }
    }

    /**
     * The same entry as drawMenuTitle but at a given point, used by the menus that are not drawn
     * over the game.
     */
    private void drawMenuButton(Graphics graphics, String text, int x, int y) {
        int height = menuImage.getHeight();
        int halfTextWidth = defaultFont.stringWidth(text) / 2;
        BaseCanvas.drawImage(graphics, menuImage, x, y, 1 | 2);
        graphics.drawString(text, x - halfTextWidth, y - 8, 0);
        if (BaseCanvas.elapsedTime() % 1000 > 700) {
            BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 0, 10, 6, 0, x, y - (height >> 1), 32 | 1);
            BaseCanvas.drawRegion(graphics, arrowsUpDownImage, 0, 5, 10, 6, 0, x, y + (height >> 1), 16 | 1);
        }
    }

    private void initControlsScroll() {
        // Controls view is 100×74 with 4 pixels of inner margin, e.g. eight lines with a 12-pixel
        // font give scrollHeight 112 and scrollMax 112 − 70 = 42.
        scrollViewHeight = 74;
        scrollViewWidth = 100;
        scrollHeight = (defaultFont.getHeight() + 2) * helpTextControls.length;
        scrollMax = scrollHeight - (scrollViewHeight - 4);
        scrollOffset = 0;
        scrollPosition = 0;
    }

    private void initHelpScroll(int page) {
        // The same view for the game help, e.g. scrollHeight 392 and scrollMax 322 with a 12-pixel
        // font; the position resets to the top each time.
        scrollViewHeight = 74;
        scrollViewWidth = 100;
        scrollHeight = (defaultFont.getHeight() + 2) * helpTextGame.length;
        scrollMax = scrollHeight - (scrollViewHeight - 4);
        scrollOffset = 0;
        scrollPosition = 0;
    }

    /**
     * Inserts the current score above the first row it strictly beats, shifting lower rows down
     * and dropping the last. For scores {50, 30, 20, 0, 0} a score of 30 goes to index 2, below
     * the equal 30; a score beating no row, including 0 on an empty table, returns -1.
     */
    private int insertRanking() {
        for (int index = 0; index < rankingTable.length; index++) {
            if (gameScore > rankingTable[index][1]) {
                for (int shift = rankingTable.length - 1; shift > index; shift--) {
                    rankingTable[shift][0] = rankingTable[shift - 1][0];
                    rankingTable[shift][1] = rankingTable[shift - 1][1];
                }
                rankingTable[index][0] = levelIndex;
                rankingTable[index][1] = gameScore;
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the first index whose break exceeds the score; with these breaks, 40 gives 2 here
     * and 3 in survivalEndingIndexFor. The Integer.MAX_VALUE sentinel keeps the result within
     * the 17 ending texts.
     */
    private int storyEndingIndexFor(int score) {
        for (int index = 0; index < storyScoreBreaks.length; index++) {
            if (score < storyScoreBreaks[index]) {
                return index;
            }
        }
        return storyScoreBreaks.length - 1;
    }

    /**
     * Same search as storyEndingIndexFor over the survival breaks, e.g. 699 gives 15 and 700 gives
     * 16.
     */
    private int survivalEndingIndexFor(int score) {
        for (int index = 0; index < survivalScoreBreaks.length; index++) {
            if (score < survivalScoreBreaks[index]) {
                return index;
            }
        }
        return survivalScoreBreaks.length - 1;
    }

    /**
     * Changes only falling arrows (kind 0), so items keep their own sprites when an effect starts
     * or ends.
     */
    private void setProjectileImage(Image image) {
        for (int index = projectiles.size() - 1; index >= 0; index--) {
            Projectile projectile = (Projectile) projectiles.elementAt(index);
            if (projectile.kind == 0) {
                projectile.image = image;
            }
        }
    }
}
