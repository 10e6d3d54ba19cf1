/*
 * Follows start-up in name order on the JVM's one booted MIDlet: splash, network notice, key
 * mapping from the device, then exit. Exit ends the MIDlet and so sorts last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1, 2, 14 and 13, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@Test
	public void a_splashShowsThenTheMainMenuIsDue() {
		GameScreen game = Host.boot();
		assertEquals(GameScreen.C_STATE_SPLASHSCREEN, game.gameState);
		assertEquals(game.screenWidth, game.imageLibrary[GameScreen.C_IMAGE_THUMBDOCTOR].getWidth());
		Host.until("the main menu to be due", () -> game.gameState == GameScreen.C_STATE_SHOWCONNECTIONMESSAGE);
	}

	@Test
	public void b_networkNoticeTriesTheConnectionThenOpensTheMainMenu() {
		GameScreen game = Host.boot();
		Host.until("the network notice", () -> game.gameState == GameScreen.C_STATE_SHOWCONNECTIONMESSAGE);
		// connected stays false until pound is pressed on the notice.
		assertFalse(game.connected);
		Host.press(Canvas.KEY_POUND);
		Host.until("the main menu", () -> game.connected && game.gameState == GameScreen.C_STATE_MAINMENU);
	}

	@Test
	public void c_keysComeFromTheDeviceKeyNames() {
		GameScreen game = Host.mainMenu();
		// MicroEmulator's device names its keys SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT and SELECT.
		assertArrayEquals(new int[] { -6, -7, -1, -2, -3, -4, -5 }, game.keys);
		// Down moves to entry 1, the left soft key selects it and opens best scores, and the right
		// soft key goes back.
		Host.press(game.keys[GameScreen.C_DOWN]);
		Host.press(game.keys[GameScreen.C_LSK]);
		assertEquals(GameScreen.C_STATE_BESTSCORES, game.gameState);
		Host.press(game.keys[GameScreen.C_RSK]);
		assertEquals(GameScreen.C_STATE_MAINMENU, game.gameState);
	}

	@Test
	public void d_exitEndsTheMidlet() {
		Host.mainMenu();
		Host.choose(5);
		// Exit is checked by polling until the current MIDlet is no longer Paccyman.
		Host.until("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Paccyman));
	}
}
