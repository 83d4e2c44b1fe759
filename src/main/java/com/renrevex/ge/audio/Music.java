/*
 * Plays one audio file through an Android MediaPlayer, loaded from assets or from external
 * storage. Each instance adds itself to a shared static list when constructed, so pauseAll can
 * pause every live one, and dispose takes it off that list and releases the player. Call load
 * before play; isPrepared records whether the player must be prepared again, because stop leaves
 * it unprepared and play re-prepares before starting.
 */
package com.renrevex.ge.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.renrevex.ge.Ge;
import com.renrevex.ge.files.Files;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * This class is used to represent a music that can be loaded and played by
 * the audio module.
 *
 */
public class Music {
	/**
	 * Instances stay here until dispose removes them.
	 */
	private static ArrayList<Music> musics = new ArrayList<Music>();
	private boolean isPrepared;
	private MediaPlayer player;
	
	public Music() {
		isPrepared = true;
		player = new MediaPlayer();
		musics.add(this);
	}
	
	public static void pauseAll() {
		for (Music music : musics) {
			music.pause();
		}
	}
	
	/**
	 * The instance must not be used after this. Player is released and set to null even when stop
	 * throws.
	 */
	public void dispose() {
		musics.remove(this);
		
		if (player != null) {
			try {
				stop();
			} catch (Throwable ex) {
				Log.e("Ge", "Error disposing Music instance");
			} finally {
				player.release();
				player = null;
			}
		}
	}
	
	/**
	 * Asset files are opened through a descriptor with its start offset and length, because an
	 * asset can sit inside a larger file. The descriptor is closed as soon as the data source is
	 * set. Returns true or throws.
	 */
	public boolean load(int location, String path) {
		switch (location) {
			case Files.LOCATION_INTERNAL:
				try {
					AssetFileDescriptor descriptor = Ge.context.getAssets().openFd(path);
					try {
						player.setDataSource(
							descriptor.getFileDescriptor(),
							descriptor.getStartOffset(),
							descriptor.getLength()
						);
					} finally {
						descriptor.close();
					}
					player.prepare();
				} catch (Throwable ex) {
					throw new IllegalStateException(
						"Error loading audio file: " + path + "\n" +
						"Note: Internal audio files must be placed in the assets directory.", ex
					);
				}
				
				break;
			case Files.LOCATION_EXTERNAL:
				try {
					player.setDataSource(Ge.files.getExternalFilePath(path));
					player.prepare();
				} catch (Exception ex) {
					throw new IllegalStateException("Error loading audio file: " + path, ex);
				}
				
				break;
			default: throw new IllegalStateException("Invalid file location: " + location);
		}
		
		return true;
	}
	
	public void pause() {
		if (player.isPlaying())
			player.pause();
	}
	
	public void play(boolean looping) {
		player.setLooping(looping);
		
		if (!player.isPlaying()) {
			try {
				// After stop, the player must be prepared again before start can be called.
				if (!isPrepared) {
					player.prepare();
					isPrepared = true;
				}
				
				player.start();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void setVolume(float volume) {
		player.setVolume(volume, volume);
	}
	
	public void stop() {
		// Rewinds only while prepared, so the next play starts from the beginning.
		if (isPrepared)
			player.seekTo(0);
		
		player.stop();
		isPrepared = false;
	}
}
