/*
 * Reads the GPU vendor, version and renderer strings once a GL surface is created and keeps them
 * in static fields and in PreferenceStore. All the work happens in the renderer's
 * onSurfaceCreated; the other two callbacks are empty, so the view draws nothing.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.logalihelper.PreferenceStore;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlInfoSurfaceView extends GLSurfaceView{
    public static String gpuName = "";
    public static String gpuVersion = "";
    public static String gpuRenderer = "";

    public GlInfoSurfaceView(final Context context){
        super(context);
        getHolder().setFormat(PixelFormat.RGB_888);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    // Any exception from the GL calls or the store is swallowed; fields already
                    // set keep their values and the later writes are skipped.
                    try {
                        gpuName = gl.glGetString(GL10.GL_VENDOR);
                        gpuVersion = gl.glGetString(GL10.GL_VERSION);
                        gpuRenderer = gl.glGetString(GL10.GL_RENDERER);

                        PreferenceStore.getInstance(context)
                                .putString("gpu_version", gpuVersion);
                        // gpu_name joins vendor and renderer with a comma, while gpu_info
                        // concatenates version, vendor and renderer with no separator.
                        PreferenceStore.getInstance(context)
                                .putString("gpu_name", gpuName + "," + gpuRenderer);

                        Log.e("MyGLSurfaceView", " onSurfaceCreated: "
                                + gpuVersion+" "+"gpuName : "+gpuName+" "+"gpuRenderer : "
                                +gpuRenderer);
                        PreferenceStore.getInstance(context).putString("gpu_info",
                                gpuVersion+gpuName+gpuRenderer);
                    }catch (Exception e){

                    }
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {

            }

            @Override
            public void onDrawFrame(GL10 gl) {

            }

        });
    }
}
