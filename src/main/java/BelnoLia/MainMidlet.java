/*
 * Builds the game canvas only once, initializes it, shows it and then starts its frame thread; the
 * lifecycle callbacks set the canvas's shared paused flag, and quit ends the MIDlet.
 */
package BelnoLia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet 
{		
	public boolean initialized = false;
	public static RallyGame gameScreen; 
	
	public void startGame()
	{
		// startApp runs again on each resume after pauseApp, so this flag keeps the canvas and
		// thread from being built twice.
		if (initialized == false)
		{
			gameScreen = new RallyGame();
			gameScreen.setMidlet(this);

			gameScreen.gameThread = new Thread(gameScreen);
			gameScreen.init();

			// Shown only after init(), since the host paints a canvas as soon as it is shown.
			Display.getDisplay(this).setCurrent(gameScreen);
			
			initialized = true;
			
			try
			{
				// The thread is started last, after init and setCurrent, so the frame loop never
				// paints an uninitialized canvas.
				gameScreen.gameThread.start();
			} catch (Exception e) { }
		}

	}
	
	public void startApp() throws MIDletStateChangeException 
	{
		this.startGame();
		
		gameScreen.paused = false;
	}
	
	public void pauseApp() 
	{
		gameScreen.paused = true;
		notifyPaused();
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException 
	{
	}
	
	public void quit() 
	{
		try 
		{
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception e) { }
	}

}
