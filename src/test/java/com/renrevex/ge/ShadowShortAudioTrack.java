package com.renrevex.ge;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** Host's part: Robolectric's AudioTrack takes no short[] writes. This one counts them; hold keeps the writers waiting; an error below 0 is what each write returns. */
@Implements(AudioTrack.class)
public class ShadowShortAudioTrack extends ShadowAudioTrack {
	public static final AtomicInteger samples = new AtomicInteger();
	public static volatile CountDownLatch hold = new CountDownLatch(0);
	public static volatile int error;

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws InterruptedException {
		if (error < 0) {
			return error;
		}
		hold.await();
		samples.addAndGet(size);
		return size;
	}
}
