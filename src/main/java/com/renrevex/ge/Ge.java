/*
 * Static bridge between the Android side and the native library loaded as "Ge". Its native methods
 * forward lifecycle, frame, resize, key, touch, typed-text and event calls into native code. Its
 * Java statics give access to files, the text input dialog, vibration and exit. init must run
 * first, because the file, typing and exit methods dereference context, files and textInput
 * without checks. maxFrameTime is shared with GeRenderer, which reads it on every frame to cap the
 * frame rate.
 */
package com.renrevex.ge;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.renrevex.ge.files.Files;
import com.renrevex.ge.input.TextInputDialog;
import com.renrevex.ge.system.Event;
import com.renrevex.ge.system.EventListener;

public class Ge
{
    /**
     * Minimum frame duration in milliseconds, enforced by GeRenderer sleeping; 16 ms is about 62
     * frames per second.
     */
    protected static long maxFrameTime = 16;

    public static final String TAG = "Ge";

    public static Activity context; // not null after calling Ge.init

    private static TextInputDialog textInput; // not null after calling Ge.init
    public static Files files; // not null after calling Ge.init
    private static EventListener eventListener; // null until set by caller
    private static Vibrator vibrator; // null until Ge.vibrate() called

    static
    {
        // Runs when the class is first initialized, so the native methods below are bound before
        // any of them can be called.
        System.loadLibrary("Ge");
    }

    public static void exit()
    {
        // finish has to run on the UI thread, so it is posted there; exit returns before the
        // activity has actually finished.
        Ge.context.runOnUiThread (new Runnable()
        {
            public void run()
            {
                Ge.context.finish();
            }
        });
    }

    public static boolean fileDelete (int type, String path)
    {
        return Ge.files.delete (type, path);
    }

    public static boolean fileExists (int type, String path)
    {
        return Ge.files.exists (type, path);
    }

    public static boolean fileIsDirectory (int type, String path)
    {
        return Ge.files.isDirectory (type, path);
    }

    public static long fileLastModified (int type, String path)
    {
        return Ge.files.lastModified (type, path);
    }

    public static void init (Activity context)
    {
        Ge.context = context;
        Ge.textInput = new TextInputDialog (context);
        Ge.files = new Files (context);
    }

    public static native void keyDown (int keyCode);

    public static native void keyUp (int keyCode);

    /**
     * Failures are printed and turned into an empty array, so a caller can't tell a failed read
     * from an empty file.
     */
    public static byte[] readFileAsByteArray (int type, String path)
    {
        try
        {
            return Ge.files.readFileAsByteArray (type, path);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * On failure this returns null, not an empty string, unlike the byte-array variant.
     */
    public static String readFileAsString (int type, String path)
    {
        try
        {
            return Ge.files.readFileAsString (type, path);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    public static void receiveEventFromApplication (Event event)
    {
        // Events that arrive before setEventListener is called are discarded, not queued.
        if (Ge.eventListener != null)
        {
            Ge.eventListener.onEvent (event);
        }
    }

    public static native void render (float deltaTime);

    public static native void resize (int width, int height);

    public static native void sendEventToApplication (Event event);

    public static native void create();

    public static native void dispose();

    public static native void pause();

    public static native void resume();

    public static void setEventListener (EventListener eventListener)
    {
        Ge.eventListener = eventListener;
    }

    public static void setMaxFPS (int fps)
    {
        // Integer division: 60 fps gives 16 ms and 30 gives 33 ms. Above 1000 fps it gives 0, so
        // frames are never delayed. An fps of 0 throws ArithmeticException.
        Ge.maxFrameTime = 1000 / fps;
    }

    public static void startTyping (String initialText)
    {
        Ge.textInput.show (initialText);
    }

    public static void stopTyping()
    {
        Ge.textInput.hide();
    }

    public static native void textTyped (String text);

    public static native void touchDown (float x, float y, int pointer);

    public static native void touchDrag (float x, float y, int pointer);

    public static native void touchUp (float x, float y, int pointer);

    public static void vibrate (int milliseconds)
    {
        // The vibrator service is looked up on the first call and cached for later calls.
        if (Ge.vibrator == null)
        {
            Ge.vibrator = (Vibrator) Ge.context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        try
        {
            Ge.vibrator.vibrate (milliseconds);
        }
        catch (Throwable t)
        {
            // Any failure, including a missing VIBRATE permission, is only logged, so vibrate
            // never throws to its caller.
            Log.e ("GE", "Unable to vibrate (check android.permission.VIBRATE)");
        }
    }

    /**
     * Returns true only if the write finished without an exception.
     */
    public static boolean writeFileFromByteArray (int type, String path, byte[] data)
    {
        try
        {
            Ge.files.writeFileFromByteArray (type, path, data);
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

}
