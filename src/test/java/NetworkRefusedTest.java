/*
 * Checks the refused-network path: the connection try fails, the exit notice follows, and a second
 * pound ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.http.Connection;

public class NetworkRefusedTest {
	@Test
	public void failedConnectionShowsTheExitNoticeAndPoundClosesTheGame() {
		GameScreen game = Host.boot();
		// Refusing connections before pound is pressed on the notice makes the try fail.
		Connection.setAllowNetworkConnection(false);
		Host.until("the network notice", () -> game.gameState == GameScreen.C_STATE_SHOWCONNECTIONMESSAGE);
		Host.press(Canvas.KEY_POUND);
		Host.until("the exit notice", () -> game.gameState == GameScreen.C_STATE_SHOWCONNECTIONMESSAGEEXIT);
		Host.press(Canvas.KEY_POUND);
		Host.until("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Paccyman));
	}
}
