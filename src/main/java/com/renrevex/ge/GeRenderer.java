/*
 * Runs the engine's native frame loop on the GLSurfaceView render thread and takes lifecycle
 * requests from other threads. pause, resume and dispose only set flags under sync. onDrawFrame
 * consumes those flags at the start of its next frame, in the order pause, resume, dispose, and
 * calls the native methods outside the lock. pause and dispose block their caller until the render
 * thread has taken the request, while resume returns at once.
 */
package com.renrevex.ge;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GeRenderer implements GLSurfaceView.Renderer
{

    private long startTime = System.currentTimeMillis();
    /**
     * Limits Ge.create to the first surface of this renderer; later surfaces, such as after the GL
     * context is recreated, only get resize calls.
     */
    private boolean creating = true;
    private long endTime;
    private long lastFrame = System.nanoTime();
    private boolean pausing;
    private boolean resuming;
    private boolean disposing;

    Object sync = new Object();

    public void dispose()
    {
        synchronized (this.sync)
        {
            this.disposing = true;
            // The loop waits again after an interruption or a spurious wakeup, so dispose returns
            // only once onDrawFrame has cleared the flag.
            while (this.disposing)
            {
                try
                {
                    this.sync.wait();
                }
                catch (InterruptedException ex)
                {
                    Log.e (Ge.TAG, "Renderer waiting for dispose synchronization failed!");
                }
            }
        }
    }

    @Override
    public void onDrawFrame (GL10 gl)
    {
        boolean shouldDispose = false;
        boolean shouldPause = false;
        boolean shouldResume = false;

        synchronized (this.sync)
        {
            if (this.pausing)
            {
                shouldPause = true;
                this.pausing = false;
                // The waiter is notified before Ge.pause is called, so pause() can return while
                // the native pause is still running; the dispose branch below works the same way.
                this.sync.notifyAll();
            }
            if (this.resuming)
            {
                shouldResume = true;
                this.resuming = false;
            }
            if (this.disposing)
            {
                shouldDispose = true;
                this.disposing = false;
                this.sync.notifyAll();
            }
        }

        if (shouldPause)
        {
            Ge.pause();
        }
        if (shouldResume)
        {
            Ge.resume();
            // the paused time is no frame's time
            this.lastFrame = System.nanoTime();
        }

        if (shouldDispose)
        {
            Ge.dispose();
        }
        else
        {
            // Sleeps so that each frame lasts at least maxFrameTime, measured from the previous
            // frame's wake-up. For example, with 16 ms and 10 ms spent, it sleeps 6 ms. A
            // disposing frame neither renders nor sleeps. render gets the seconds since the last
            // frame rendered.
            long now = System.nanoTime();
            // The nanosecond gap becomes seconds: for example, 20,000,000 ns gives 0.02.
            Ge.render ((now - this.lastFrame) / 1000000000.0f);
            this.lastFrame = now;
            this.endTime = System.currentTimeMillis();
            long frameTime = this.endTime - this.startTime;
            if (frameTime < Ge.maxFrameTime)
            {
                try
                {
                    Thread.sleep (Ge.maxFrameTime - frameTime);
                }
                catch (InterruptedException e)
                {
                    // interrupted sleep just shortens the frame
                }
            }
            this.startTime = System.currentTimeMillis();
        }
    }

     @Override
    public void onSurfaceChanged (GL10 gl, int width, int height)
    {
        Ge.resize (width, height);
    }

    @Override
    public void onSurfaceCreated (GL10 gl, EGLConfig config)
    {
        if (this.creating)
        {
            // don't need gl or config
            this.creating = false;
            Ge.create();
        }
    }

    public void pause()
    {
        synchronized (this.sync)
        {
            this.pausing = true;
            while (this.pausing)
            {
                try
                {
                    this.sync.wait();
                }
                catch (InterruptedException ex)
                {
                    Log.e (Ge.TAG, "Renderer waiting for pause synchronization failed!");
                }
            }
        }
    }

    public void resume()
    {
        synchronized (this.sync)
        {
            // Does not wait, since the render thread may be stopped when this is called; Ge.resume
            // runs on the next drawn frame.
            this.resuming = true;
        }
    }

}
