/*
 * A full-screen maze game canvas with its menus, ad screen, score upload and saved high scores.
 * Three threads share its fields: the game thread repaints every 30 ms and runs blocking ad
 * downloads, the spinner thread animates and times out those downloads, and short worker threads
 * handle the connection check and score upload. Each repaint calls update, which dispatches on
 * gameState to the handler for the current screen. Handlers read the single latched key, may call
 * changeState, and clear the key so one press acts once. During play, drawMap moves the player and
 * four enemies over a 28-column tile maze copied from an ASCII map string.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends Canvas implements Runnable {
	public static final String C_URL_SERVER = "http://server.example/hs?game=7&user_id=USER_ID&score=";
	public static final String C_URL_AD = "http://server.example/link?game=Paccyman&user_id=USER_ID";
	public static final String C_URL_IMAGE = "http://server.example/image?game=Paccyman&user_id=USER_ID";
	public static final int C_FONT_SIZE = 5;
	public Player player;
	/**
	 * The font image is one strip of 5-pixel glyphs starting at character 32, so the image is
	 * shifted left by (c-32)*5 and clipped to one cell; 'A' (65) shifts it 165 px. The clip is
	 * reset to the whole screen afterwards.
	 */
	public void					drawFontChar(Graphics g,Image font,char c,int x,int y){g.setClip(x,y,C_FONT_SIZE,C_FONT_SIZE);g.drawImage(font,x - ((c-32) * C_FONT_SIZE),y,Graphics.TOP|Graphics.LEFT);g.setClip(0,0,screenWidth,screenHeight);}
	public void					drawFontString(Graphics g,Image font,String s,int x,int y){for(int i=0;i<s.length();i++){drawFontChar(g,font,s.charAt(i),x + (i * C_FONT_SIZE),y);}}
	/**
	 * Taking the remainder before abs keeps the result between 0 and max-1, so random(4) yields 0
	 * to 3, which matches the direction constants.
	 */
	public int					random(int max){return Math.abs(r.nextInt() % max);}
	/**
	 * Copies one region of src by shifting the whole image and clipping to the destination
	 * rectangle, then restores the full-screen clip.
	 */
	public void                 drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor){g.setClip(x_dest,y_dest,width,height);g.drawImage(src, x_dest - x_src, y_dest - y_src, anchor);g.setClip(0, 0, screenWidth, screenHeight);}
	/**
	 * Edges are inclusive, so boxes that only touch count as colliding: x1=0,w1=16 against x2=16
	 * gives 16>=16, which is true.
	 */
	public boolean              collision(int x1,int y1,int w1,int h1,int x2,int y2,int w2,int h2){if((((x1+w1)>=x2) && ((y1+h1)>=y2) && (x1<=(x2+w2)) && (y1<=(y2+h2)))){return true;}else{return false;}}
	/**
	 * Pads on the left up to the given width and leaves longer numbers as they are: (7,3) gives
	 * "007", and (12345,3) gives "12345".
	 */
	public String               leadingZeroes(int number, int zeroes){String temp = Integer.toString(number);while(temp.length()<zeroes)temp = "0" + temp;return temp;}
	/**
	 * Takes the text word by word up to the first space or newline, whichever is earlier, and
	 * keeps the delimiter in the word. A word wider than w is cut back one character at a time
	 * until it fits. When the next word does not fit, the line is drawn and lineIndex advances. A
	 * newline forces a flush. Only lines from offset to offset+h/fontHeight are drawn, shifted up
	 * by offset. The return value counts the flushed lines before the last one, and callers
	 * subtract the visible line count from it to get the scroll limit.
	 */
	public int                  drawWrappedText(Graphics graphics,String phrase,int offset,int x,int y,int w,int h){String word,line;int spaceIndex,returnIndex,displayableLines=(h/fontHeight),lineIndex=0;line="";boolean done=false;while(!done){word="";returnIndex = phrase.indexOf("\n");spaceIndex = phrase.indexOf(" ");if((returnIndex > -1) && ((spaceIndex==-1) || (returnIndex < spaceIndex)))spaceIndex = returnIndex;if(spaceIndex > -1){word = phrase.substring(0,spaceIndex+1);while(graphics.getFont().stringWidth(word) > w){spaceIndex--;word = phrase.substring(0,spaceIndex+1);}phrase = phrase.substring(spaceIndex+1);}else{word = phrase;done = true;}if(graphics.getFont().stringWidth(line + word) <= w){line+=word;}else{if((lineIndex >= offset) && (lineIndex <= (displayableLines+offset)))graphics.drawString(line, x, (lineIndex-offset)*fontHeight+y,Graphics.LEFT|Graphics.TOP);lineIndex++;line = word;}if((spaceIndex > -1) && (spaceIndex == returnIndex)){if((lineIndex >= offset) && (lineIndex <= (displayableLines+offset)))graphics.drawString(line, x, (lineIndex-offset)*fontHeight+y,Graphics.LEFT|Graphics.TOP);line = "";lineIndex++;continue;}if(done){if((lineIndex >= offset) && (lineIndex <= (displayableLines+offset)))graphics.drawString(line, x, (lineIndex-offset)*fontHeight+y,Graphics.LEFT|Graphics.TOP);}}return lineIndex;}
	/**
	 * Replaces any playing track with a resource MIDI that loops without end (loop count -1), then
	 * applies settingsVolume. Load errors are printed and setVolume then finds player null.
	 */
	public void                 playMusic(String filename){stopMusic();try{player = Manager.createPlayer(this.getClass().getResourceAsStream(filename),"audio/midi");player.prefetch();player.setLoopCount(-1);player.start();}catch(java.io.IOException ioe){ioe.printStackTrace();}catch(MediaException me){me.printStackTrace();}setVolume(settingsVolume);}
	/**
	 * Closes and clears the player only when it is in the STARTED state.
	 */
	public void                 stopMusic(){try{if((player != null) && (player.getState()) == Player.STARTED){player.stop();player.close();player = null;}}catch(MediaException me){me.printStackTrace();}}
	/**
	 * The NullPointerException catch covers the case where no player exists yet.
	 */
	public void                 setVolume(int value){try{((VolumeControl)player.getControl("VolumeControl")).setLevel(value);}catch(NullPointerException npe){npe.printStackTrace();}}
	public int					getVolume(){try{return ((VolumeControl)player.getControl("VolumeControl")).getLevel();}catch(NullPointerException npe){npe.printStackTrace();return 0;}}
	public void                 clearScreen(Graphics graphics,int color){graphics.setColor(color);graphics.fillRect(0,0,screenWidth,screenHeight);}
	public void                 clearScreen(Graphics graphics,int r,int g,int b){graphics.setColor(r,g,b);graphics.fillRect(0,0,screenWidth,screenHeight);}
	///// End of library section /////
	public boolean connected=false;
	public Paccyman parent;
	public Thread thread=null;
	public Random r=new Random(System.currentTimeMillis());
	/**
	 * Device key codes indexed by C_LSK..C_FIRE, filled by autoDetectKeys. Handlers compare the
	 * latched key against these entries as well as fixed keypad constants.
	 */
	public int[] keys;
	public boolean activated;
	/**
	 * key holds the last pressed key code and is cleared by handlers after use. cur is a shared
	 * cursor used both as the menu selection and as the text scroll offset, and handlers reset it
	 * when leaving a screen.
	 */
	public int code,playTimes,key,gameState,cur;
	/**
	 * loopCounter counts in-game frames and its parity drives flashing. splashTimer is one shared
	 * deadline used by the splash screen, the ad screen and the download watchdog.
	 */
	public long loopCounter,splashTimer;
	public boolean settingsVibrate;
	public int settingsSound;
	public int settingsVolume;
	public int screenWidth;
	public int screenHeight;
	public int screenWidthHalf;
	public int screenHeightHalf;
	/**
	 * chain counts enemies eaten during one power-up and resets to 0 on every frame without power.
	 */
	public int fontHeight,score,hiscore[],level,chain;
	public Image imageLibrary[];
	private final byte C_DIR_RIGHT=0,C_DIR_DOWN=1,C_DIR_LEFT=2,C_DIR_UP=3;
	private final byte C_STATUS_NONE=0,C_STATUS_ACTIVE=1,C_STATUS_SCARED=2;
	/**
	 * Player and enemy positions are world pixels, and a tile is 16 px. camX/camY are the world
	 * pixels drawn at the screen's top-left. The e* arrays hold one entry for each of the four
	 * enemies.
	 */
	private int camX,camY,life,pdirection,pframe,px,py,speed,espeed,estatus[],edirection[],eframe[],ex[],ey[],popupX[],popupY[];
	/**
	 * powerTime is the absolute time in ms when the power-up ends. millis is the frame start time,
	 * set by run and used as "now" by game logic and popups.
	 */
	private long powerTime,millis,popupTimer[];
	private String popupText[];
	/**
	 * Row-major tile map, 28 columns wide. '0' is a dot and '1' a pill, ' ' is open floor, '+' is
	 * a gate enemies can pass, and the remaining letters pick wall pieces in drawMap.
	 */
	public final String map="/zzzzzzzzzzzzy/zzzzzzzzzzzzys100000000000ss000000000001ss0/zzy0/zzzy0ss0/zzzy0/zzy0ss0s  s0s   s0ss0s   s0s  s0ss0s  s0s   s0ss0s   s0s  s0ss0rzzt0rzzzt0rt0rzzzt0rzzt0ss00000000000000000000000000ss0/zzy0/y /zzzzzzy /y0/zzy ss0rzzt0ss rzzy/zzt ss0rzzt ss000000ss    ss    ss0     srzzzzy0srzzy ss /zzts0/zzzzt     s0s/zzt rt rzzys0s          s0ss          ss0s          s0ss /zz++zzy ss0s     zzzzzt0rt s      s rt0rzzzzz      0   s      s   0      zzzzzy0/y s      s /y0/zzzzz     s0ss rzzzzzzt ss0s          s0ss          ss0s          s0ss /zzzzzzy ss0s     /zzzzt0rt rzzy/zzt rt0rzzzzys000000000000ss000000000000ss0/zzy0/zzzy0ss0/zzzy0/zzy0ss0rzys0rzzzt0rt0rzzzt0s/zt0ss100ss0000        0000ss001srzy0ss0/y0/zzzzzzy0/y0ss0/zt/zt0rt0ss0rzzy/zzt0ss0rt0rzys000000ss0000ss0000ss000000ss0/zzzztrzzy0ss0/zztrzzzzy0ss0rzzzzzzzzt0rt0rzzzzzzzzt0ss00000000000000000000000000srzzzzzzzzzzzzzzzzzzzzzzzzzzt";// ASCII MAP
	/**
	 * Working copy of map as char codes that is emptied as dots are eaten. dots counts the dots
	 * and pills left on it.
	 */
	private int maze[],dots;
	public final static long C_GAME_DELAY=30;
	public final static long C_SPLASHTIMER=2000;
	/**
	 * Ad display time in ms after a successful download: 5000.
	 */
	public final static long C_ADTIMER=3000+2000;
	public final static long C_POW_DURATION=1000 * 8;
	/**
	 * During the last 1500 ms of a power-up, sprites flash by being drawn only on even frames.
	 */
	public final static long C_POW_WORNOUT=1500;
	public final static byte C_MAX_IMAGES=30;
	public final static byte C_IMAGE_SPLASH=0;
	public final static byte C_IMAGE_FONT=1;
	public final static byte C_IMAGE_HERO=2;
	public final static byte C_IMAGE_MONSTER=3;
	public final static byte C_IMAGE_DOT=4;
	public final static byte C_IMAGE_PILL=5;
	public final static byte C_IMAGE_WALL=6;
	public final static byte C_IMAGE_THUMBDOCTOR=7;
	public final static byte C_IMAGE_SPINNER=8;
	/**
	 * The spinner uses 18 frames at indexes 8 through 25, so these two slots sit after the last
	 * spinner frame.
	 */
	public final static byte C_IMAGE_CONNECTION_BEFORE=28;
	public final static byte C_IMAGE_CONNECTION_AFTER=29;
	public final static byte C_STATE_SPLASHSCREEN=0;
	public final static byte C_STATE_LOADING=1;
	public final static byte C_STATE_MAINMENU=2;
	public final static byte C_STATE_INGAME=3;
	public final static byte C_STATE_GAMEOVER=4;
	public final static byte C_STATE_OPTIONS=5;
	public final static byte C_STATE_PAUSED=6;
	public final static byte C_STATE_ABOUT=7;
	public final static byte C_STATE_HELP=8;
	public final static byte C_STATE_INGAMEOPTIONS=9;
	public final static byte C_STATE_BESTSCORES=10;
	public final static byte C_STATE_SAVE=11;
	public final static byte C_STATE_LOAD=12;
	public final static byte C_STATE_ADSCREEN=13;
	public final static byte C_STATE_UPLOAD=14;
	public final static byte C_STATE_SHOWCONNECTIONMESSAGE=15;
	public final static byte C_STATE_SHOWCONNECTIONMESSAGEEXIT=16;
	public final static byte C_STATE_CONNECTION_TRY=17;
	public final static byte C_STATE_CLOSE_GAME=18;
	public final static byte C_LSK=0;
	public final static byte C_RSK=1;
	public final static byte C_UP=2;
	public final static byte C_DOWN=3;
	public final static byte C_LEFT=4;
	public final static byte C_RIGHT=5;
	public final static byte C_FIRE=6;
	public int adIndex;
	/**
	 * byDownloadAd is a request from the input handlers to the game thread: 1 shows the ad and
	 * then the upload prompt, 2 shows the ad and then starts a game. nextState is the screen to
	 * switch to after the ad.
	 */
	public byte nextState,byDownloadAd;
	/**
	 * True while showAdScreen is downloading. It tells the spinner thread to animate and to watch
	 * the timeout.
	 */
	public boolean bDownloading=false;
	/**
	 * While a download runs, the spinner thread repaints every 30 ms so the spinner animates even
	 * though the game thread is blocked. If splashTimer passes first, it switches to nextState and
	 * closes the shared connection and stream fields, which ends the blocked read. closeGame ends
	 * the midlet through its parent.
	 */
	public Thread spinnerThread=new Thread(new Runnable(){public void run(){while(true){if(bDownloading){if (splashTimer<System.currentTimeMillis()){bDownloading=false;changeState(nextState);try{if(c != null)c.close();if(is != null)is.close();if(os != null)os.close();if(dis != null)dis.close();c=null;is=null;os=null;dis=null;}catch(java.io.IOException ioe){ioe.printStackTrace();}}repaint();}try{Thread.sleep(30);}catch(InterruptedException ie){ie.printStackTrace();}}}});public int spinnerFrame=0;public void closeGame(){parent.notifyDestroyed();}
	/**
	 * Field initializers, including spinnerThread, run before this body. The order below matters:
	 * arrays and images must exist before resetVariables and load use them, and keys must be set
	 * before the threads start calling update.
	 */
	public GameScreen(Paccyman midlet) {
		parent = midlet;
		setFullScreenMode(true);// Enable full screen
		screenWidth = getWidth();// Get screen width
		screenHeight = getHeight();// Get screen height
		screenWidthHalf = screenWidth >> 1;
		screenHeightHalf = screenHeight >> 1;
		thread = new Thread(this);// Initialize new thread
		fontHeight = -1;
		System.out.println("Initializing variables...");
		imageLibrary = new Image[C_MAX_IMAGES];
		try {
			// Spinner frames 0..17 are loaded into consecutive slots starting at C_IMAGE_SPINNER.
			for (int i = 0;i < 18;i++)
				imageLibrary[C_IMAGE_SPINNER + i] = Image.createImage("/anim/MobileSpinner" + i + ".png");
			// Full-screen pictures are scaled to the screen width with their aspect ratio kept.
			imageLibrary[C_IMAGE_THUMBDOCTOR] = createThumbnail(Image.createImage("/thumbdoctor.png"),screenWidth);
			imageLibrary[C_IMAGE_FONT] = Image.createImage("/font5.png");
			imageLibrary[C_IMAGE_HERO] = Image.createImage("/hero.png");
			imageLibrary[C_IMAGE_MONSTER] = Image.createImage("/monster.png");
			imageLibrary[C_IMAGE_DOT] = Image.createImage("/dot.png");
			imageLibrary[C_IMAGE_PILL] = Image.createImage("/pill.png");
			imageLibrary[C_IMAGE_WALL]=Image.createImage("/wall.png");
			imageLibrary[C_IMAGE_CONNECTION_BEFORE] = createThumbnail(Image.createImage("/AllowAccessImage.png"),screenWidth);
			imageLibrary[C_IMAGE_CONNECTION_AFTER] = createThumbnail(Image.createImage("/AllowAccessImageAFTER.png"),screenWidth);
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
		}
		// One int per map character, filled by initLevel.
		maze=new int[map.length()];
		popupTimer=new long[4];
		popupText=new String[4];
		popupX=new int[4];
		popupY=new int[4];
		estatus=new int[4];
		edirection=new int[4];
		eframe=new int[4];
		ex=new int[4];
		ey=new int[4];
		for(int i=0;i<4;i++){
			popupTimer[i]=0L;
			popupText[i]="";
			estatus[i]=C_STATUS_NONE;
			edirection[i]=C_DIR_RIGHT;
			eframe[i]=0;
			ex[i]=0;
			ey[i]=0;
		}
		changeState(C_STATE_SPLASHSCREEN);
		settingsSound = 0;
		settingsVibrate = false;
		// load writes into this array, so it must exist before load is called.
		hiscore = new int[5];
		resetVariables();
		load();
		// The key table must be ready before either thread starts, because handlers index keys on
		// every frame.
		autoDetectKeys();
		splashTimer=System.currentTimeMillis() + C_SPLASHTIMER;
		thread.start();
		spinnerThread.start();
	}

	public void paint(Graphics g) {
		// The font height is only available from a Graphics, so it is read on the first paint. All
		// menu and text layout depends on it.
		if (fontHeight==-1) {
			fontHeight = g.getFont().getHeight();
		}
		update(g);
	}

	public void update(Graphics graphics) {
		// Every frame starts from a black screen. Handlers draw only their own content.
		clearScreen(graphics,0);
		switch (gameState) {
			case C_STATE_SPLASHSCREEN:
				clearScreen(graphics,0xFFFFFF);
				graphics.drawImage(imageLibrary[C_IMAGE_THUMBDOCTOR],screenWidth - imageLibrary[C_IMAGE_THUMBDOCTOR].getWidth() >> 1,screenHeight - imageLibrary[C_IMAGE_THUMBDOCTOR].getHeight() >> 1,Graphics.TOP|Graphics.LEFT);
				// Once the splash deadline passes, the game moves on to the main menu.
				if(System.currentTimeMillis() > splashTimer){
					imageLibrary[C_IMAGE_SPLASH]=null;
					changeState(C_STATE_MAINMENU);
				}
				break;
			// A one-frame state that rebuilds the level and player before play begins.
			case C_STATE_LOADING:
				resetVariables();
				changeState(C_STATE_INGAME);
				break;
			case C_STATE_MAINMENU:
				// Without a successful connection check, the main menu is replaced by the
				// connection prompt.
				if(connected==false){
					changeState(C_STATE_SHOWCONNECTIONMESSAGE);
				}
				else{
					mainMenu(graphics);
				}
				break;
			case C_STATE_INGAME:
				play(graphics);
				break;
			case C_STATE_GAMEOVER:
				gameOver(graphics);
				break;
			case C_STATE_OPTIONS:
				optionsMenu(graphics);
				break;
			case C_STATE_PAUSED:
				paused(graphics);
				break;
			case C_STATE_ABOUT:
				about(graphics);
				break;
			case C_STATE_HELP:
				help(graphics);
				break;
			case C_STATE_INGAMEOPTIONS:
				ingameOptions(graphics);
				break;
			case C_STATE_BESTSCORES:
				bestScores(graphics);
				break;
			case C_STATE_ADSCREEN:
				clearScreen(graphics,0);
				if(imageLibrary[C_IMAGE_SPLASH]!=null){
					graphics.drawImage(imageLibrary[C_IMAGE_SPLASH],screenWidth - imageLibrary[C_IMAGE_SPLASH].getWidth() >> 1,screenHeight - imageLibrary[C_IMAGE_SPLASH].getHeight() >> 1,Graphics.TOP|Graphics.LEFT);
				}
				graphics.setColor(0x000000);
				graphics.fillRect(5,screenHeightHalf - 5,screenWidth - 10,40);
				System.out.println("Downloading: " + bDownloading);
				// While downloading, the next of the 18 spinner frames is drawn on each repaint,
				// wrapping from 17 back to 0.
				if(bDownloading){
					graphics.drawImage(imageLibrary[C_IMAGE_SPINNER + spinnerFrame],screenWidthHalf,screenHeightHalf - (imageLibrary[C_IMAGE_SPINNER + spinnerFrame].getHeight() >> 1),Graphics.HCENTER|Graphics.TOP);
					spinnerFrame++;
					if(spinnerFrame > 17)
						spinnerFrame=0;
				}
				else if(imageLibrary[C_IMAGE_SPLASH]!=null){
					graphics.setColor(0xFFFFFF);
					graphics.drawRect(5,screenHeightHalf - 5,screenWidth - 10,40);
					graphics.setColor(0xDA00);
					graphics.drawImage(imageLibrary[C_IMAGE_SPLASH],screenWidthHalf,screenHeightHalf - (imageLibrary[C_IMAGE_SPLASH].getHeight() >> 1),Graphics.HCENTER|Graphics.TOP);
				}
				// Ends the ad after C_ADTIMER, or after the 15-second limit if the download never
				// finished.
				if(System.currentTimeMillis() > splashTimer){
					imageLibrary[C_IMAGE_SPLASH]=null;
					changeState(nextState);
				}
				// Fire, 5 or # asks the platform to open the ad link. The key is cleared so one
				// press opens it once.
				if((key==Canvas.KEY_POUND) || (key == Canvas.KEY_NUM5) || (keys[C_FIRE]==key)){
					try{
						parent.platformRequest(C_URL_AD);
					}catch(ConnectionNotFoundException cnfe){
						cnfe.printStackTrace();
					}
					key=0;
				}
				break;

			case C_STATE_UPLOAD:
				askUploadScoreToServer(graphics);
				break;
			case C_STATE_SHOWCONNECTIONMESSAGE:
				requiresInternetConnection(graphics);
				break;
			case C_STATE_SHOWCONNECTIONMESSAGEEXIT:
				requiresInternetConnectionExit(graphics);
				break;
			case C_STATE_CONNECTION_TRY:
				internetConnectionTry();
				break;
			case C_STATE_CLOSE_GAME:
				closeGame();
				break;
		}
	}

	/**
	 * Shows the access prompt. # or the right soft key starts the connection check. The key is
	 * cleared on every frame either way.
	 */
	public void requiresInternetConnection(Graphics graphics){
		showImageWithOkButton(imageLibrary[C_IMAGE_CONNECTION_BEFORE],graphics);
		if((key==Canvas.KEY_POUND) || (key==keys[C_RSK])){
			key=0;
			changeState(C_STATE_CONNECTION_TRY);
		}
		key=0;
	}

	/**
	 * Shown after a failed check or upload. Confirming ends the game by way of C_STATE_CLOSE_GAME.
	 */
	public void requiresInternetConnectionExit(Graphics graphics){
		showImageWithOkButton(imageLibrary[C_IMAGE_CONNECTION_AFTER],graphics);
		if((key==Canvas.KEY_POUND) || (key==keys[C_RSK])){
			key=0;
			changeState(C_STATE_CLOSE_GAME);
		}
		key=0;
	}

	/**
	 * The ping runs on its own thread so painting does not block. Success sets connected and opens
	 * the main menu, and any exception leads to the exit message.
	 */
	public void internetConnectionTry(){
		new Thread(new Runnable(){
			public void run(){
				try{
					thread=new Thread(this);
					ThumbDoctor thumbDoctor = new ThumbDoctor();
					thumbDoctor.ping("http://www.server.example");
					connected=true;
					changeState(C_STATE_MAINMENU);
				}
				catch(Exception e){
					changeState(C_STATE_SHOWCONNECTIONMESSAGEEXIT);
				}
			}
		}).start();
	}

	/**
	 * Centres the image and labels the right soft key "OK #".
	 */
	public void showImageWithOkButton(Image img,Graphics graphics){
		graphics.setColor(0xffffff);
		graphics.drawImage(img,screenWidth - img.getWidth() >> 1,screenHeight - img.getHeight() >> 1,Graphics.TOP|Graphics.LEFT);
		drawSoftKeys(graphics,"","OK #");
	}

	/**
	 * Only one key is latched at a time, and a newer press replaces an older one.
	 */
	public void keyPressed(int key) {
		this.key = key;
	}

	/**
	 * A release clears the latch only if it matches the latched key, so releasing an older key
	 * does not drop a newer press.
	 */
	public void keyReleased(int key) {
		if (this.key == key) {
			this.key = 0;
		}
	}

	/**
	 * Game loop on the main thread. Ad requests are handled here, not in paint, because
	 * showAdScreen blocks on the network.
	 */
	public void run() {
		while (true) {
			millis=System.currentTimeMillis();
			// Each iteration lasts at least C_GAME_DELAY ms measured from its start. The busy-wait
			// yields instead of sleeping.
			long delay=millis+C_GAME_DELAY;
			if(byDownloadAd==1){
				showAdScreen(C_STATE_UPLOAD,0);
				byDownloadAd=0;
			}
			else if(byDownloadAd==2){
				showAdScreen(C_STATE_LOADING,0);
				byDownloadAd=0;
			}
			repaint();// Request redraw on screen
			while(System.currentTimeMillis()<delay){Thread.yield();}
		}
	}

	/**
	 * Runs one game tick while drawing it: the background and visible tiles are drawn, then the
	 * player is moved and drawn, then each enemy, then collisions and the HUD.
	 */
	public void drawMap(Graphics g){
		//draw background
		for (int i=0;i<3;i++)
			g.drawImage(imageLibrary[C_IMAGE_THUMBDOCTOR],(i*imageLibrary[C_IMAGE_THUMBDOCTOR].getWidth())-camX,(-(imageLibrary[C_IMAGE_THUMBDOCTOR].getHeight()))-camY,Graphics.TOP|Graphics.LEFT);
		//draw map
		for(int i=0;i<map.length();i++){
			// Tile i sits at column i%28 and row i/28, 16 px each. Tile 30 is at (32,16). A tile
			// is skipped when its centre lies more than 8 px outside the screen.
			if((((i % 28) * 16) + 6) - camX > -8)
			if((((i % 28) * 16) + 6) - camX < screenWidth + 8)
			if((((i / 28) * 16) + 6) - camY > -8)
			if((((i / 28) * 16) + 6) - camY < screenHeight + 8)
			switch (maze[i]){
				// Each wall character selects a 16x16 piece of the wall image by its source
				// offset.
				case '+':drawRegion(g,imageLibrary[C_IMAGE_WALL],16,16,16,16,((i % 28) * 16) - camX,((i / 28) * 16) - camY,Graphics.TOP|Graphics.LEFT);break;
				case '/':drawRegion(g,imageLibrary[C_IMAGE_WALL],0,0,16,16,((i % 28) * 16) - camX,((i / 28) * 16) - camY,Graphics.TOP|Graphics.LEFT);break;
				case 'y':drawRegion(g,imageLibrary[C_IMAGE_WALL],48,0,16,16,((i % 28) * 16) - camX,((i / 28) * 16) - camY,Graphics.TOP|Graphics.LEFT);break;
				case 'z':drawRegion(g,imageLibrary[C_IMAGE_WALL],32,0,16,16,((i % 28) * 16) - camX,((i / 28) * 16) - camY,Graphics.TOP|Graphics.LEFT);break;
				case 't':drawRegion(g,imageLibrary[C_IMAGE_WALL],48,32,16,16,((i % 28) * 16) - camX,((i / 28) * 16) - camY,Graphics.TOP|Graphics.LEFT);break;
				case 's':drawRegion(g,imageLibrary[C_IMAGE_WALL],32,32,16,16,((i % 28) * 16) - camX,((i / 28) * 16) - camY,Graphics.TOP|Graphics.LEFT);break;
				case 'r':drawRegion(g,imageLibrary[C_IMAGE_WALL],0,32,16,16,((i % 28) * 16) - camX,((i / 28) * 16) - camY,Graphics.TOP|Graphics.LEFT);break;
				// Dots are 4 px and pills 8 px, centred in their tile by offsets of 6 and 4.
				case '0':drawRegion(g,imageLibrary[C_IMAGE_DOT],0,0,4,4,(((i % 28) * 16)+6) - camX,(((i / 28) * 16)+6) - camY,Graphics.TOP|Graphics.LEFT);break;
				case '1':drawRegion(g,imageLibrary[C_IMAGE_PILL],0,0,8,8,(((i % 28) * 16)+4) - camX,(((i / 28) * 16)+4) - camY,Graphics.TOP|Graphics.LEFT);break;
			}
		}
		// The camera is centred on the player, so the hero is always drawn at the screen centre.
		updateCamera();
		//update player
		speed=2;
		espeed=3;
		//power
		if(powerTime>millis){
			speed=3;
			espeed=2;
			// Hero frames sit in row 0 normally and in row 16 when powered. The source x is
			// 16*frame + 32*direction, so facing left (2) at frame 1 reads x=80.
			if((powerTime-millis>C_POW_WORNOUT) || ((loopCounter%2)==0)){
				drawRegion(g,imageLibrary[C_IMAGE_HERO],(16 * pframe) + (pdirection*32),16,16,16,screenWidthHalf,screenHeightHalf,Graphics.TOP|Graphics.LEFT);
			}
		}
		else{
			chain=0;
			drawRegion(g,imageLibrary[C_IMAGE_HERO],(16 * pframe) + (pdirection*32),0,16,16,screenWidthHalf,screenHeightHalf,Graphics.TOP|Graphics.LEFT);
		}
		switch (pdirection){
			//right
			case C_DIR_RIGHT:
				// Moving right checks the tile under the leading edge at px+12. Eating a dot or
				// pill scores 8 and clears the tile, and a pill also starts an 8-second power-up.
				px+=speed;
				if((getTile((px + 12) / 16,py / 16) == '0') || (getTile((px + 12) / 16,py / 16) == '1')){
					score+=8;
					dots--;
					if(getTile((px + 12) / 16,py / 16) == '1'){
						powerTime=millis + C_POW_DURATION;
					}
					setTile((px + 12) / 16,py / 16,' ');
				}
				// If the next tile is not open floor, dot or pill, px snaps back to the start of
				// its current tile.
				if((getTile((px / 16) + 1,py / 16) != ' ') && ((getTile((px / 16) + 1,py / 16) != '0') && (getTile((px / 16) + 1,py / 16) != '1'))){
					px = (px / 16) * 16;
				}
				// Tunnel wrap: past x=424 the player reappears at x=16. Moving left below x=8
				// wraps the player to x=432.
				if(px > 416+8){
					px = 16;
				}
				break;
			//down
			case C_DIR_DOWN:
				// Moving down probes the tile below at py+16. A dot just eaten there is already a
				// space, so only walls stop the player, and py snaps to the tile above.
				py+=speed;
				if((getTile(px / 16,(py + 16) / 16) == '0') || (getTile(px / 16,(py + 16) / 16) == '1')){
					score+=8;
					dots--;
					if(getTile(px / 16,(py + 16) / 16) == '1'){
						powerTime=millis + C_POW_DURATION;
					}
					setTile(px / 16,(py + 16) / 16,' ');
				}
				if(getTile(px / 16,(py + 16) / 16) != ' '){
					py = (((py + 16) / 16)-1) * 16;
				}
				break;
			//left
			case C_DIR_LEFT:
				// Moving left and up probe the tile at the top-left corner. On a wall the position
				// snaps forward to the next tile boundary.
				px-=speed;
				if((getTile(px / 16,py / 16) == '0') || (getTile(px / 16,py / 16) == '1')){
					score+=8;
					dots--;
					if(getTile(px / 16,py / 16) == '1'){
						powerTime=millis + C_POW_DURATION;
					}
					setTile(px / 16,py / 16,' ');
				}
				if(getTile(px / 16,py / 16) != ' '){
					px = ((px / 16) + 1) * 16;
				}
				if(px < 0+8){
					px = 432;
				}
				break;
			//up
			case C_DIR_UP:
				py-=speed;
				if((getTile(px / 16,py / 16) == '0') || (getTile(px / 16,py / 16) == '1')){
					score+=8;
					dots--;
					if(getTile(px / 16,py / 16) == '1'){
						powerTime=millis + C_POW_DURATION;
					}
					setTile(px / 16,py / 16,' ');
				}
				if(getTile(px / 16,py / 16) != ' '){
					py = ((py / 16) + 1) * 16;
				}
				break;
		}
		// The walk animation alternates frames 0 and 1 on each tick.
		pframe++;
		if(pframe > 1) pframe = 0;
		//check if there are still dot to eat
		if(dots <= 0){
			// With every dot and pill eaten, initLevel refills the maze and increments the level,
			// and createPlayer resets all positions.
			initLevel();
			createPlayer();
		}
		//update enemies
		for(int i=0;i<4;i++){
			//draw enemies
			if(powerTime>millis){
				// Scared enemies use the shared row at y=64 and flash like the hero near the end
				// of a power-up. Otherwise enemy i uses row 16*i.
				if((powerTime-millis>C_POW_WORNOUT) || ((loopCounter % 2) == 0)){
					drawRegion(g,imageLibrary[C_IMAGE_MONSTER],16 * eframe[i],64,16,16,ex[i]-camX,ey[i]-camY,Graphics.TOP|Graphics.LEFT);
				}
			}
			else{
				drawRegion(g,imageLibrary[C_IMAGE_MONSTER],16 * eframe[i],16 * i,16,16,ex[i]-camX,ey[i]-camY,Graphics.TOP|Graphics.LEFT);
			}
			switch(edirection[i]){
				//right
				case C_DIR_RIGHT:
					ex[i]+=espeed;
					// Enemies may also enter '+' tiles, which the player's checks treat as solid.
					// On any other tile the enemy snaps back and picks a random direction,
					// possibly the same one.
					if((getTile((ex[i]+12)/16,ey[i]/16) != '0') && ((getTile((ex[i]+12)/16,ey[i]/16) != '1') && ((getTile((ex[i]+12)/16,ey[i]/16) != ' ')) && ((getTile((ex[i]+12)/16,ey[i]/16) != '+')))){
						ex[i]=(((ex[i]+12)/16)-1)*16;
						edirection[i]=random(4);
					}
					// Enemies wrap through the right tunnel to x=0 and through the left tunnel to
					// x=432.
					if(ex[i]>416+8){
						ex[i]=0;
					}
					break;
				//down
				case C_DIR_DOWN:
					ey[i]+=espeed;
					if((getTile(ex[i]/16,(ey[i]+16)/16) != '0') && ((getTile(ex[i]/16,(ey[i]+16)/16) != '1') && ((getTile(ex[i]/16,(ey[i]+16)/16) != ' ')) && ((getTile(ex[i]/16,(ey[i]+16)/16) != '+')))){
						ey[i]=(((ey[i]+16)/16)-1)*16;
						edirection[i]=random(4);
					}
					break;
				//left
				case C_DIR_LEFT:
					ex[i]-=espeed;
					if((getTile(ex[i]/16,ey[i]/16) != '0') && ((getTile(ex[i]/16,ey[i]/16) != '1') && ((getTile(ex[i]/16,ey[i]/16) != ' ')) && ((getTile(ex[i]/16,ey[i]/16) != '+')))){
						ex[i]=((ex[i]/16)+1)*16;
						edirection[i]=random(4);
					}
					if(ex[i]<0+8){
						ex[i]=432;
					}
					break;
				//up
				case C_DIR_UP:
					ey[i]-=espeed;
					if((getTile(ex[i]/16,ey[i]/16) != '0') && ((getTile(ex[i]/16,ey[i]/16) != '1') && ((getTile(ex[i]/16,ey[i]/16) != ' ')) && ((getTile(ex[i]/16,ey[i]/16) != '+')))){
						ey[i]=((ey[i]/16)+1)*16;
						edirection[i]=random(4);
					}
					break;
			}
			eframe[i]++;
			if (eframe[i]>1) {
				eframe[i]=0;
			}
			// random(100) is above 90 for 91..99, so about 9% of ticks turn an enemy at random and
			// snap it to the tile grid.
			if(random(100)>90){
				edirection[i]=random(4);
				ex[i]=(ex[i]/16)*16;
				ey[i]=(ey[i]/16)*16;
			}
			//check player collision
			if((life>0) && collision(px,py,16,16,ex[i],ey[i],16,16)){
				// While powered, each eaten enemy scores 100 times the chain count (100, then 200,
				// then 300) and returns to its start column on row 15.
				if(powerTime>millis){
					chain++;
					score+=100*chain;
					showPopup("" + (100*chain),C_POW_WORNOUT,ex[i],ey[i]);
					edirection[i]=random(4);
					eframe[i]=0;
					ex[i]=16 * (12+i);
					ey[i]=240;
				}else{
					// Without power, a hit costs a life. At zero lives the score is saved and the
					// game thread is asked to show the ad and then the upload prompt. The life>0
					// guard stops further hits from counting after that.
					life--;
					if(life<=0){
						//game over
						save();
						byDownloadAd=1;
					}
					else
						createPlayer();
				}
				// Vibration is applied to both kinds of hit when it is enabled.
				if(settingsVibrate==true){parent.vibe(100);}
			}
		}
		//show hud
		g.setColor(0x00FFFF);
		g.drawString("Life: " + this.leadingZeroes(life,2),2,2,Graphics.TOP|Graphics.LEFT);
		g.drawString("Lv: " + this.leadingZeroes(level,2),2,16,Graphics.TOP|Graphics.LEFT);
		g.drawString(this.leadingZeroes(score,5),screenWidth,2,Graphics.TOP|Graphics.RIGHT);
	}
	/**
	 * The player starts on tile (13,24) facing left. Enemies start on tiles 12 to 15 of row 15,
	 * each heading in a random direction.
	 */
	public void createPlayer(){
		//create player
		pdirection=C_DIR_LEFT;
		pframe=0;
		px=13*16;
		py=24*16;
		//create enemies
		for(int i=0;i<4;i++){
			estatus[i]=C_STATUS_NONE;
			edirection[i]=random(4);
			eframe[i]=0;
			ex[i]=16 * (12+i);
			ey[i]=15*16;
		}
	}
	/**
	 * Copies the map into maze and counts dots and pills in the same pass. Because level starts at
	 * 0 in resetVariables, the first game shows level 1.
	 */
	public void initLevel(){
		level++;
		dots=0;
		for (int i=0;i<maze.length;i++){
			maze[i]=map.charAt(i);
			if((maze[i] == '0') || (maze[i] == '1')){
				dots++;
			}
		}
	}
	/**
	 * Centres the camera on the player's top-left corner.
	 */
	public void updateCamera(){
		camX=px-screenWidthHalf;
		camY=py-screenHeightHalf;
	}
	/**
	 * Row-major lookup over 28 columns, so (3,2) reads index 59.
	 */
	public int getTile(int x,int y){
		return maze[(y*28)+x];
	}
	public void setTile(int x,int y,int tile){
		maze[(y*28)+x]=tile;
	}
	/**
	 * Takes the first of four slots whose timer is earlier than millis. If all four are busy, the
	 * popup is dropped. Positions are in world pixels.
	 */
	public void showPopup(String text,long duration,int x,int y){
		for(int i=0;i<4;i++){
			if(popupTimer[i]>=millis)continue;
			popupText[i]=text;
			popupTimer[i]=millis + duration;
			popupX[i]=x;
			popupY[i]=y;
			break;
		}
	}
	/**
	 * Draws each active popup as white text on a blue box as wide as the text, shifted by the
	 * camera.
	 */
	public void updatePopup(Graphics g){
		for(int i=0;i<4;i++){
			if(popupTimer[i]>millis){
				g.setColor(0,0,255);
				g.fillRect(popupX[i]-camX,popupY[i]-camY,g.getFont().stringWidth(popupText[i]),16);
				g.setColor(0xffffff);
				g.drawString(popupText[i],popupX[i]-camX,popupY[i]-camY,Graphics.TOP|Graphics.LEFT);
			}
		}
	}

	/**
	 * Both labels are bottom-anchored to the screen corners.
	 */
	public void drawSoftKeys(Graphics g, String lsk, String rsk) {
		g.drawString(lsk, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString(rsk, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Resets the session to 3 lives and score 0. It queues a 3-second "READY!!!" popup, then
	 * builds level 1 and places the sprites.
	 */
	public void resetVariables() {
		cur = 0;
		loopCounter = 0;
		score = 0;
		level = 0;
		chain = 0;
		life = 3;
		camX = 0;
		camY = 0;
		showPopup("READY!!!",1000*3,screenWidthHalf - 32,screenHeightHalf - 16);
		initLevel();
		createPlayer();
	}

	/**
	 * Nearest-neighbour scaling: for each target pixel, a 1x1 clip is set and the source is
	 * shifted so that pixel (x*sw/tw, y*sh/th) lands there. The height keeps the aspect ratio, so
	 * 240x120 scaled to width 176 gives 176x88. The mutable image is copied into an immutable one
	 * on return.
	 */
	public Image createThumbnail(Image image,int thumbWidth) {
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		int thumbHeight = thumbWidth * sourceHeight / sourceWidth;
		Image thumb = Image.createImage(thumbWidth, thumbHeight);
		Graphics g = thumb.getGraphics();
		for (int y = 0; y < thumbHeight; y++) {
			for (int x = 0; x < thumbWidth; x++) {
				g.setClip(x, y, 1, 1);
				int dx = x * sourceWidth / thumbWidth;
				int dy = y * sourceHeight / thumbHeight;
				g.drawImage(image, x - dx, y - dy, Graphics.LEFT | Graphics.TOP);
			}
		}
		return Image.createImage(thumb);
	}

	/**
	 * These connection fields are shared with the spinner thread so it can close them when the ad
	 * download times out.
	 */
	public HttpConnection c = null;
	public InputStream is = null;
	public OutputStream os = null;
	public DataInputStream dis = null;
	public int rc;

	/**
	 * Uses the shared fields c and dis so the watchdog thread can close them. Only a response with
	 * a positive Content-Length is read. Otherwise, or on an I/O or security error, this returns
	 * null. A non-HTTP URL makes the cast fail and surfaces as IllegalArgumentException. Both
	 * fields are closed before it returns.
	 */
	public Image downloadImageFromServer(String url){
		System.out.println("Sending: " + url);
		try {
			c = (HttpConnection) Connector.open(url);
			dis = c.openDataInputStream();
			// getLength returns -1 when the length is unknown, and the method then falls through
			// to return null.
			int len=(int) c.getLength();
			if(len>0){
				byte[] data = new byte[len];
				dis.readFully(data);
				return Image.createImage(data, 0, len);
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		catch(SecurityException se){
			se.printStackTrace();
		}
		catch (ClassCastException e) {
			throw new IllegalArgumentException("Not an HTTP URL");

		}
		finally{
			try{
				if (dis!=null)dis.close();
				if (c!=null)c.close();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * Runs on the game thread. The ad state is set before the download so the spinner shows while
	 * the call blocks, and the 15-second deadline lets the spinner thread abandon a stalled
	 * download.
	 */
	public void showAdScreen(byte nextState, int adIndex) {
		this.nextState = nextState;
		this.adIndex=adIndex;
		changeState(C_STATE_ADSCREEN);
		splashTimer = System.currentTimeMillis() + 15000;
		bDownloading=true;
		// On success the ad stays up for C_ADTIMER more ms. On failure the ad screen is skipped
		// and nextState follows at once.
		Image temp = downloadImageFromServer(C_URL_IMAGE);
		if(temp!=null){
			imageLibrary[C_IMAGE_SPLASH]=createThumbnail(temp,screenWidth);
			splashTimer = System.currentTimeMillis() + C_ADTIMER;
		}
		else{
			changeState(nextState);
		}
		bDownloading=false;
	}

	/**
	 * Only records the new state. Callers reset cur and key themselves where needed.
	 */
	public void changeState(byte state) {
		System.out.println("Chanign STATE to: " + state);
		gameState = state;
	}
	/**
	 * Draws a framed trough and restores the caller's colour afterwards.
	 */
	public void drawVScrollBar(Graphics g,int x,int y,int w,int h,int cur,int max){
		//draw vertical scrollbar
		int c = g.getColor();
		g.setColor(192,192,192);
		g.fillRect(x,y,w,h);
		g.setColor(0);
		g.fillRect(x + 1,y + 1,w - 2,h - 2);
		g.setColor(128,128,128);
		g.drawRect(x + 1,y + 1,w - 2,h - 2);
		g.setColor(0xFAFAFA);
		g.drawRect(x,y,w,h);
		g.setColor(192,192,192);
		// Thumb height is (h-4)/max and its offset is (h-4)*cur/max. Example: h=100, max=3, cur=1
		// gives a 32 px thumb at y+34.
		// A text that fits in the box gives max 0 or less, and no thumb.
		if(max!=0)
			g.fillRect(x+2,y+2+(((h - 4) * cur)/max),w-4,(h - 4) / max);
		g.setColor(c);
	}
	/**
	 * Scrollable message box that uses the same layout and keys as help and about. The star or
	 * left soft key calls the parent's unlock, and # returns to the main menu.
	 */
	public void sentry(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.drawString("[ SENTRY ]",
				screenWidthHalf,
				0,
				Graphics.HCENTER | Graphics.TOP);
		int len=0;
		final int x=(screenWidth*20)/100;
		final int y=(screenHeight*20)/100;
		final int w=(screenWidth*60)/100;
		final int h=(screenHeight*60)/100;
		graphics.drawRect(x,y,w,h);
		len=drawWrappedText(graphics,
				"You have reached the end of your evaluation period. Visit http://developer.example and click PayPal donate enter the game name and this code [" + code + "] with your $3 payment. I will then send you your unlock key.",
				cur,
				x+3,
				y,
				w-12,
				h-16);
		// The number of text lines that fit in the box. Scrolling down stops once the last line is
		// shown.
		final int displayableLines=(h-16)/fontHeight;
		drawVScrollBar(graphics,x+w-8,y,8,h,cur,(len-displayableLines)+1);
		drawSoftKeys(graphics,"* ENTER KEY","BACK #");
		if ((key == Canvas.KEY_NUM2) || ((keys[C_UP]==key) && (key!=0))){
			if(cur>0)
				cur--;
		}
		else if ((key == Canvas.KEY_NUM8) || ((keys[C_DOWN]==key) && (key!=0))){
			if(cur<(len-displayableLines))
				cur++;
		}
		// If the unlock call leaves activated set, the scroll position is reset.
		if((key==Canvas.KEY_STAR) || (keys[C_LSK]==key)){
			parent.unlock();
			if(activated){
				cur = 0;
			}
		}
		if((key==Canvas.KEY_POUND) || (keys[C_RSK]==key)){
			cur = 0;
			changeState(C_STATE_MAINMENU);
		}
		key = 0;
	}

	/**
	 * # or the right soft key returns to the main menu.
	 */
	public void gameOver(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.drawString("GAME OVER",
				screenWidthHalf,
				screenHeightHalf - 8,
				Graphics.HCENTER | Graphics.TOP);
		drawSoftKeys(graphics,"","QUIT #");
		if((key==Canvas.KEY_POUND) || (keys[C_RSK]==key)){
			changeState(C_STATE_MAINMENU);
		}
		key = 0;
	}
	/**
	 * Yes uploads the score on a worker thread and returns to the main menu at once. An upload
	 * failure later switches to the exit message. No returns to the menu without uploading.
	 */
	public void askUploadScoreToServer(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.drawString("UPLOAD SCORE?",
				screenWidthHalf,
				screenHeightHalf - 8,
				Graphics.HCENTER | Graphics.TOP);
		drawSoftKeys(graphics,"YES","NO");
		if((key==Canvas.KEY_STAR) || (keys[C_LSK]==key)){
			new Thread(new Runnable(){
				public void run(){
					try{
						thread=new Thread(this);
						ThumbDoctor thumbDoctor = new ThumbDoctor();
						thumbDoctor.uploadScore(C_URL_SERVER,score);
					}
					catch(Exception e){
						changeState(C_STATE_SHOWCONNECTIONMESSAGEEXIT);
					}
				}
			}).start();
			changeState(C_STATE_MAINMENU);
		}
		if((key==Canvas.KEY_POUND) || (keys[C_RSK]==key)){
			gameState=C_STATE_MAINMENU;
		}
		key = 0;
	}

	public void help(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.drawString("[ HELP ]",
				screenWidthHalf,
				0,
				Graphics.HCENTER | Graphics.TOP);
		int len=0;
		// The text box takes the middle 60% of the screen on each axis, with a 20% margin on every
		// side.
		final int x=(screenWidth*20)/100;
		final int y=(screenHeight*20)/100;
		final int w=(screenWidth*60)/100;
		final int h=(screenHeight*60)/100;
		graphics.drawRect(x,y,w,h);
		len=drawWrappedText(graphics,
				"2: Turn Up\n4: Turn Left\n6: Turn Right\n8: Turn Down\n",
				cur,
				x+3,
				y,
				w-12,
				h-16);
		final int displayableLines=(h-16)/fontHeight;
		drawVScrollBar(graphics,x+w-8,y,8,h,cur,(len-displayableLines)+1);
		drawSoftKeys(graphics,"","BACK #");
		if ((key == Canvas.KEY_NUM2) || ((keys[C_UP]==key) && (key!=0))){
			if(cur>0)
				cur--;
		}
		else if ((key == Canvas.KEY_NUM8) || ((keys[C_DOWN]==key) && (key!=0))){
			if(cur<(len-displayableLines))
				cur++;
		}
		if((key==Canvas.KEY_POUND) || (keys[C_RSK]==key)){
			cur = 0;
			changeState(C_STATE_MAINMENU);
		}
		key = 0;
	}

	/**
	 * Quit confirmation. Yes ends the game through the ad-then-upload path, and No returns to the
	 * in-game options.
	 */
	public void paused(Graphics graphics) {
		graphics.setColor(0xFFFFFF);
		graphics.drawString("REALLY QUIT?",
				screenWidthHalf,
				screenHeightHalf - 8,
				Graphics.HCENTER | Graphics.TOP);
		drawSoftKeys(graphics, "* YES", "NO #");
		if (key == Canvas.KEY_STAR ||(keys[C_LSK]==key)) {
			byDownloadAd=1;
		}
		if (key == Canvas.KEY_POUND ||(keys[C_RSK]==key)) {
			changeState(C_STATE_INGAMEOPTIONS);
		}
		key = 0;
	}

	public void about(Graphics graphics) {
		graphics.setColor(0xffffff);
		graphics.drawString("[ ABOUT ]",
				screenWidthHalf,
				0,
				Graphics.HCENTER | Graphics.TOP);
		int len=0;
		final int x=(screenWidth*20)/100;
		final int y=(screenHeight*20)/100;
		final int w=(screenWidth*60)/100;
		final int h=(screenHeight*60)/100;
		graphics.drawRect(x,y,w,h);
		len=drawWrappedText(graphics,
				"Program: Paccyman\nVersion: vx.x\nCoded by: Alex Example\nStarted: mm-dd-yyyy\nUpdated: mm-dd-yyyy\n 2008 Acme Mobile",
				cur,
				x+3,
				y,
				w-12,
				h-16);
		final int displayableLines=(h-16)/fontHeight;
		drawVScrollBar(graphics,x+w-8,y,8,h,cur,(len-displayableLines)+1);
		drawSoftKeys(graphics,"","BACK #");
		if ((key == Canvas.KEY_NUM2) || ((keys[C_UP]==key) && (key!=0))){
			if(cur>0)
				cur--;
		}
		else if ((key == Canvas.KEY_NUM8) || ((keys[C_DOWN]==key) && (key!=0))){
			if(cur<(len-displayableLines))
				cur++;
		}
		if((key==Canvas.KEY_POUND) || (keys[C_RSK]==key)){
			cur = 0;
			changeState(C_STATE_MAINMENU);
		}
		key = 0;
	}

	/**
	 * Six entries are centred vertically: entry i sits at screenHeightHalf + (i-3)*fontHeight.
	 * With fontHeight 16 and screen height 320, entry 0 is at y=112. A red bar highlights the
	 * entry under cur, and up and down wrap around.
	 */
	public void mainMenu(Graphics graphics) {
		String[] menu = new String[] { "START GAME", "BEST SCORES", "OPTIONS", "HELP", "ABOUT", "EXIT" };
		graphics.setColor(0xFF0000);
		graphics.fillRect(screenWidthHalf - 30, screenHeightHalf + (cur * fontHeight) - (menu.length >> 1) * fontHeight, graphics.getFont().stringWidth(menu[cur]), fontHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("Paccyman",screenWidthHalf,0,Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < menu.length; i++) {
			graphics.drawString(menu[i], screenWidthHalf - 30,screenHeightHalf + ( i * fontHeight) - (menu.length >> 1 ) * fontHeight, Graphics.LEFT | Graphics.TOP);
		}
		drawSoftKeys(graphics, "* OK", "");
		if ((key == Canvas.KEY_NUM2) || ((keys[C_UP]==key) && (key!=0))){
			cur--;
			if (cur < 0) cur = menu.length - 1;
		}
		else if ((key == Canvas.KEY_NUM8) || ((keys[C_DOWN]==key) && (key!=0))){
			cur++;
			if (cur >= menu.length) cur = 0;
		}
		if ((key == Canvas.KEY_NUM5) || (keys[C_FIRE]==key) || (keys[C_LSK]==key) || (key == Canvas.KEY_STAR)) {
			switch (cur) {
				case 0:
					cur=0;
					// Starting a game goes through the game thread, which shows an ad and then
					// enters C_STATE_LOADING.
					byDownloadAd=2;
					break;
				case 1:
					changeState(C_STATE_BESTSCORES);
					break;
				case 2:
					cur=0;
					changeState(C_STATE_OPTIONS);
					break;
				case 3:
					cur=0;
					changeState(C_STATE_HELP);
					break;
				case 4:
					cur=0;
					changeState(C_STATE_ABOUT);
					break;
				case 5:
					parent.notifyDestroyed();
					break;
			}
		}
		key = 0;
	}

	/**
	 * One-entry menu whose only action toggles vibration. The setting is not saved by this menu.
	 */
	public void optionsMenu(Graphics graphics) {
		String[] menu = new String[] { "VIBRATE: " };
		menu[0] += (settingsVibrate) ? ("ON") : ("OFF");
		graphics.setColor(0xFF0000);
		graphics.fillRect(screenWidthHalf - 30, screenHeightHalf + (cur * fontHeight) - (menu.length >> 1) * fontHeight, graphics.getFont().stringWidth(menu[cur]), fontHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("[ OPTIONS ]",screenWidthHalf,0,Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < menu.length; i++) {
			graphics.drawString(menu[i], screenWidthHalf - 30,screenHeightHalf + ( i * fontHeight) - (menu.length >> 1 ) * fontHeight, Graphics.LEFT | Graphics.TOP);
		}
		drawSoftKeys(graphics, "* TOGGLE", "BACK #");
		if ((key == Canvas.KEY_NUM2) || ((keys[C_UP]==key) && (key!=0))){
			cur--;
			if (cur < 0) cur = menu.length - 1;
		}
		else if ((key == Canvas.KEY_NUM8) || ((keys[C_DOWN]==key) && (key!=0))){
			cur++;
			if (cur >= menu.length) cur = 0;
		}
		if ((key == Canvas.KEY_POUND) || (keys[C_RSK]==key)) {
			cur = 0;
			changeState(C_STATE_MAINMENU);
		}
		if ((key == Canvas.KEY_NUM5) || (keys[C_FIRE]==key) || (keys[C_LSK]==key) || (key == Canvas.KEY_STAR)) {
			switch (cur) {
				case 0:
					settingsVibrate = !settingsVibrate;
					break;
			}
		}
		key = 0;
	}
	/**
	 * Back resumes play, and "QUIT GAME" goes to the quit confirmation.
	 */
	public void ingameOptions(Graphics graphics) {
		String[] menu = new String[] { "VIBRATE: ","QUIT GAME" };
		menu[0] += (settingsVibrate) ? ("ON") : ("OFF");
		graphics.setColor(0xFF0000);
		graphics.fillRect(screenWidthHalf - 30, screenHeightHalf + (cur * fontHeight) - (menu.length >> 1) * fontHeight, graphics.getFont().stringWidth(menu[cur]), fontHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("[ OPTIONS ]",screenWidthHalf,0,Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < menu.length; i++) {
			graphics.drawString(menu[i], screenWidthHalf - 30,screenHeightHalf + ( i * fontHeight) - (menu.length >> 1 ) * fontHeight, Graphics.LEFT | Graphics.TOP);
		}
		drawSoftKeys(graphics, "* TOGGLE", "BACK #");
		if ((key == Canvas.KEY_NUM2) || ((keys[C_UP]==key) && (key!=0))){
			cur--;
			if (cur < 0) cur = menu.length - 1;
		}
		else if ((key == Canvas.KEY_NUM8) || ((keys[C_DOWN]==key) && (key!=0))){
			cur++;
			if (cur >= menu.length) cur = 0;
		}
		if ((key == Canvas.KEY_POUND) || (keys[C_RSK]==key)) {
			cur = 0;
			changeState(C_STATE_INGAME);
		}
		if ((key == Canvas.KEY_NUM5) || (keys[C_FIRE]==key) || (keys[C_LSK]==key) || (key == Canvas.KEY_STAR)) {
			switch (cur) {
				case 0:
					settingsVibrate = !settingsVibrate;
					break;
				case 1:
					changeState(C_STATE_PAUSED);
					break;
			}
		}
		key=0;
	}
	/**
	 * Lists the five high scores padded to 8 digits, starting two lines down from the top.
	 */
	public void bestScores(Graphics graphics) {
		graphics.setColor(0xFFFFFF);
		graphics.drawString("[ BEST SCORES ]",
				screenWidthHalf,
				0,
				Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < hiscore.length; i++) {
			graphics.drawString(((i + 1) + ". "+ this.leadingZeroes(hiscore[i], 8)),
					screenWidthHalf - 64,
					(i * fontHeight) + (fontHeight<<1),
					Graphics.LEFT | Graphics.TOP);
		}
		drawSoftKeys(graphics, "", "BACK #");
		if ((key == Canvas.KEY_POUND) || (keys[C_RSK]==key)) {
			changeState(C_STATE_MAINMENU);
		}
		key = 0;
	}

	/**
	 * One frame of play. loopCounter advances first so flashing alternates on every frame.
	 */
	public void play(Graphics g) {
		loopCounter++;
		doPlayer(g);
		updatePopup(g);
	}

	/**
	 * Handles input before drawMap moves the sprites. A turn is taken only when the tile ahead in
	 * that direction is open floor, a dot or a pill. Turning snaps the other axis to the grid so
	 * the player lines up with the corridor.
	 */
	public void doPlayer(Graphics g) {
		if ((key == Canvas.KEY_STAR) || ((keys[C_LSK]==key) && (key!=0))) {
			changeState(C_STATE_INGAMEOPTIONS);
			key = 0;
		}
		if ((key == Canvas.KEY_NUM2) || ((keys[C_UP]==key) && (key!=0))) {
			// Up probes the tile at py-16 and down the one at py+24. Left probes px-16 and right
			// px+24.
			if ((getTile(px / 16, (py - 16) / 16) == ' ') || (getTile(px / 16, (py - 16) / 16) == '0') || (getTile(px / 16, (py - 16) / 16) == '1')) {
				pdirection = C_DIR_UP;
				px = (px / 16) * 16;
			}
		} 
		else if ((key == Canvas.KEY_NUM8) || ((keys[C_DOWN]==key) && (key!=0))) {
			if ((getTile(px / 16, (py + 24) / 16) == ' ') || (getTile(px / 16, (py + 24) / 16) == '0') || (getTile(px / 16, (py + 24) / 16) == '1')) {
				pdirection = C_DIR_DOWN;
				px = (px / 16) * 16;
			}
		}
		if ((key == Canvas.KEY_NUM4) || ((keys[C_LEFT]==key) && (key!=0))) {
			if ((getTile((px - 16) / 16, py / 16) == ' ') || (getTile((px - 16) / 16, py / 16) == '0') || (getTile((px - 16) / 16, py / 16) == '1')) {
				pdirection = C_DIR_LEFT;
				py = (py / 16) * 16;
			}
		} else if ((key == Canvas.KEY_NUM6) || ((keys[C_RIGHT]==key) && (key!=0))) {
			if ((getTile((px + 24) / 16, py / 16) == ' ') || (getTile((px + 24) / 16, py / 16) == '0') || (getTile((px + 24) / 16, py / 16) == '1')) {
				pdirection = C_DIR_RIGHT;
				py = (py / 16) * 16;
			}
		}
		if ((key == Canvas.KEY_NUM5) || ((keys[C_FIRE]==key) && (key!=0))) {

		}
		this.drawMap(g);
	}

	/**
	 * The record holds playTimes, activated, code and five high scores, in the order load reads
	 * them. The new score is inserted into the descending table before writing.
	 */
	public void save() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			RecordStore rs = RecordStore.openRecordStore("Score",true);
			dos.writeInt(playTimes);
			dos.writeBoolean(activated);
			dos.writeInt(code);
			int temp[] = new int[5];
			for (int i = 0; i < hiscore.length; i++) {
				temp[i] = hiscore[i];
			}
			// Inserts at the first entry the score strictly beats and shifts the rest down from
			// the saved copy. With {5000,4000,3000,2000,1000} and a score of 3500, the table
			// becomes {5000,4000,3500,3000,2000}. An equal score is not inserted.
			for (int i = 0; i < hiscore.length; i++) {
				if (score > hiscore[i]) {
					for (int j = i; j < hiscore.length - 1; j++) {
						hiscore[j + 1] = temp[j];
					}
					hiscore[i] = score;
					break;
				}
			}
			for (int i = 0; i < hiscore.length; i++) {
				dos.writeInt(hiscore[i]);
			}
			byte data[] = baos.toByteArray();
			// Only record 1 is used. It is overwritten once it exists and added on the first save.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public void load() {
		try {
			RecordStore rs = RecordStore.openRecordStore("Score",true);
			// With no saved record, every high score defaults to 1000.
			if (rs.getNumRecords() > 0) {
				byte data[] = new byte[64];
				data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				playTimes = dis.readInt();
				activated = dis.readBoolean();
				code = dis.readInt();
				for (int i = 0; i < hiscore.length; i++) {
					hiscore[i] = dis.readInt();
				}
				dis.close();
				bais.close();
			} else {
				for (int i = 0; i < hiscore.length; i++) {
					hiscore[i] = 1000;
				}
			}
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Persists the activated flag along with the current table and score.
	 */
	public void activate() {
		activated = true;
		save();
	}

	public String getKey() {
		String key = "";
		// Concatenates the decimal values of three signed bytes taken from code shifted by 16, 8
		// and 1. For code 0x010203 this gives 1, 2 and 1, so "121". A byte of 128 or more prints
		// with a minus sign.
		key += "" + (byte) (code >> 16) + (byte) (code >> 8)
				+ (byte) (code >> 1);
		return key;
	}

	/**
	 * Scans key codes -127..126 and matches the uppercased key names by substring. A later code
	 * overwrites an earlier match. getKeyName throws IllegalArgumentException for codes the device
	 * does not have, and the empty catch skips those codes.
	 */
	public void autoDetectKeys() {
		keys = new int[7];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = 0;
		}
		for (int i = -127; i < 127; i++) {
			try {
				String keyName = getKeyName(i).toUpperCase();
				if (keyName.indexOf("SOFT") > -1
						|| keyName.indexOf("SELECTION") > -1) {
					if (keyName.indexOf("1") > -1 || keyName.indexOf("LEFT") > -1) {
						keys[C_LSK] = i;
					}
					if (keyName.indexOf("2") > -1 || keyName.indexOf("RIGHT") > -1) {
						keys[C_RSK] = i;
					}
				}
				if (keyName.indexOf("UP") > -1) {
					keys[C_UP] = i;
				}
				if (keyName.indexOf("DOWN") > -1) {
					keys[C_DOWN] = i;
				}
				if (keyName.indexOf("LEFT") > -1) {
					keys[C_LEFT] = i;
				}
				if (keyName.indexOf("RIGHT") > -1) {
					keys[C_RIGHT] = i;
				}
				if (keyName.indexOf("SELECT") > -1 || keyName.indexOf("FIRE") > -1) {
					keys[C_FIRE] = i;
				}
			} catch (IllegalArgumentException iae) {
			}
		}
		// Any slot still 0 falls back to a default: * and # for the soft keys, and the codes -1 to
		// -5 for up, down, left, right and fire.
		if (keys[C_LSK] == 0) {
			keys[C_LSK] = Canvas.KEY_STAR;
		}
		if (keys[C_RSK] == 0) {
			keys[C_RSK] = Canvas.KEY_POUND;
		}
		if (keys[C_UP] == 0) {
			keys[C_UP] = -1;
		}
		if (keys[C_DOWN] == 0) {
			keys[C_DOWN] = -2;
		}
		if (keys[C_LEFT] == 0) {
			keys[C_LEFT] = -3;
		}
		if (keys[C_RIGHT] == 0) {
			keys[C_RIGHT] = -4;
		}
		if (keys[C_FIRE] == 0) {
			keys[C_FIRE] = -5;
		}
	}

}
