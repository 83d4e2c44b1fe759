/*
 * GL surface view that creates an OpenGL ES 2.0 context on an RGBA 8888 surface and attaches the
 * engine's renderer and input handlers. To pick a surface configuration, GLSurfaceView calls
 * ConfigChooser. EGL first filters by minimum color sizes and ES 2 support, and the chooser then
 * keeps the first candidate with exact 8-bit color and enough depth and stencil. ContextFactory
 * then creates and later destroys the context, logging EGL errors around creation through
 * checkEglError.
 */
package com.renrevex.ge;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.renrevex.ge.input.KeyInputHandler;
import com.renrevex.ge.input.TouchHandler;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GeView extends GLSurfaceView
{

    public GeView (Context context, GeRenderer renderer)
    {
        super (context);

        this.getHolder().setFormat (PixelFormat.RGBA_8888);

        this.setEGLContextFactory (new ContextFactory());
        this.setEGLConfigChooser (new ConfigChooser (8, 8, 8, 8, 0, 0));
        // GLSurfaceView throws if a config chooser or context factory is set after setRenderer, so
        // this call must stay after both.
        this.setRenderer (renderer);

        this.setOnTouchListener (new TouchHandler());
        this.setOnKeyListener (new KeyInputHandler());
        // Lets the view take focus, so the key listener receives key events.
        this.setFocusableInTouchMode (true);
    }

    private static void checkEglError (String prompt, EGL10 egl)
    {
        int error;
        // eglGetError reports one pending error per call, so the loop drains and logs all of them.
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
        {
            Log.e (Ge.TAG, String.format ("%s: EGL error: 0x%x", prompt, error));
        }
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {

        protected int mAlphaSize;
        protected int mBlueSize;
        private int s_configAttribs2[];
        protected int mDepthSize;
        protected int mGreenSize;
        private static int EGL_OPENGL_ES2_BIT = 4;
        protected int mRedSize;
        protected int mStencilSize;
        private final int[] mValue = new int[1];

        public ConfigChooser (int r, int g, int b, int a, int depth, int stencil)
        {
            // Coarse filter passed to eglChooseConfig: at least 4 bits per color channel and ES 2
            // renderable. The exact sizes given to the constructor are checked afterwards in
            // chooseConfig.
            this.s_configAttribs2 = new int[]
            {
                EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
            };
            this.mRedSize = r;
            this.mGreenSize = g;
            this.mBlueSize = b;
            this.mAlphaSize = a;
            this.mDepthSize = depth;
            this.mStencilSize = stencil;
        }

        private int findConfigAttrib (EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue)
        {
            if (egl.eglGetConfigAttrib (display, config, attribute, this.mValue))
            {
                return this.mValue[0];
            }
            // A failed query returns defaultValue, which every caller passes as 0. That fails an
            // exact 8-bit color match but meets a depth or stencil minimum of 0.
            return defaultValue;
        }

        public EGLConfig chooseConfig (EGL10 egl, EGLDisplay display)
        {
            int[] num_config = new int[1];
            // The first call passes no array and only counts the matches, so the array can be
            // sized before the second call fills it.
            egl.eglChooseConfig (display, this.s_configAttribs2, null, 0, num_config);
            int count = num_config[0];
            if (count <= 0)
            {
                throw new IllegalArgumentException ("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[count];
            egl.eglChooseConfig (display, this.s_configAttribs2, configs, count, num_config);
            return this.chooseConfig (egl, display, configs);
        }

        public EGLConfig chooseConfig (EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            for (EGLConfig config : configs)
            {
                int d = this.findConfigAttrib (egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = this.findConfigAttrib (egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                // Depth and stencil are minimums, while color sizes must match exactly. With
                // (8,8,8,8,0,0), a 5/6/5/0 config is skipped and an 8/8/8/8 config with a 24-bit
                // depth buffer is accepted.
                if ((d < this.mDepthSize) || (s < this.mStencilSize))
                {
                    continue;
                }
                int r = this.findConfigAttrib (egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = this.findConfigAttrib (egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = this.findConfigAttrib (egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = this.findConfigAttrib (egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                if ((r == this.mRedSize) && (g == this.mGreenSize) && (b == this.mBlueSize) && (a == this.mAlphaSize))
                {
                    return config;
                }
            }
            // Null when no candidate matches exactly; the count check above only guarantees
            // candidates for the coarse filter.
            return null;
        }

    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory
    {

        private static int EGL_CONTEXT_CLIENT_VERSION = 12440;

        public EGLContext createContext (EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
        {
            Log.w (Ge.TAG, "creating OpenGL ES 2.0 context");
            // Checking before creation logs and clears older errors, so the check after creation
            // reports only what eglCreateContext raised.
            GeView.checkEglError ("Before eglCreateContext", egl);
            int[] attrib_list = { ContextFactory.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            // EGL_NO_CONTEXT means the new context shares objects with no other context; the
            // attribute list asks for client version 2.
            EGLContext context = egl.eglCreateContext (display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            GeView.checkEglError ("After eglCreateContext", egl);
            return context;
        }

        public void destroyContext (EGL10 egl, EGLDisplay display, EGLContext context)
        {
            egl.eglDestroyContext (display, context);
        }
    }
}
