/*
 * A plain stand-in for SDL3's Java activity, not SDL itself: no registry serves SDL's Java classes,
 * and SDL's native library and the games it runs cannot run here. It holds only what the project
 * calls or overrides, loads no native library, and its native entry only logs the call.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {
    /** The native libraries to load, the main one last. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    /** The arguments handed to the main function: none by default. */
    protected String[] getArguments() {
        return new String[0];
    }

    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        return "lib" + libraries[libraries.length - 1] + ".so";
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    /** Runs the main function of the main library, on SDL's thread. */
    protected void main() {
        nativeRunMain(getMainSharedObject(), getMainFunction(), getArguments());
    }

    /** Stand-in of the native entry: logs the call and returns 0, a clean exit. */
    public static int nativeRunMain(String library, String function, Object arguments) {
        Log.v("SDL", "nativeRunMain " + library + " " + function + " "
                + (arguments instanceof String[] ? Arrays.toString((String[]) arguments) : arguments));
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(this::main, "SDLThread").start();
    }
}
