/*
 * Tests the main menu, options, help, About and best scores on the one MIDlet that Host boots per
 * JVM, so each test starts from Host.mainMenu to get a known menu state. Name order is fixed so
 * that a_ reads the starting best scores before b_ saves over them in the in-memory record store
 * Host boots with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 10, 11 and 12, and the best-score rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@Test
	public void a_bestScoresStartAtFiveTimes1000InEightDigits() {
		GameScreen game = Host.mainMenu();
		assertArrayEquals(new int[] { 1000, 1000, 1000, 1000, 1000 }, game.hiscore);
		Host.choose(1);
		assertEquals(GameScreen.C_STATE_BESTSCORES, game.gameState);
		// leadingZeroes pads on the left to the given width, and a number with more digits than
		// the width comes back whole, not cut.
		assertEquals("00001000", game.leadingZeroes(1000, 8));
		assertEquals("123456789", game.leadingZeroes(123456789, 8));
		Host.press(Canvas.KEY_POUND);
		assertEquals(GameScreen.C_STATE_MAINMENU, game.gameState);
	}

	@Test
	public void b_saveInsertsTheScoreInOrderAndLoadReadsItBack() {
		GameScreen game = Host.mainMenu();
		// Worked insert: 4000 goes between 5000 and 3000, pushing the rest down and dropping the
		// last 1000. Then 6000 takes the top, and a 1000 equal to the lowest entry leaves the list
		// as it is.
		game.hiscore = new int[] { 5000, 3000, 1000, 1000, 1000 };
		game.score = 4000;
		game.save();
		assertArrayEquals(new int[] { 5000, 4000, 3000, 1000, 1000 }, game.hiscore);
		game.score = 6000;
		game.save();
		game.score = 1000;
		game.save();
		int[] saved = { 6000, 5000, 4000, 3000, 1000 };
		assertArrayEquals(saved, game.hiscore);
		// Zeroing the array first shows that load refills it from the store rather than leaving
		// what save put in memory.
		Arrays.fill(game.hiscore, 0);
		game.load();
		assertArrayEquals(saved, game.hiscore);
	}

	@Test
	public void mainMenuMovesWithWrapAndSelects() {
		GameScreen game = Host.mainMenu();
		// From entry 0, key 2 wraps to the last entry, 5, and 8 wraps back to 0. Two more 8s then
		// reach entry 2, options.
		Host.press(Canvas.KEY_NUM2);
		assertEquals(5, game.cur);
		Host.press(Canvas.KEY_NUM8);
		assertEquals(0, game.cur);
		Host.press(Canvas.KEY_NUM8);
		Host.press(Canvas.KEY_NUM8);
		Host.press(Canvas.KEY_NUM5);
		assertEquals(GameScreen.C_STATE_OPTIONS, game.gameState);
		game = Host.mainMenu();
		game.cur = 3;
		Host.press(Canvas.KEY_STAR);
		assertEquals(GameScreen.C_STATE_HELP, game.gameState);
	}

	@Test
	public void optionsToggleVibrate() {
		GameScreen game = Host.mainMenu();
		Host.choose(2);
		assertEquals(GameScreen.C_STATE_OPTIONS, game.gameState);
		assertFalse(game.settingsVibrate);
		Host.press(Canvas.KEY_NUM5);
		assertTrue(game.settingsVibrate);
		Host.press(Canvas.KEY_POUND);
		assertEquals(GameScreen.C_STATE_MAINMENU, game.gameState);
	}

	@Test
	public void helpAndAboutScrollAndGoBack() {
		GameScreen game = Host.mainMenu();
		Host.choose(3);
		assertEquals(GameScreen.C_STATE_HELP, game.gameState);
		Host.press(Canvas.KEY_POUND);
		assertEquals(GameScreen.C_STATE_MAINMENU, game.gameState);
		Host.choose(4);
		assertEquals(GameScreen.C_STATE_ABOUT, game.gameState);
		assertEquals(0, game.cur);
		// The About screen reuses cur as its scroll offset, and twenty steps of 8 are expected to
		// reach the last screenful.
		for (int i = 0; i < 20; i++) {
			Host.press(Canvas.KEY_NUM8);
		}
		int last = game.cur;
		assertTrue("the About text scrolls", last > 0);
		Host.press(Canvas.KEY_NUM8);
		assertEquals("scrolling stops at the last screenful", last, game.cur);
		Host.press(Canvas.KEY_NUM2);
		assertEquals(last - 1, game.cur);
		Host.press(Canvas.KEY_POUND);
		assertEquals(GameScreen.C_STATE_MAINMENU, game.gameState);
		assertEquals(0, game.cur);
		// A text one line shorter than its box, as on a smaller screen, gives the scroll bar max 0.
		game.drawVScrollBar(Image.createImage(8, 100).getGraphics(), 0, 0, 8, 100, 0, 0);
	}
}
