package com.nokia.mid.sound;

/**
 * Plain stand-in for the Nokia UI API's Sound, which no registry serves: it takes the clip and
 * plays nothing, as a phone with no sound device would.
 */
public class Sound
{
	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}
}
