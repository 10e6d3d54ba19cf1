import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the MIDlet once per test JVM in MicroEmulator's headless host and drives its canvas. */
final class Host {
	private static GameScreen screen;

	static synchronized GameScreen boot() {
		if (screen == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Paccyman" });
			screen = ((Paccyman) MIDletBridge.getCurrentMIDlet()).gamescreen;
		}
		return screen;
	}

	/** Boots if needed, passes the network notice the first time and leaves the main menu showing. */
	static GameScreen mainMenu() {
		GameScreen game = boot();
		if (!game.connected) {
			until("the network notice", () -> game.gameState == GameScreen.C_STATE_SHOWCONNECTIONMESSAGE);
			press(Canvas.KEY_POUND);
			until("the main menu after the connection try", () -> game.connected && game.gameState == GameScreen.C_STATE_MAINMENU);
		}
		game.cur = 0;
		game.changeState(GameScreen.C_STATE_MAINMENU);
		return game;
	}

	/** Picks a main menu entry with 5. */
	static void choose(int item) {
		screen.cur = item;
		press(Canvas.KEY_NUM5);
	}

	/** A new game, started the way the ad screen starts it. */
	static GameScreen newGame() {
		GameScreen game = mainMenu();
		game.changeState(GameScreen.C_STATE_LOADING);
		until("a new game", () -> game.gameState == GameScreen.C_STATE_INGAME);
		return game;
	}

	static void until(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A key press, delivered on the device's event thread between two paints, that the screen's handler takes and clears. */
	static void press(int key) {
		AtomicBoolean delivered = new AtomicBoolean();
		screen.parent.display.callSerially(() -> {
			screen.keyPressed(key);
			delivered.set(true);
		});
		until("key " + key + " to be handled", () -> delivered.get() && screen.key == 0);
	}

	/** A key held down until release(), as the play and ad screens read it. */
	static void hold(int key) {
		screen.parent.display.callSerially(() -> screen.keyPressed(key));
	}

	static void release(int key) {
		screen.parent.display.callSerially(() -> screen.keyReleased(key));
	}

	/** Puts enemy i on the player. */
	static void enemyOnPlayer(int i) {
		((int[]) get("ex"))[i] = getInt("px");
		((int[]) get("ey"))[i] = getInt("py");
	}

	static int getInt(String name) {
		return (Integer) get(name);
	}

	static Object get(String name) {
		try {
			return field(name).get(screen);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value) {
		try {
			field(name).set(screen, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(String name) {
		try {
			Field field = GameScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}
}
