package BelnoLia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class GameCore extends FullCanvas implements Runnable 
{
	// miscellaneous game core routines
	public static final int scaleX(int val) { return (val << 7)/176; } 
	/**
	 * Both map the 176x208 layout to the 128x128 screen: scaleX(176) = 128, scaleY(104) = 64.
	 */
	public static final int scaleY(int val) { return (val << 7)/208; }
	
	/**
	 * Layout per player is 8 chars (16 bytes) then 8 ints (32 bytes), three players, then one byte
	 * per setting, making 147 bytes with three settings. loadRecords must read in exactly
	 * this order.
	 */
	public static boolean saveRecords(boolean create)
	{ 
		char[] nameBuffer = new char[8];
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(byteStream);
		
		RecordStore record = null;
		
		try 
		{
			record = RecordStore.openRecordStore("rallye_dat", true);

			for (int i=0;i<3;i++)
			{
				// A null name is saved as eight spaces.
				if (playerNames[i] == null) playerNames[i] = "";	
				
				// set name, attempting to prevent buffer overflow by limiting it to 8 characters
				char[] name = playerNames[i].toCharArray();
				// Longer names are cut to 8 characters.
				int len = (name.length < 8) ? name.length : 8;

				// default name value for each saved data is blank
				for (int j=0;j<8;j++)
					nameBuffer[j] = ' ';
				
				System.arraycopy(name, 0, nameBuffer, 0, len);
				
				// now write string itself + score data
				data.writeChars(String.valueOf(nameBuffer));
				for (int j=0;j<8;j++)
					data.writeInt(records[i][j]);
				
			}
						
			// write sound/etc. settings
			for (int j=0;j<settings.length;j++)
				data.writeByte(settings[j]);
			
			// The first record added to a new store gets ID 1, which setRecord and getRecord rely
			// on.
			byte[] stream = byteStream.toByteArray();

			// create the record, or overwrite record 1
			if (create)
				record.addRecord(stream, 0, stream.length);
			else
				record.setRecord(1, stream, 0, stream.length);
			
			byteStream.close();
			data.close();
			
			record.closeRecordStore();
		} catch (Exception e)
		{
			// close the store that the failure left open
			try { record.closeRecordStore(); } catch (Exception notOpen) { }
			return false;
		}
		
		return true;
	}
	
	/**
	 * Any read or store failure returns false, and the arrays may be left partly filled.
	 */
	public static boolean loadRecords()
	{ 
		RecordStore record = null;
		
		try 
		{
			record = RecordStore.openRecordStore("rallye_dat", true);

			// create record if not exist and return
			if (record.getNumRecords() == 0)
			{
				// An empty store is filled from the current in-memory defaults, which stay as they
				// are; saveRecords opens its own handle.
				record.closeRecordStore();
				return saveRecords(true);
			}		
	
			ByteArrayInputStream byteStream = new ByteArrayInputStream(record.getRecord(1));
			DataInputStream data = new DataInputStream(byteStream);
			
			// read names and scores
			for (int i=0;i<3;i++)
			{
				playerNames[i] = "";
				
				for (int j=0;j<8;j++)
				{
					char c =  data.readChar();
					// Dropping every space removes the padding, but also any space inside a name.
					if (c != ' ') playerNames[i] += c;							
				}	
				
				for (int j=0;j<8;j++)
				{
					records[i][j] = data.readInt();		
				}	
			}
			
			// load settings
			for (int j=0;j<settings.length;j++)
				settings[j] = data.readByte();
			
			byteStream.close();
			data.close();
			
			record.closeRecordStore();		
		} catch (Exception e)
		{
			// close the store that the failure left open
			try { record.closeRecordStore(); } catch (Exception notOpen) { }
			return false;
		}
		
		return true;
	}
	
	// misc fields
	public static MainMidlet midlet = null;	// needed for resource loading, etc.
	public static boolean paused = true; 				// set while the application is hidden or paused
	public static boolean ready = false;
	public static Graphics graphics = null;	// graphics context

	public static Thread gameThread = null;

	// camera offset subtracted when drawing world positions
	public static int cameraX, cameraY;

	// pressed keys as bit flags
	public static int keyState;	
		
	// store all resource images here
	public static Image[] images;
	public static String[] imageNames;		
	
	// store all resource sounds here
	public static Sound[] sounds;
	
	// store player details + initial defaults
	public static int[] settings = {1,1,1};	
	public static String[] playerNames = new String[3];	
	public static int[][] records = new int[3][8];

	public static boolean blinkOn; 
	
	public static int frameCounter;
	public static long frameStartMs, frameTimeMs;
	public static volatile boolean running;
	
	public static byte[] wavBuffer = new byte[64];
	
	public static Runtime runtime = Runtime.getRuntime();
	
	public void setMidlet(MainMidlet midlet)
	{
		this.midlet = midlet;
	}
	
	public void init()
	{
		// Allocated before initGame so loadImage and loadSound, which index these arrays, can be
		// called from it.
		this.images = new Image[20];
		this.imageNames = new String[20];
		this.sounds = new Sound[10];
		
		initGame();	
		// Set only after initGame, so run() does not repaint before the subclass is set up.
		ready = true;
		paused = false;
	}
	
	public abstract void initGame();			// called in init(), implemented in subclass
	
	public void run() 
	{
		running = true;
		
		while (running)
		{ 
			frameStartMs = System.currentTimeMillis();

			if (ready)
			{
				// serviceRepaints blocks until paint has run, so the frame is drawn before the
				// wait begins.
				repaint(); 
				serviceRepaints();
			}
								
			frameCounter++;
			
			// On for 4 frames and off for 4, a 0.8 s cycle at 100 ms per frame. Masking the low
			// bits keeps this working after frameCounter wraps.
			blinkOn = (frameCounter & 7)<4;

			// wait out the rest of the 100 ms frame
			do { 
				// Busy-waits instead of sleeping; a frame that already took 100 ms or more starts
				// the next at once.
				frameTimeMs = (System.currentTimeMillis() - frameStartMs);
			} while (frameTimeMs < 100L);
		}
		
		quit();
	}
	
	public abstract void renderFrame();			// called in paint(), implemented in subclass
	
	public void paint(Graphics g) 
	{						
		// required statics
		this.graphics = g;
		// Statics are refreshed on every paint before renderFrame, so sprite drawing uses the
		// current context.
		SpriteObject.graphics = g;		// reusable sprite context
	
		renderFrame();
	}
	
	public static void quit()
	{
		System.gc();
		midlet.quit();
	}
	
	public abstract void onPause();	// called on hideNotify, implemented in subclass
	
	public void hideNotify() 
	{ 		
		paused = true;
		onPause();
	}

	public void showNotify()
	{
		paused = false;		
	}

	/**
	 * One key can set both a raw-code bit and a game-action bit. Codes 48 to 57 are the digit keys
	 * 0 to 9 (bits 0x200 to 0x40000); bits 1 to 0x100 are game actions.
	 */
	public void keyPressed(int keyCode) 
	{ 
		switch (keyCode)
		{
			case -5: keyState |= 0x800000; break;
			case -6: keyState |= 0x200000; break;
			case -7: keyState |= 0x400000; break;
			case 48: keyState |= 0x200; break;
			case 49: keyState |= 0x400; break;
			case 50: keyState |= 0x800; break;
			case 51: keyState |= 0x1000; break;
			case 52: keyState |= 0x2000; break;
			case 53: keyState |= 0x4000; break;
			case 54: keyState |= 0x8000; break;
			case 55: keyState |= 0x10000; break;
			case 56: keyState |= 0x20000; break;
			case 57: keyState |= 0x40000; break;
			case 35: keyState |= 0x100000; break;
			case 42: keyState |= 0x80000; break;
		}

		switch (getGameAction(keyCode))
		{
			case UP: keyState |= 4; break;
			case DOWN: keyState |= 8; break;
			case LEFT: keyState |= 1; break;
			case RIGHT: keyState |= 2; break;
			case FIRE: keyState |= 0x10; break;
			case GAME_A: keyState |= 0x20; break;
			case GAME_B: keyState |= 0x40; break;
			case GAME_C: keyState |= 0x80; break;
			case GAME_D: keyState |= 0x100; break;
		}
	}

	/**
	 * Must clear exactly the bits keyPressed sets, or a key stays held.
	 */
	public void keyReleased(int keyCode) 
	{
		switch (keyCode)
		{
			case -5: keyState &= ~0x800000; break;
			case -6: keyState &= ~0x200000; break;
			case -7: keyState &= ~0x400000; break;
			case 48: keyState &= ~0x200; break;
			case 49: keyState &= ~0x400; break;
			case 50: keyState &= ~0x800; break;
			case 51: keyState &= ~0x1000; break;
			case 52: keyState &= ~0x2000; break;
			case 53: keyState &= ~0x4000; break;
			case 54: keyState &= ~0x8000; break;
			case 55: keyState &= ~0x10000; break;
			case 56: keyState &= ~0x20000; break;
			case 57: keyState &= ~0x40000; break;
			case 35: keyState &= ~0x100000; break;
			case 42: keyState &= ~0x80000; break;
		}

		switch (getGameAction(keyCode))
		{
			case UP: keyState &= ~4; break;
			case DOWN: keyState &= ~8; break;
			case LEFT: keyState &= ~1; break;
			case RIGHT: keyState &= ~2; break;
			case FIRE: keyState &= ~0x10; break;
			case GAME_A: keyState &= ~0x20; break;
			case GAME_B: keyState &= ~0x40; break;
			case GAME_C: keyState &= ~0x80; break;
			case GAME_D: keyState &= ~0x100; break;
		}		
	}
	
	/**
	 * Reads at most 64 bytes (the size of wavBuffer) in one read, so longer files are cut. An
	 * empty stream gives -1, the allocation fails and the game quits; all 10 slots full ends the
	 * same way.
	 */
	public static int loadSound(String resource)
	{ 
		DataInputStream i = new DataInputStream(midlet.getClass().getResourceAsStream("/snd/"+resource+".wav"));
		int readLen;
		byte[] data = null;
		
		try 
		{
			readLen = i.read(wavBuffer);
			data = new byte[readLen];
			i.close();
		} catch (Exception e) { quit(); return -1; }
		
		System.arraycopy(wavBuffer, 0, data, 0, readLen);
		
		int slot = 0;
		while (slot < sounds.length && sounds[slot] != null) slot++;
			
		try 
		{
			sounds[slot] = new Sound(data, 1);				
		} catch (Exception e) { quit(); return -1; }
	
		return slot;

	}
	
	public static void playSound(int slot)
	{ 
		// settings[0] of 0 or less mutes every sound.
		if (settings[0] <= 0  || sounds[slot] == null) return;

		try 
		{
			// Stopping first restarts a sound that is already playing.
			sounds[slot].stop();
			sounds[slot].play(1);				
		} catch (Exception e) { }
	}
	
	public static void clearSounds()
	{ 		
		// The bound matches the 10 slots allocated in init().
		for (int i=0;i<10;i++)
			sounds[i] = null;	
	}

	/** Load image if not already, then return its internal index */
	public static int loadImage(String res) 
	{
		
		// A name already loaded returns its existing slot, so each image is held once.
		int slot = indexOfImage(res);

		if (slot != -1)
		{
			// resource already loaded
			return slot;
		}	

		// find next free slot
		slot = 0;
		while (slot < 20 && images[slot] != null) slot++;
			
		// no free image slots left
		if (slot == 20) 
		{
			// With no free slot the game quits and the caller receives -1.
			quit();
			return -1;
		}
		
		try 
		{
			// load the image and finally return its index
			collectGarbage();

			// Memory is freed just before decoding, to leave room for the image.
			images[slot] = Image.createImage("/img/" + res + ".png");
			imageNames[slot] = res;			
			return slot;			
		} 
		catch (Exception e) { quit(); return -1; }	
	}

	/** Releases the specified image slot */
	public static void releaseImage(int res) 
	{
		// Ignores the -1 returned by a failed load.
		if (res < 0) return;
		
		// release the image and it's associated name slot
		images[res] = null;
		imageNames[res] = null;
	}
	
	/** Releases all images from the specified slot onward, then collects garbage */
	public static void releaseImagesFrom(int res)
	{ 
		// res must be 0 or greater.
		for (int i=res;i<20;i++)
		{
			images[i] = null;
			imageNames[i] = null;
		}
		
		collectGarbage();
	}
	
	/** Returns the first slot containing the specified image, or -1 otherwise */
	public static int indexOfImage(String res)
	{ 
		for (int i=0;i<20;i++)
		{
			// Null slots are skipped, so released slots never match.
			if (images[i] == null) continue;
			if (imageNames[i].compareTo(res) == 0) return i;
		}
		
		return -1;
	}
	
	/** Gets the Image object from the specified slot */
	public static Image getImage(int res)
	{
		return images[res];				
	}
	
	/** Gets the Image object from its associated name */
	public static Image getImageByName(String res)
	{
		// The image must already be loaded; an unknown name gives index -1 and an array exception.
		return images[indexOfImage(res)];				
	}
	
	/** Triggers garbage collection */
	public static void collectGarbage()
	{ 
		try 
		{
			System.gc();
		} catch (Exception e) { }
	}
	
	/** Clears all pressed keys; used if key state logic interferes after state change or popup, etc. */
	public static final void clearKeys()
	{
		keyState = 0;		
	}
	
	public static final boolean anyKeyHeld()
	{
		return keyState != 0;
	}

	public static final boolean upHeld()
	{
		return ((keyState & 4) != 0);
	}
	
	public static final boolean downHeld()
	{
		return ((keyState & 8) != 0);
	}
	
	public static final boolean leftHeld()
	{
		return ((keyState & 1) != 0);
	}
	
	public static final boolean rightHeld()
	{
		return ((keyState & 2) != 0);
	}
	
	public static final boolean fireHeld()
	{
		return ((keyState & 0x10) != 0);
	}
	
	// left soft key or 7
	public static final boolean leftSoftHeld()
	{
		// 0x210000 combines the bits set for key code -6 and for 55.
		return ((keyState & 0x210000) != 0);
	}
	
	// right soft key or 9
	public static final boolean rightSoftHeld()
	{
		// 0x440000 combines the bits set for key code -7 and for 57.
		return ((keyState & 0x440000) != 0);
	}
	
	public static final boolean zeroHeld()
	{
		return ((keyState & 0x200) != 0);
	}	
}
