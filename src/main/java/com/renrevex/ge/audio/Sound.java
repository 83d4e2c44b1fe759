package com.renrevex.ge.audio;

/**
 * 
 * This class is used by the audio module to represent a sound
 * that can be played.
 * 
 */
public class Sound {
	private final short[] samples;
	private final SoundPool soundPool;

	/**
	 * Constructor for the sound class
	 * 
	 * @param samples Array of shorts used to define a sound wave
	 */
	public Sound(short[] samples) {
		this.samples = samples;
		// All sounds share one lazily created pool and compete for its voices.
		soundPool = SoundPool.getInstance();
	}

	/**
	 * Play the sound on pool use.
	 * 
	 * @param volume Playback volume
	 */
	public void play(float volume) {
		// If every voice is busy, the sound is skipped.
		soundPool.play(samples, volume);
	}
}
