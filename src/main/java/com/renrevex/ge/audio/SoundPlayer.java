/*
 * Plays one buffer of 16-bit PCM samples through a streaming AudioTrack. prepare stores the
 * samples, sets the volume, marks the player busy and starts the track; run, on a pool thread,
 * then writes the whole buffer, clears isPlaying and stops. isPlaying is volatile because it is
 * set on the caller's thread and cleared on the worker.
 */
package com.renrevex.ge.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SoundPlayer implements Runnable {
	private final AudioTrack track;
	private short[] samples;
	public volatile boolean isPlaying;
	
	public SoundPlayer(int sampleRate, boolean mono) {
		int channelConfig = mono ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		track = new AudioTrack(
			AudioManager.STREAM_MUSIC,
			sampleRate,
			channelConfig,
			AudioFormat.ENCODING_PCM_16BIT,
			AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
			AudioTrack.MODE_STREAM
		);
	}
	
	public void dispose() {
		track.release();
	}
	
	public void prepare(short[] samples, float volume) {
		// A busy player ignores new samples, so callers check isPlaying first.
		if (!isPlaying) {
			this.samples = samples;
			track.setStereoVolume(volume, volume);
			isPlaying = true;
			track.play();
		}
	}
	
	@Override
	public void run() {
		if (isPlaying) {
			int offset = 0;
			int written;
			
			// write may accept fewer samples than requested, so keep writing until offset reaches
			// samples.length, or until write returns an error code, which is negative.
			while ((written = track.write(samples, offset, samples.length - offset)) >= 0 && (offset += written) != samples.length) {}
			
			isPlaying = false;
			track.stop();
		}
	}
}
