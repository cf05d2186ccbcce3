/*
 * Tests the game's features end to end through Harness. Each test starts from the running MIDlet,
 * a fresh game or a game in play, presses keys, steps update in 50 ms slices and reads private
 * fields by reflection. The states checked include 1 for the main menu, 2 for play, 7 for the mode
 * menu and 12 between story levels. Restarts check that choices survive through the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test a job of ../shared/JOBS.md, in its order.
 */
public class JobsTest extends Harness {

    @Test
    public void startShowsTheSplashThenTheMenuWithTheIntroMusic() throws Exception {
        GameMIDlet midlet = midlet();
        MainCanvas canvas = (MainCanvas) get(midlet, "canvas");
        assertEquals(canvas, Display.getDisplay(midlet).getCurrent());
        // The real loop runs here, so the test polls for up to 10 s for the splash, state 0, to
        // end.
        for (int wait = 0; wait < 100 && state(canvas) == 0; wait++) {
            Thread.sleep(100);
        }
        assertTrue(BaseCanvas.elapsedTime() > 3000);
        assertEquals(1, state(canvas));
        javax.microedition.media.Player music = ((javax.microedition.media.Player[]) get(SoundPlayer.class, "players"))[0];
        assertEquals(javax.microedition.media.Player.STARTED, music.getState());
    }

    @Test
    public void mainMenuCyclesThroughSixItemsBothWays() throws Exception {
        MainCanvas game = newGame();
        key(game, UP);
        assertEquals("退出", MainCanvas.menuItemsMain[integer(game, "menuIndex")]);
        // UP wrapped item 0 to item 5; 56 is the 8 key and moves down like DOWN, so seven moves
        // give 5 + 7 = 12, and 12 mod 6 is 0.
        keys(game, new int[]{DOWN, 56, DOWN, DOWN, DOWN, DOWN, DOWN});
        assertEquals(0, integer(game, "menuIndex"));
    }

    @Test
    public void purchaseOpensTheModeMenuOnlyWhenPaidAndIsRemembered() throws Exception {
        MainCanvas game = newGame();
        // While unpaid, the purchase keys leave the game on the main menu and mark nothing as
        // saved.
        keys(game, new int[]{FIRE, SOFT_RIGHT});
        assertEquals(1, state(game));
        assertFalse(game.flagSaved);
        keys(game, new int[]{53, SOFT_LEFT});
        assertEquals(1, state(game));
        Billing.setPaid(true);
        keys(game, new int[]{SOFT_LEFT, SOFT_RIGHT});
        assertEquals(7, state(game));
        Billing.setPaid(false);
        // Billing is unpaid again, so reaching the mode menu with FIRE alone shows that the paid
        // flag came back from the record.
        game = restart();
        key(game, FIRE);
        assertEquals(7, state(game));
    }

    @Test
    public void modeMenuGoesBackToTheMainMenu() throws Exception {
        MainCanvas game = newGame();
        Billing.setPaid(true);
        keys(game, new int[]{FIRE, SOFT_RIGHT, UP, FIRE});
        assertEquals(1, state(game));
        keys(game, new int[]{FIRE, SOFT_RIGHT});
        assertEquals(1, state(game));
    }

    @Test
    public void survivalPlaysUntilAHitThenRanksTheScore() throws Exception {
        MainCanvas game = play(0);
        assertEquals(2, state(game));
        Player player = player(game);
        int startX = player.posX;
        game.keyPressed(RIGHT);
        step(game, 500);
        game.keyReleased(RIGHT);
        assertTrue(player.posX > startX);
        // 52 is the 4 key; held just as long, it leaves the player less than 10 px (10240) right
        // of the start, so it moves left.
        game.keyPressed(52);
        step(game, 500);
        game.keyReleased(52);
        assertTrue(player.posX < startX + 10240);
        // An arrow dropped away from the player falls past it and scores 1.
        drop(game, 0, 10 << 10, 40 << 10);
        step(game, 3000);
        assertEquals(1, integer(game, "gameScore"));
        // Plays on until playTime reaches 20000 ms, the end of the first level.
        step(game, 20000 - integer(game, "playTime"));
        assertEquals(2, integer(game, "levelIndex"));
        // A caught arrow ends the game: state 11 first, then state 16 after 3 s, where FIRE ranks
        // the score in row 0.
        catchItem(game, 0);
        assertEquals(11, state(game));
        step(game, 3000);
        assertEquals(16, state(game));
        key(game, FIRE);
        assertEquals(15, state(game));
        assertEquals(0, integer(game, "rankingIndex"));
        assertEquals(1, game.rankingTable[0][1]);
        key(game, FIRE);
        assertEquals(1, state(game));
        assertEquals(1, restart().rankingTable[0][1]);
    }

    @Test
    public void storyCountsDownLevelsAndCostsLivesUntilTheEnding() throws Exception {
        MainCanvas game = play(1);
        Player player = player(game);
        assertEquals(3, player.lives);
        // After the first 20 s level, state 12 shows level 2, and the level and lives are saved.
        step(game, 20050);
        assertEquals(12, state(game));
        assertEquals(2, integer(game, "levelIndex"));
        assertEquals(2, integer(game, "savedLevel"));
        assertEquals(3, integer(game, "savedLives"));
        step(game, 3000);
        // 3 s later play has resumed, and a caught arrow costs a life and restarts the level with
        // playTime at its full 25000 ms.
        catchItem(game, 0);
        step(game, 3000);
        assertEquals(12, state(game));
        assertEquals(2, player.lives);
        assertEquals(25000, integer(game, "playTime"));
        // Levels lengthen by 5 s, to 25 s and then 30 s, each after a 3 s pause.
        step(game, 3000 + 25050);
        assertEquals(3, integer(game, "levelIndex"));
        step(game, 3000 + 30050);
        // After the third level a scene, state 17, plays; SOFT_RIGHT skips it and the fourth level
        // follows.
        assertEquals(17, state(game));
        key(game, SOFT_RIGHT);
        step(game, 50);
        assertEquals(4, integer(game, "levelIndex"));
        for (int lives = 2; lives > 0; lives--) {
            step(game, 3000);
            catchItem(game, 0);
            step(game, 3000);
        }
        assertEquals(16, state(game));
        key(game, FIRE);
        assertEquals(1, state(game));
    }

    @Test
    public void storyContinuesFromTheSavedLevelOrStartsAgain() throws Exception {
        MainCanvas game = play(1);
        step(game, 20050);
        game = restart();
        // With a save, choosing story asks first, in state 13; FIRE continues at the saved level
        // with 3 lives.
        keys(game, new int[]{FIRE, DOWN, FIRE});
        assertEquals(13, state(game));
        key(game, FIRE);
        assertEquals(2, integer(game, "levelIndex"));
        assertEquals(3, player(game).lives);
        assertEquals(12, state(game));
        game = restart();
        // The second choice starts again at level 1, and the next restart goes straight to state
        // 12, so starting over cleared the save.
        keys(game, new int[]{FIRE, DOWN, FIRE, DOWN, FIRE});
        assertEquals(1, integer(game, "levelIndex"));
        game = restart();
        keys(game, new int[]{FIRE, DOWN, FIRE});
        assertEquals(12, state(game));
    }

    @Test
    public void caughtItemLastsTenSeconds() throws Exception {
        MainCanvas game = play(0);
        // Item 1 lasts 10 s; while it is active, a caught arrow scores 1 instead of ending the
        // game.
        catchItem(game, 1);
        assertEquals(1, player(game).activeItem);
        catchItem(game, 0);
        assertEquals(2, state(game));
        assertEquals(1, integer(game, "gameScore"));
        step(game, 10000);
        assertEquals(0, player(game).activeItem);
    }

    @Test
    public void pauseMenuContinuesOpensSoundAndHelpAndExits() throws Exception {
        MainCanvas game = play(0);
        key(game, SOFT_RIGHT);
        assertEquals(8, state(game));
        key(game, FIRE);
        assertEquals(2, state(game));
        // Each page left with SOFT_RIGHT returns to the pause menu at the item last chosen, so one
        // more DOWN reaches sound, then help, then exit.
        keys(game, new int[]{SOFT_RIGHT, DOWN, FIRE});
        assertEquals(9, state(game));
        keys(game, new int[]{SOFT_RIGHT, DOWN, FIRE});
        assertEquals(10, state(game));
        keys(game, new int[]{SOFT_RIGHT, DOWN, FIRE});
        assertEquals(1, state(game));
    }

    @Test
    public void soundChoiceSetsBothChannelsAndIsSaved() throws Exception {
        MainCanvas game = newGame();
        // Item 1 of the main menu opens the sound menu, state 6; UP twice and FIRE set both
        // channels to 0.
        keys(game, new int[]{DOWN, FIRE});
        assertEquals(6, state(game));
        keys(game, new int[]{UP, UP, FIRE});
        assertEquals(1, state(game));
        int[] volumes = (int[]) get(SoundPlayer.class, "volumes");
        assertEquals(0, volumes[0]);
        assertEquals(0, volumes[1]);
        // Three items further down the sound menu set 90, and after a restart the saved choice
        // gives the music channel 90 as well.
        keys(game, new int[]{FIRE, DOWN, DOWN, DOWN, FIRE});
        assertEquals(90, volumes[1]);
        restart();
        assertEquals(90, ((int[]) get(SoundPlayer.class, "volumes"))[0]);
    }

    @Test
    public void helpScrollsWhileAKeyIsHeld() throws Exception {
        MainCanvas game = newGame();
        keys(game, new int[]{DOWN, DOWN, FIRE});
        assertEquals(4, state(game));
        // Scrolling happens only while the key is held: the second second without it leaves the
        // offset at 47, and 2 s of UP bring it back to the top, 0.
        game.keyPressed(DOWN);
        step(game, 1000);
        game.keyReleased(DOWN);
        step(game, 1000);
        assertEquals(47, game.scrollOffset);
        game.keyPressed(UP);
        step(game, 2000);
        assertEquals(0, game.scrollOffset);
        key(game, SOFT_RIGHT);
        assertEquals(1, state(game));
        assertEquals(2, integer(game, "menuIndex"));
    }

    @Test
    public void aboutScrollsToTheEndOfTheControlsText() throws Exception {
        MainCanvas game = newGame();
        keys(game, new int[]{UP, UP, UP, FIRE});
        assertEquals(5, state(game));
        game.keyPressed(56);
        step(game, 10000);
        assertTrue(game.scrollMax > 0);
        assertEquals(game.scrollMax, game.scrollOffset);
        key(game, SOFT_RIGHT);
        assertEquals(3, integer(game, "menuIndex"));
    }

    @Test
    public void rankingOpensAndGoesBack() throws Exception {
        MainCanvas game = newGame();
        keys(game, new int[]{UP, UP, FIRE});
        assertEquals(14, state(game));
        key(game, SOFT_RIGHT);
        assertEquals(1, state(game));
        assertEquals(4, integer(game, "menuIndex"));
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        newGame();
        GameMIDlet owner = new GameMIDlet();
        MainCanvas game = new MainCanvas(owner);
        game.loadZinkia();
        game.update(50);
        keys(game, new int[]{UP, FIRE});
        assertTrue(((Boolean) get(owner, "destroyed")).booleanValue());
        RecordStore.openRecordStore("data", false).closeRecordStore();
    }

    @Test
    public void savedChoicesComeBackAfterARestart() throws Exception {
        // Sets every saved field by hand, saves, and checks that a restart reads each one back.
        MainCanvas game = newGame();
        set(game, "soundLevel", new Integer(3));
        set(game, "savedLives", new Integer(2));
        set(game, "savedScore", new Integer(40));
        set(game, "savedLevel", new Integer(5));
        game.flagSaved = true;
        game.rankingTable[4][0] = 6;
        game.saveData();
        game = restart();
        assertEquals(3, integer(game, "soundLevel"));
        assertEquals(2, integer(game, "savedLives"));
        assertEquals(40, integer(game, "savedScore"));
        assertEquals(5, integer(game, "savedLevel"));
        assertTrue(game.flagSaved);
        assertEquals(6, game.rankingTable[4][0]);
    }
}
