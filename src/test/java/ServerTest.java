/*
 * Runs the ad, ad link, game-over and upload flows against GameServer. The class starts the server
 * on a free port and reaches it by pointing the JVM's HTTP proxy properties at it. Name order
 * matters: e_ clears the proxy host, so each test that needs the server sorts before it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

/** Jobs 4, 5, 8 and 9, against the game server stand-in reached through the JVM's proxy setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is then read back for the proxy
		// property.
		server = GameServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static GameScreen startGameAndWaitForTheAd() {
		GameScreen game = Host.mainMenu();
		Host.press(Canvas.KEY_NUM5);
		// The ad counts as shown only once the download has ended and the splash slot holds the
		// image.
		Host.until("the downloaded ad", () -> game.gameState == GameScreen.C_STATE_ADSCREEN && !game.bDownloading && game.imageLibrary[GameScreen.C_IMAGE_SPLASH] != null);
		return game;
	}

	@Test
	public void a_startGameShowsTheDownloadedAdThenANewGame() {
		GameScreen game = startGameAndWaitForTheAd();
		assertEquals(game.screenWidth, game.imageLibrary[GameScreen.C_IMAGE_SPLASH].getWidth());
		Host.until("a new game", () -> game.gameState == GameScreen.C_STATE_INGAME);
		assertEquals(3, Host.get("life"));
		assertEquals(1, game.level);
	}

	@Test
	public void b_adClickAsksTheDeviceToOpenTheAdLink() {
		List<String> messages = new CopyOnWriteArrayList<>();
		// Opening a link shows up as a MicroEmulator message whose text ends with the ad URL, so
		// the listener collects every message text.
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		startGameAndWaitForTheAd();
		Host.press(Canvas.KEY_POUND);
		Host.until("the ad link to be opened", () -> messages.stream().anyMatch(text -> text.endsWith(GameScreen.C_URL_AD)));
		// Host.press sends no key release, so the key stays down. A count of one shows that a held
		// key does not reopen the link.
		assertEquals("a key held down opens the link once", 1, messages.stream().filter(text -> text.endsWith(GameScreen.C_URL_AD)).count());
	}

	@Test
	public void c_lastLifeLostSavesTheScoreThenShowsTheAdAndTheUploadPrompt() {
		GameScreen game = Host.newGame();
		game.score = 5000;
		Host.set("life", 1);
		// The live game keeps moving, so each poll clears power and puts enemy 0 back on the
		// player until the last life goes.
		Host.until("the last life lost", () -> {
			Host.set("powerTime", 0L);
			Host.enemyOnPlayer(0);
			return Host.getInt("life") <= 0;
		});
		Host.until("the ad", () -> game.gameState == GameScreen.C_STATE_ADSCREEN);
		Host.until("the upload prompt", () -> game.gameState == GameScreen.C_STATE_UPLOAD);
		// Dots eaten before the loss can raise the score past 5000, so the best scores are checked
		// against the final score.
		assertTrue(game.score >= 5000);
		assertArrayEquals(new int[] { game.score, 1000, 1000, 1000, 1000 }, game.hiscore);
	}

	@Test
	public void d_uploadYesSendsTheScoreAndNoReturnsToTheMenu() {
		GameScreen game = Host.mainMenu();
		game.score = 4321;
		game.changeState(GameScreen.C_STATE_UPLOAD);
		// Star answers yes, and the server records 4321 under game 7. Pound answers no, and the
		// stored score stays 4321.
		Host.press(Canvas.KEY_STAR);
		assertEquals(GameScreen.C_STATE_MAINMENU, game.gameState);
		Host.until("the score at the server", () -> Integer.valueOf(4321).equals(GameServer.scores.get("7/USER_ID")));
		game.score = 1234;
		game.changeState(GameScreen.C_STATE_UPLOAD);
		Host.press(Canvas.KEY_POUND);
		assertEquals(GameScreen.C_STATE_MAINMENU, game.gameState);
		assertEquals(Integer.valueOf(4321), GameServer.scores.get("7/USER_ID"));
	}

	@Test
	public void e_withoutTheServerTheGameStartsAtOnce() {
		// Without the proxy host the ad request cannot reach GameServer, and the test expects the
		// game to start with no ad image.
		System.clearProperty("http.proxyHost");
		GameScreen game = Host.mainMenu();
		Host.press(Canvas.KEY_NUM5);
		Host.until("a new game", () -> game.gameState == GameScreen.C_STATE_INGAME);
		assertNull(game.imageLibrary[GameScreen.C_IMAGE_SPLASH]);
	}

	/** A repaint that comes after the ad screen is entered and before its download flag is set. */
	@Test
	public void f_theAdScreenWithoutAnImageOrADownloadDrawsNothingMissing() {
		GameScreen game = Host.mainMenu();
		game.imageLibrary[GameScreen.C_IMAGE_SPLASH] = null;
		game.nextState = GameScreen.C_STATE_MAINMENU;
		// A timer 15 s ahead keeps the ad screen from ending during this update; it is cleared
		// afterwards.
		game.splashTimer = System.currentTimeMillis() + 15000;
		game.changeState(GameScreen.C_STATE_ADSCREEN);
		game.update(Image.createImage(game.screenWidth, game.screenHeight).getGraphics());
		game.splashTimer = 0;
	}
}
