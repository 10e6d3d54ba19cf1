/*
 * A MIDlet that shows the game screen as soon as it is constructed and handles an unlock-key form
 * on the side. The game calls unlock() to switch to the form. OK compares the typed text with the
 * game's key, activates the game on a match, and shows an alert either way. BACK or dismissing the
 * alert goes back to the game screen. The lifecycle methods are empty, so all setup happens in the
 * constructor.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Paccyman extends MIDlet implements CommandListener {
	Display display;
	GameScreen gamescreen;
	Alert alert;
	Form form;
	TextField txtUnlock;
	Command cmdOk, cmdBack;
	
	public Paccyman() {				
		display = Display.getDisplay(this);
		gamescreen = new GameScreen(this);
		alert = new Alert("Notice");
		// FOREVER keeps the notice on screen until the user dismisses it instead of timing out.
		alert.setTimeout(Alert.FOREVER);
		
		form = new Form("Enter Unlock Key");
		// Allows up to 20 characters of any kind for the key.
		txtUnlock = new TextField("", "", 20, TextField.ANY);
		cmdOk = new Command("OK", Command.OK, 1);
		cmdBack = new Command("BACK", Command.BACK, 2);
		form.append(txtUnlock);
		form.addCommand(cmdOk);
		form.addCommand(cmdBack);
		form.setCommandListener(this);
		
		display.setCurrent(gamescreen);		
	}

	public void startApp() {
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
	}
	
	public void commandAction(Command c, Displayable d) {
		//Form -> Game (Ok)
		if (c == cmdOk && d == form) {
		    // String.equals is an exact, case-sensitive match against the key the game screen
		    // supplies.
		    if (txtUnlock.getString().equals(gamescreen.getKey())) {  
		    	gamescreen.activate();
		    	alert.setString("Game has been unlocked!");
		    	display.setCurrent(alert);
		    }
		    else {
		    	alert.setString("Wrong key!");
		    	display.setCurrent(alert);
		    }
		}		
		// Checked for any displayable, although only the form carries this command here.
		if (c == cmdBack) {
			display.setCurrent(gamescreen);
		}
		if (c == Alert.DISMISS_COMMAND) {
			display.setCurrent(gamescreen);
		}
	}

	public void unlock() {
		display.setCurrent(form);
	}	

	public void vibe(int time) {
		display.vibrate(time);
	}
	
}
