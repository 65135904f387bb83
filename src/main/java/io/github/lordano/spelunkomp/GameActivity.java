package io.github.lordano.spelunkomp;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.libsdl.app.SDLActivity;

/**
 * An SDL activity that runs one recompiled game library, configured through intent extras.
 */
public class GameActivity extends SDLActivity {
    static final String EXTRA_LIBRARY = "library";
    static final String EXTRA_ARGUMENTS = "arguments";
    static final String EXTRA_LOG = "log";
    static final String EXTRA_FOLDER = "folder";

    // Hands the folder, log, shader path and audio device parameters to native code via the environment.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        try {
            // Missing extras are set as empty values rather than left out. If a setenv fails, the
            // variables after it are skipped, but the activity still starts.
            Os.setenv("RECOMP_FOLDER", text(intent.getStringExtra(EXTRA_FOLDER)), true);
            Os.setenv("RECOMP_LOG", text(intent.getStringExtra(EXTRA_LOG)), true);
            Os.setenv("SPELUNK_SHADERS", unpackShaders().getPath(), true);
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            String burstFrames = audio == null ? null
                    : audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            String sampleRate = audio == null ? null
                    : audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            Os.setenv("RECOMP_AUDIO_BURST", text(burstFrames), true);
            Os.setenv("RECOMP_AUDIO_RATE", text(sampleRate), true);
        } catch (ErrnoException error) {
            Log.w("spelunkomp", "setenv: " + error);
        }
        // This runs after the setenv calls so the variables exist before SDL setup starts the
        // native side.
        super.onCreate(savedInstanceState);
    }

    /**
     * Copies the packaged shader tree into app-owned storage and returns its path. A marker
     * stamped with the package's last update time skips the copy on later launches and
     * redoes it after an upgrade.
     */
    private File unpackShaders() {
        File destination = new File(getFilesDir(), "shaders");
        try {
            // The marker lives inside destination, so deleteAll also clears an old stamp.
            String stamp = ".unpacked-" + getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            File marker = new File(destination, stamp);
            if (!marker.exists()) {
                deleteAll(destination);
                unpack("shaders", destination);
                // The marker is created only after a full copy, so an interrupted copy is redone
                // on the next launch.
                marker.createNewFile();
            }
        } catch (Exception error) {
            Log.w("spelunkomp", "shaders: " + error);
        }
        // The path is returned even if the copy failed, so the directory may be incomplete or
        // absent.
        return destination;
    }

    private void unpack(String source, File destination) throws Exception {
        String[] children = getAssets().list(source);
        // An asset path with no children is treated as a file.
        if (children != null && children.length > 0) {
            destination.mkdirs();
            for (String child : children) unpack(source + "/" + child, new File(destination, child));
            return;
        }
        try (InputStream input = getAssets().open(source); OutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) > 0) output.write(buffer, 0, count);
        }
    }

    private static void deleteAll(File path) {
        File[] children = path.listFiles();
        // Children go first because a directory must be empty to be deleted. A missing path does
        // nothing.
        if (children != null) for (File child : children) deleteAll(child);
        path.delete();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    // "SDL3" loads before the game library.
    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", text(getIntent().getStringExtra(EXTRA_LIBRARY)) };
    }

    @Override
    protected String[] getArguments() {
        String[] arguments = getIntent().getStringArrayExtra(EXTRA_ARGUMENTS);
        // A launch without the extra runs with no arguments.
        return arguments == null ? new String[0] : arguments;
    }

    /** Runs a curl command line through {@link Curl}. */
    public String curl(String[] arguments) {
        return Curl.run(arguments);
    }

    // The activity result is the native exit status plus one.
    @Override
    protected void main() {
        int status = SDLActivity.nativeRunMain(getMainSharedObject(), getMainFunction(), getArguments());
        Log.v("spelunkomp", getIntent().getStringExtra(EXTRA_LIBRARY) + " ended with " + status);
        // Adding one keeps a clean exit 0 distinct from RESULT_CANCELED (0), which the caller also
        // gets if no result is set. For example, exit 2 gives result 3.
        setResult(status + 1);
    }

    // Ends the whole process once the activity is finishing.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is skipped when the activity is recreated rather than finishing, such as on a
        // configuration change. Otherwise the process ends, so the next launch loads the native
        // libraries fresh.
        if (isFinishing()) {
            System.exit(0);
        }
    }

    /** Launch slots, each a distinct activity class. */
    public static class Slot0 extends GameActivity {}
    public static class Slot1 extends GameActivity {}
    public static class Slot2 extends GameActivity {}
    public static class Slot3 extends GameActivity {}
}
