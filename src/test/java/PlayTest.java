/*
 * Tests play in two ways. newGame lets the event thread run frames live, while parkedGame parks
 * the state on a value update() ignores, so each frame() call advances exactly one step and
 * positions, scores and lives can be checked exactly. Private fields are read and written through
 * Host's reflection helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 6 and 7, and the game rules they rest on. */
public class PlayTest {
	/** A state that update() draws nothing for, so that a test runs the frames of play itself. */
	private static final byte PARKED = 99;

	/**
	 * Off-screen target sized to the screen and set by parkedGame, so frame needs parkedGame to
	 * have run first.
	 */
	private Graphics graphics;

	/** A fresh maze whose frames only the test runs: the player at column 13, row 24, heading left, no popups. */
	private GameScreen parkedGame() {
		GameScreen game = Host.mainMenu();
		// Parking before resetVariables keeps the event thread from moving the fresh maze while
		// the test sets it up.
		game.changeState(PARKED);
		game.resetVariables();
		Arrays.fill((long[]) Host.get("popupTimer"), 0L);
		graphics = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
		return game;
	}

	private void frame(GameScreen game) {
		game.drawMap(graphics);
	}

	@Test
	public void playEatsDotsAndSteers() {
		GameScreen game = Host.newGame();
		assertEquals(3, Host.getInt("life"));
		assertEquals(1, game.level);
		// The hero starts heading left, so dots are eaten with no key held. Holding 6 turns it
		// right (pdirection 0), and the release keeps the key from staying held for later tests.
		Host.until("dots eaten on the way left", () -> game.score > 0);
		Host.hold(Canvas.KEY_NUM6);
		Host.until("the hero to turn right", () -> Host.getInt("pdirection") == 0);
		Host.release(Canvas.KEY_NUM6);
	}

	@Test
	public void inGameOptionsToggleVibrateQuitOrResume() {
		GameScreen game = Host.newGame();
		Host.until("dots eaten", () -> game.score > 0);
		Host.press(Canvas.KEY_STAR);
		assertEquals(GameScreen.C_STATE_INGAMEOPTIONS, game.gameState);
		int score = game.score, px = Host.getInt("px");
		boolean vibrate = game.settingsVibrate;
		Host.press(Canvas.KEY_NUM5);
		assertEquals(!vibrate, game.settingsVibrate);
		Host.press(Canvas.KEY_NUM8);
		Host.press(Canvas.KEY_NUM5);
		assertEquals(GameScreen.C_STATE_PAUSED, game.gameState);
		Host.press(Canvas.KEY_POUND);
		assertEquals(GameScreen.C_STATE_INGAMEOPTIONS, game.gameState);
		// An unchanged px shows that play stood still while paused.
		assertEquals(px, Host.getInt("px"));
		Host.press(Canvas.KEY_POUND);
		assertEquals(GameScreen.C_STATE_INGAME, game.gameState);
		assertTrue("the game resumes where it was", game.score >= score);
		Host.press(Canvas.KEY_STAR);
		Host.press(Canvas.KEY_NUM8);
		Host.press(Canvas.KEY_NUM5);
		Host.press(Canvas.KEY_STAR);
		// No server here: the ad fails at once and the upload prompt follows.
		Host.until("the upload prompt", () -> game.gameState == GameScreen.C_STATE_UPLOAD);
		Host.press(Canvas.KEY_POUND);
		assertEquals(GameScreen.C_STATE_MAINMENU, game.gameState);
	}

	@Test
	public void dotsAndPillsScoreEightAndAPillSwapsTheSpeeds() {
		GameScreen game = parkedGame();
		int dots = Host.getInt("dots");
		// Column 12 is just left of the player's start, so one frame eats the dot there: 8 points,
		// one dot fewer and the tile cleared. A pill there adds 8 more and sets power about 8 s
		// ahead.
		game.setTile(12, 24, '0');
		frame(game);
		assertEquals(8, game.score);
		assertEquals(dots - 1, Host.getInt("dots"));
		assertEquals(' ', game.getTile(12, 24));
		game.setTile(12, 24, '1');
		frame(game);
		assertEquals(16, game.score);
		assertTrue("8 s of power", (Long) Host.get("powerTime") - System.currentTimeMillis() > 7000);
		// The speeds swap on the frame after the pill, to player 3 and enemies 2. They go back to
		// 2 and 3 once powerTime has passed.
		frame(game);
		assertEquals(3, Host.getInt("speed"));
		assertEquals(2, Host.getInt("espeed"));
		Host.set("powerTime", 0L);
		frame(game);
		assertEquals(2, Host.getInt("speed"));
		assertEquals(3, Host.getInt("espeed"));
	}

	@Test
	public void enemiesEatenDuringPowerScoreAChainThatEndsWithThePower() {
		GameScreen game = parkedGame();
		Host.set("powerTime", System.currentTimeMillis() + 8000);
		// With power on, the first enemy scores 100 with no life lost and is sent back to 192,
		// 240. A second makes the chain 2 and adds 200, for 300, and the chain drops to 0 when
		// power ends.
		Host.enemyOnPlayer(0);
		frame(game);
		assertEquals(100, game.score);
		assertEquals(3, Host.getInt("life"));
		assertEquals(16 * 12, ((int[]) Host.get("ex"))[0]);
		assertEquals(240, ((int[]) Host.get("ey"))[0]);
		assertTrue(Arrays.asList((String[]) Host.get("popupText")).contains("100"));
		Host.enemyOnPlayer(1);
		frame(game);
		assertEquals(300, game.score);
		assertEquals(2, game.chain);
		Host.set("powerTime", 0L);
		frame(game);
		assertEquals(0, game.chain);
	}

	@Test
	public void touchingAnEnemyWithoutPowerCostsALifeAndRestartsThePlayer() {
		GameScreen game = parkedGame();
		game.settingsVibrate = true;
		// Moving the player to column 6 makes its return to the start at column 13, row 24
		// visible.
		Host.set("px", 6 * 16);
		Host.enemyOnPlayer(0);
		frame(game);
		assertEquals(2, Host.getInt("life"));
		assertEquals(13 * 16, Host.getInt("px"));
		assertEquals(24 * 16, Host.getInt("py"));
		assertEquals(0, game.byDownloadAd);
	}

	@Test
	public void twoEnemiesTouchingOnTheLastLifeEndTheGameOnce() {
		GameScreen game = parkedGame();
		game.score = 5000;
		Host.set("life", 1);
		// Both enemies touch in the same frame, yet life stops at 0 and the score appears only
		// once in the best scores.
		Host.enemyOnPlayer(0);
		Host.enemyOnPlayer(1);
		frame(game);
		assertEquals(0, Host.getInt("life"));
		assertArrayEquals(new int[] { game.score, 1000, 1000, 1000, 1000 }, game.hiscore);
		Host.until("the upload prompt", () -> game.gameState == GameScreen.C_STATE_UPLOAD);
	}

	@Test
	public void sideTunnelWrapsBothWays() {
		GameScreen game = parkedGame();
		// Enemies heading right: one in the tunnel wraps, one on row 1 stops at the wall.
		int[] ex = (int[]) Host.get("ex"), ey = (int[]) Host.get("ey"), edirection = (int[]) Host.get("edirection");
		// Direction 0 is right and 2 is left, as the player cases below also use.
		edirection[0] = edirection[1] = 0;
		ex[0] = 424;
		ey[0] = 15 * 16;
		ex[1] = 416;
		ey[1] = 16;
		frame(game);
		assertEquals(0, ex[0]);
		assertTrue("no wrap into the wall at column 0", ex[1] >= 416);
		// createPlayer resets the player before it is placed in the tunnel row. Heading right from
		// 424 it ends at 16; heading left from 8 it ends at 432.
		game.createPlayer();
		Host.set("py", 15 * 16);
		Host.set("px", 424);
		Host.set("pdirection", 0);
		frame(game);
		assertEquals(16, Host.getInt("px"));
		Host.set("px", 8);
		Host.set("pdirection", 2);
		frame(game);
		assertEquals(432, Host.getInt("px"));
	}

	@Test
	public void eatingTheLastDotStartsTheNextLevel() {
		GameScreen game = parkedGame();
		// With one dot left, eating it starts level 2: the cleared pill at 1,1 comes back, the
		// player returns to column 13 and the dots refill.
		Host.set("dots", 1);
		game.setTile(12, 24, '0');
		game.setTile(1, 1, ' ');
		frame(game);
		assertEquals(2, game.level);
		assertEquals('1', game.getTile(1, 1));
		assertEquals(13 * 16, Host.getInt("px"));
		assertTrue(Host.getInt("dots") > 200);
	}

	@Test
	public void boxesCollideWhenTheirEdgesTouch() {
		GameScreen game = Host.boot();
		// Boxes sharing only the corner at 16,16 count as colliding, while a one-pixel gap on
		// either axis does not.
		assertTrue(game.collision(0, 0, 16, 16, 16, 16, 16, 16));
		assertFalse(game.collision(0, 0, 16, 16, 17, 0, 16, 16));
		assertFalse(game.collision(0, 0, 16, 16, 0, 17, 16, 16));
	}
}
