package com.renrevex.ge.audio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * This class is the audio module's method of playing sound. Sound will be
 * played by using this sound pool.
 * 
 */
public class SoundPool {
	private static SoundPool instance;
	private final ExecutorService service;
	private final SoundPlayer[] available;

	/**
	 * Default constructor for the sound pool. Sets up the device to use
	 * a sample rate of 44100, and allows for up to 16 sound elements that can
	 * be played simultaneously.
	 * 
	 */
	public SoundPool() {
		// 44100 Hz, mono, 16 voices.
		this(44100, true, 16);
	}

	/**
	 * Constructor for the sound pool. Allows for advanced setup to initialize
	 * the sound pool.
	 * 
	 * @param sampleRate Rate for the sound of the device
	 * @param mono Whether the sound is played on a single channel instead of stereo
	 * @param voices Number of sound files that can be played simultaneously
	 */
	public SoundPool(int sampleRate, boolean mono, int voices) {
		// One thread per voice, so all voices can sit in their write loops at once without
		// queueing behind each other.
		service = Executors.newFixedThreadPool(voices);
		available = new SoundPlayer[voices];
		
		for (int index = 0; index < available.length; index++)
			available[index] = new SoundPlayer(sampleRate, mono);
	}

	/**
	 * Returns or creates a sound pool instance for usage on the audio platform.
	 * 
	 * @return sound pool
	 */
	public static SoundPool getInstance() {
		if (instance == null)
			instance = new SoundPool();
		
		return instance;
	}
	
	/**
	 * Free up the memory consumed by the audio objects and stop the sound from playing.
	*/
	public void dispose() {
		for (int index = 0; index < available.length; index++)
			available[index].dispose();
		
		service.shutdown();
	}
	
	/**
	 * Returns the index of the voice that took the sound, or -1 when all voices are busy. In that
	 * case the sound is dropped, not queued.
	 */
	protected long play(short[] samples, float volume) {
		for (int index = 0; index < available.length; index++) {
			SoundPlayer player = available[index];
			if (!player.isPlaying) {
				player.prepare(samples, volume);
				service.execute(player);
				return index;
			}
		}
		
		return -1;
	}
}
