package BelnoLia;

import javax.microedition.lcdui.Graphics;

public class SpriteObject 
{	
	/**
	 * Positions are stored at twice the caller's units, with 2048 units per pixel, so setX(1024)
	 * is one pixel.
	 */
	private int posX, posY;			// fixed-point x,y position
	public int id;
	public int frameCol;
	public int frameRow;
	public int cols, rows;			// columns and rows for grid-based sprite sheets
	public int imageId;				// image reference from GameCore
	public String imageName;		// image name
	public int frameWidth;			// default sprite width
	public int frameHeight;			// default sprite height
	public int radius;
	public int boundWidth, boundHeight; 
	public int valueTable[];			// used to save sprite position
	
	// frame pixel rectangles, as 4 values per rectangle: x1,y1,x2,y2
	public short frameClips[][];
		
	public short lanePoints[][];		

	// scratch vars
	public static short[] scratchA = new short[4];
	public static short[] scratchB = new short[4];
	public static short[] scratchC = new short[4];
	public static Graphics graphics;	

	public SpriteObject()
	{}
	
	public SpriteObject(String resName, short[][] frames)
	{
		setImageFrames(resName, frames);		
	}
	
	public SpriteObject(String resName, int columns, int rows)
	{
		setImageGrid(resName, columns, rows);
	}
	
	/** Set resource and define subframes using provided pixel coordinates */
	public void setImageFrames(String resName, short[][] frames)
	{
		// A 1x1 grid makes measure() treat the whole image as the default frame; frameClips then
		// select sub-rectangles for drawFrame.
		this.frameClips = frames;
		setImageGrid(resName, 1, 1);
	}

	/** Set resource and define grid based subframes using columns and rows */
	public void setImageGrid(String resName, int columns, int rows)
	{
	 	this.imageName = resName;
	 	this.cols = columns;
	 	this.rows = rows;		 
	}
		
	/** Gets frame dimensions, desired bounding radius, etc. from image resource */
	public void measure()
	{ 		
		// Must run before any draw or overlap call, since those use the imageId, frameWidth and
		// boundWidth set here.
		this.imageId = GameCore.loadImage(imageName);
		this.frameWidth = GameCore.getImage(this.imageId).getWidth()/cols;
		this.frameHeight = GameCore.getImage(this.imageId).getHeight()/rows;
		// Mean of half-width and half-height: a 16x8 frame gives radius 6.
		this.radius = (frameWidth+frameHeight)/4;
		// frameWidth*1024 is half the frame in position units, so position plus bound is the
		// centre: posX 20480 with width 16 gives centre pixel 18.
		this.boundWidth = frameWidth * 1024;
		this.boundHeight = frameHeight * 1024;
	}
	
	/** Set/get coordinates, etc. */
	public void setX(int xx)
	{ 
		posX = xx*2; 		
	}
	
	public void setY(int yy)
	{ 
		posY = yy*2; 
	}
	
	public void setPos(int xx, int yy)
	{ 
		this.posX = xx*2; 
		this.posY = yy*2;				
	}
	
	public void loadFromTable(int i,int j)
	{
		this.posX = valueTable[i];
		this.posY = valueTable[j];		
	}
	
	public void saveToTable(int i, int j)
	{
		valueTable[i] = this.posX;
		valueTable[j] = this.posY;			
	}
	public void move(int xx, int yy)
	{ 
		this.posX += xx * 2; 
		this.posY += yy * 2;				
	}

	public void moveByTable(int i,int j)
	{ 
		this.posX += valueTable[i]; 
		this.posY += valueTable[j];				
	}

	/**
	 * ratio is out of 1024, so 512 halves the value; the product must fit in an int.
	 */
	public void scaleTable(int i,int j, int ratio)
	{ 
		valueTable[i] = valueTable[i] * ratio / 1024; 
		valueTable[j] = valueTable[j] * ratio / 1024;				
	}
	
	/**
	 * Takes world pixel coordinates; the clip rectangle's top-left lands at (xx, yy) and only that
	 * rectangle shows.
	 */
	public void drawFrame(int index, int xx, int yy)
	{
		final short[] element = this.frameClips[index];
		
		// relative map/screen position
		xx -= GameCore.cameraX; yy -= GameCore.cameraY;
		final int frameWidth = element[2]-element[0], frameHeight =element[3]-element[1]; 
		
		// Skips frames wholly outside the 128x128 screen.
		if (xx+frameWidth<=0 || xx>=128) return;
		if (yy+frameHeight<=0 || yy>=128) return;

		graphics.setClip(xx, yy, frameWidth, frameHeight);
		graphics.drawImage(GameCore.getImage(this.imageId), xx-element[0], yy-element[1], 0);
		// Restores the full-screen clip so later drawing is not cut to this frame.
		graphics.setClip(0, 0, 128, 128);										
	}
	
	public int getFrameWidth(int index)
	{
		return frameClips[index][2] - frameClips[index][0];
	}
	
	public int getFrameHeight(int index)
	{
		return frameClips[index][3] - frameClips[index][1];
	}

	/** Draws sprite frame at a position scaled from 176x208 to screen coordinates */
	public void drawAtCell(int x1, int y1)
	{ 
		// For example, x1 = 88 on the 176-wide layout maps to 64.
		draw(GameCore.scaleX(x1), GameCore.scaleY(y1));
	}

	/** Draws sprite frame at the given screen position */
	public void draw(int destX, int destY)
	{
		if (destX+this.frameWidth <=0 || destX >=128) return;
		if (destY+this.frameHeight<=0 || destY >=128) return;
		
		graphics.setClip(destX, destY, this.frameWidth, this.frameHeight);
		// Shifts the sheet so cell (frameCol, frameRow) lands at the destination.
		graphics.drawImage(GameCore.getImage(this.imageId), destX - this.frameCol*this.frameWidth, destY - this.frameRow*this.frameHeight, 0);
		graphics.setClip(0, 0, 128, 128);										
	}

	/** Draws sprite if currently on-screen; otherwise ignores, returns false */
	public boolean drawIfVisible()
	{
		// Converts the fixed-point position to pixels before subtracting the camera.
		int destX =  this.posX/2048 - GameCore.cameraX , destY =  this.posY/2048 - GameCore.cameraY;		
		if (destX + this.frameWidth <=0 || destX >=128) return false;
		if (destY + this.frameHeight<=0 || destY >=128) return false;
		
		graphics.setClip(destX, destY, this.frameWidth, this.frameHeight);
		graphics.drawImage(GameCore.getImage(this.imageId), destX - this.frameCol*this.frameWidth, destY - this.frameRow*this.frameHeight, 0);
		graphics.setClip(0, 0, 128, 128);										

		return true;
	}

	/** Simple best-fit collision check between two sprites (based on default widths), returns overlap value of 1 or greater, if collided */

	public int overlapScore(SpriteObject other)
	{
		// Compares centre distance with the summed radii in pixels: radii 5 and 5 with centres 6,6
		// apart give 100-72 = 28, a hit; 6,8 apart give 0, no hit.
		int posX = (this.posX + boundWidth - other.posX - other.boundWidth)/2048;
		int posY = (this.posY + boundHeight-other.posY - other.boundHeight)/2048;
		int maxDist = (this.radius + other.radius);		
		return (maxDist*maxDist) - (posX*posX + posY*posY);
	}
	
	public final int getCenterX()
	{
		return (this.posX + this.boundWidth)/ 2048;		
	}

	public final int getCenterY()
	{
		return (this.posY + this.boundHeight)/ 2048;		
	}
	
	/**
	 * Same test against a circle given in pixels; a positive result means overlap.
	 */
	public int circleOverlap(int otherX, int otherY, int otherRadius)
	{
		int posX = (this.posX + boundWidth)/ 2048 - otherX;
		int posY = (this.posY + boundHeight)/ 2048 - otherY;
		int maxDist = (this.radius + otherRadius);		
		return (maxDist*maxDist) - (posX*posX + posY*posY);		
	}
}
