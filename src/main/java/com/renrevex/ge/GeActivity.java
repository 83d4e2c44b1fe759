/*
 * Hosts the engine in a fullscreen activity that keeps the screen on. onCreate initializes Ge and
 * builds a GeRenderer, so createGeView, which passes that renderer to the view, works only after
 * onCreate. Lifecycle calls are forwarded to the renderer. A screen broadcast receiver tracks
 * whether the user is present, so that after a screen lock, resuming waits until the device is
 * unlocked.
 */
package com.renrevex.ge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.renrevex.ge.audio.Music;

public class GeActivity extends Activity
{
    private GeRenderer renderer;
    private boolean userPresent;
    protected GeView view;
    private BroadcastReceiver unlockReceiver;

    public GeView createGeView (boolean setContentView)
    {
        this.view = new GeView (this.getApplication(), this.renderer);
        if (setContentView)
        {
            this.setContentView (this.view);
        }
        return this.view;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        this.getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android throws if this is requested after a content view has been set.
        this.requestWindowFeature (Window.FEATURE_NO_TITLE);

        // fullscreen hides the status bar
        this.getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        Ge.init (this);
        this.renderer = new GeRenderer();

        IntentFilter screen_intents = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen_intents.addAction (Intent.ACTION_SCREEN_OFF);
        screen_intents.addAction (Intent.ACTION_USER_PRESENT);
        this.unlockReceiver = new ReceiverScreen();
        this.registerReceiver (this.unlockReceiver, screen_intents);
        // Starts true, so the first onResume after creation resumes the renderer.
        this.userPresent = true;
    }

    @Override
    protected void onDestroy()
    {
        if (this.unlockReceiver != null)
        {
            this.unregisterReceiver (this.unlockReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Music.pauseAll();
        // Blocks until the GL thread's next onDrawFrame takes the pause request, so it has to come
        // before view.onPause stops that thread.
        this.renderer.pause();
        if (this.isFinishing())
        {
            // Only when the activity is going away for good. This also blocks until the GL thread
            // has taken the dispose request.
            this.renderer.dispose();
        }
        super.onPause();
        if (this.view != null)
        {
            this.view.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        // After screen-off, the resume is left to the receiver's ACTION_USER_PRESENT branch, so
        // the renderer stays paused while the lock screen shows.
        if (this.userPresent)
        {
            this.renderer.resume();
        }
        super.onResume();
        if (this.view != null)
        {
            this.view.onResume();
        }
    }

    public class ReceiverScreen extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            // Screen-on is registered but changes nothing here; only unlocking restores
            // userPresent and queues a resume.
            if (intent.getAction().equals (Intent.ACTION_SCREEN_OFF))
            {
                GeActivity.this.userPresent = false;
            }
            if (intent.getAction().equals (Intent.ACTION_USER_PRESENT))
            {
                GeActivity.this.userPresent = true;
                GeActivity.this.renderer.resume();
            }
        }
    }

}
