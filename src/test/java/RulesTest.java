/*
 * Checks the rules under the features. Harness sets private fields, calls private methods by name
 * and drops projectiles by hand, so each rule can be tried alone. Most tests begin in play and
 * step update in 50 ms slices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest extends Harness {

    @Test
    public void rankingInsertsBelowTiesAndEndingIndexesFollowTheBreaks() throws Exception {
        MainCanvas game = newGame();
        game.rankingTable = new int[][]{{1, 50}, {2, 30}, {3, 30}, {4, 20}, {5, 10}};
        set(game, "levelIndex", new Integer(7));
        set(game, "gameScore", new Integer(30));
        // Rows hold level then score. A score of 30 ties rows 1 and 2 and goes in below them at
        // row 3; {4, 20} moves to row 4 and {5, 10} drops off, while a score of 0 is not ranked.
        assertEquals(new Integer(3), call(game, "insertRanking"));
        assertEquals(7, game.rankingTable[3][0]);
        assertEquals(20, game.rankingTable[4][1]);
        set(game, "gameScore", new Integer(0));
        assertEquals(new Integer(-1), call(game, "insertRanking"));
        // The ending index follows score breaks that differ by mode: 40 gives 2 in story and 3 in
        // survival.
        assertEquals(new Integer(2), call(game, "storyEndingIndexFor", new Integer(40)));
        assertEquals(new Integer(3), call(game, "survivalEndingIndexFor", new Integer(40)));
        assertEquals(new Integer(1), call(game, "storyEndingIndexFor", new Integer(10)));
        assertEquals(new Integer(16), call(game, "storyEndingIndexFor", new Integer(5000)));
    }

    @Test
    public void onlyAnArrowComingDownOnTheHitBoxEndsTheLife() throws Exception {
        MainCanvas game = play(0);
        Player player = player(game);
        // One arrow is 1 px beyond the hit box's side and one starts 1 px below its top; both miss
        // and score, giving 2.
        drop(game, 0, player.posX + player.hitHalfWidth + 1024, player.posY + player.hitTop - 1024);
        drop(game, 0, player.posX, player.posY + player.hitTop + 1024);
        drop(game, 6, 10 << 10, 40 << 10);
        step(game, 4000);
        assertEquals(2, state(game));
        assertEquals(2, integer(game, "gameScore"));
        catchItem(game, 0);
        assertEquals(11, state(game));
    }

    @Test
    public void itemsHaveTheirEffects() throws Exception {
        MainCanvas game = play(1);
        Player player = player(game);
        Cupid cupid = cupid(game);
        set(game, "levelIndex", new Integer(7));
        // Item 2 adds a life, taking 3 to 4.
        catchItem(game, 2);
        assertEquals(4, player.lives);
        // Item 3 takes the next arrow and is used up, so play goes on with no active item.
        catchItem(game, 3);
        catchItem(game, 0);
        assertEquals(2, state(game));
        assertEquals(0, player.activeItem);
        // Item 4 sets a grip of 2048 px/s², item 6 one of 16 px/s², item 7 caps speed at 12288 (12
        // px/s), and item 8 widens the hit box's half width to 20 px.
        catchItem(game, 4);
        assertEquals(2048 << 10, player.friction);
        set(game, "levelIndex", new Integer(1));
        catchItem(game, 6);
        assertEquals(16 << 10, player.friction);
        catchItem(game, 7);
        assertEquals(12288, player.maxSpeed);
        catchItem(game, 8);
        assertEquals(20 << 10, player.hitHalfWidth);
        Projectile arrow = drop(game, 0, 10 << 10, 40 << 10);
        // Item 5 undoes the speed and hit box changes, slows the cupid to 8 px/s, and changes the
        // fall acceleration and the image of arrows already falling.
        catchItem(game, 5);
        assertEquals(Player.defaultMaxSpeed, player.maxSpeed);
        assertEquals(10 << 10, player.hitHalfWidth);
        assertEquals(8 << 10, cupid.velocityX);
        assertEquals(6272, integer(game, "fallAcceleration"));
        assertEquals(game.arrowImageSpecial, arrow.image);
        set(game, "gameScore", new Integer(25));
        // Item 9 takes at least 10 from the score and leaves no active item; from 5 the score
        // stops at 0.
        catchItem(game, 9);
        assertEquals(0, player.activeItem);
        assertTrue(integer(game, "gameScore") <= 15);
        set(game, "gameScore", new Integer(5));
        catchItem(game, 9);
        assertEquals(0, integer(game, "gameScore"));
        assertEquals(50176, integer(game, "fallAcceleration"));
    }

    @Test
    public void sceneRunsThroughItsPhasesAndTheLastLevelEndsTheStory() throws Exception {
        MainCanvas game = play(1);
        set(game, "levelIndex", new Integer(6));
        set(game, "playTime", new Integer(0));
        StringBuffer phases = new StringBuffer();
        for (int frame = 0; frame < 600 && integer(game, "levelIndex") == 6; frame++) {
            step(game, 50);
            // Each phase of scene state 17 is appended the first time it is seen, so the string
            // records the order of first sightings.
            if (state(game) == 17 && phases.toString().indexOf("" + game.phase) == -1) {
                phases.append(game.phase);
            }
        }
        assertEquals("012435", phases.toString());
        assertEquals(12, state(game));
        assertEquals(7, integer(game, "levelIndex"));
        set(game, "levelIndex", new Integer(10));
        set(game, "playTime", new Integer(0));
        // Level 10 is the last: after FIRE, its scene ends in state 16.
        step(game, 3050);
        assertEquals(17, state(game));
        key(game, FIRE);
        step(game, 50);
        assertEquals(16, state(game));
    }

    @Test
    public void playerStartsSlowAndSlidesOnOnSlipperyLevels() throws Exception {
        MainCanvas game = play(0);
        Player player = player(game);
        game.keyPressed(RIGHT);
        step(game, 50);
        assertEquals(Player.defaultMaxSpeed, player.velocityX);
        game.keyReleased(RIGHT);
        set(game, "levelIndex", new Integer(7));
        step(game, 50);
        assertEquals(0, player.velocityX);
        game.keyPressed(LEFT);
        // On level 7 each 50 ms step changes speed by 819, so 20 steps reach −16380, and 10 steps
        // after release leave −8190 while the player slides on.
        step(game, 1000);
        assertEquals(-20 * 819, player.velocityX);
        game.keyReleased(LEFT);
        int slideX = player.posX;
        step(game, 500);
        assertTrue(player.posX < slideX);
        assertEquals(-10 * 819, player.velocityX);
        game.keyPressed(LEFT);
        step(game, 10000);
        // Held left, the player stops 15 px from the edge, half the stop width, where the clamp
        // zeroes its speed.
        assertEquals(15 << 10, player.posX);
        assertEquals(0, player.velocityX);
    }

    @Test
    public void cupidTurnsAtItsBoundsAndShootsFromWhereItFlies() throws Exception {
        MainCanvas game = play(0);
        Cupid cupid = cupid(game);
        // Set moving right and down, the cupid turns at both bounds within 2 s and turns back
        // within 2.8 s more.
        cupid.horizontalDirection = 1;
        cupid.verticalDirection = 1;
        step(game, 2000);
        assertEquals(-1, cupid.horizontalDirection);
        assertEquals(-1, cupid.verticalDirection);
        step(game, 2800);
        assertEquals(1, cupid.horizontalDirection);
        assertEquals(1, cupid.verticalDirection);
        set(MainCanvas.class, "random", new Random(7));
        set(game, "levelIndex", new Integer(10));
        // A seeded Random and a shot timer due in one step make the shot repeatable; the shot
        // starts at the cupid's x and sets the next shot 200 to 800 ms away.
        shots = true;
        cupid.shotTimer = 50;
        step(game, 50);
        Projectile arrow = (Projectile) ((Vector) get(game, "projectiles")).elementAt(0);
        assertEquals(0, arrow.kind);
        assertEquals(cupid.posX, arrow.posX);
        assertTrue(cupid.shotTimer >= 200 && cupid.shotTimer <= 800);
    }

    @Test
    public void bitmapFontPlacesTextByItsAnchor() throws Exception {
        MainCanvas game = newGame();
        BitmapFont font = (BitmapFont) get(game, "scoreFont");
        Image image = Image.createImage(120, 10);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 120, 10);
        // The text is 11 px wide, so HCENTER at 60 starts at 60 − 11 / 2 = 55 and RIGHT at 100
        // starts at 89; row 3 shows each start.
        font.drawString(graphics, "10", 20, 0, Graphics.LEFT | Graphics.TOP);
        font.drawString(graphics, "10", 60, 0, Graphics.HCENTER | Graphics.TOP);
        font.drawString(graphics, "10", 100, 0, Graphics.RIGHT | Graphics.TOP);
        int[] row = new int[120];
        image.getRGB(row, 0, 120, 0, 3, 120, 1);
        StringBuffer lit = new StringBuffer();
        for (int x = 0; x < 120; x++) {
            lit.append((row[x] & 0xFFFFFF) == 0 ? '.' : '#');
        }
        assertEquals("....................####.######........................####.######.......................####.######....................",
                lit.toString());
    }

    @Test
    public void recordOutOfRangeOrShortKeepsTheDefaults() throws Exception {
        newGame();
        // A five-byte record whose first byte is 9 is rejected, so each field keeps its default.
        DataStore.writeRecord("data", new byte[]{9, 0, 0, 0, 2});
        MainCanvas game = restart();
        assertEquals(2, integer(game, "soundLevel"));
        assertEquals(2, integer(game, "savedLives"));
        assertEquals(0, integer(game, "savedScore"));
        assertEquals(false, game.flagSaved);
    }
}
