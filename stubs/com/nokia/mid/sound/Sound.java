package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's tone player (a device, served by no registry): it keeps the tune,
 * the gain and the loops it is given and plays nothing.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;

	private byte[] data;

	private int type;

	private int gain;

	private int loops;

	public Sound(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}

	public void play(int loops)
	{
		this.loops = loops;
	}
}
