package io.github.lordano.spelunkomp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/** Entry point of the launcher: starts games in rotating activity slots,
 * installs updates and imports files for the native side.
 *
 * Game folder on the SDCard is {@code Android/data/<package>/files/<app_name>} */
public class LauncherActivity extends SDLActivity {
	/** Native libraries loaded by SDL. */
	@Override protected String[] getLibraries() {
		return new String[] {
			"SDL3",
			"spelunkomp-launcher"
		};
	}

	@Override protected void onCreate(Bundle saved) {
		// The ROM-sets and launcher.ini are written before super.onCreate hands control to SDL, so
		// the native launcher finds them when it starts.
		unpackRomSets();

		super.onCreate(saved);
	}

	/** Copy ROM-sets from the APK to the writable SDCard.*/
	private void unpackRomSets() {
		try {
			final String[] names;
			names = getAssets().list("roms");
			if (names == null || names.length == 0) return;

			final File game;
			game = new File(getExternalFilesDir(null), getString(R.string.app_name));
			final File rom;
			rom = new File(game, "roms");
			rom.mkdirs();

			for (final String name : names) {
			if (!name.endsWith(".zip") && !name.endsWith(".7z")) continue;
			final File target;
			target = new File(rom, name);
			// The copy goes to a ".part" file and is renamed only when complete, so an interrupted
			// copy never leaves a target that this check would keep as finished.
			if (target.exists()) continue; // Keep an existing ROM-set.
			final File part;
			part = new File(rom, name + ".part");
			try (final InputStream i = getAssets().open("roms/" + name);
			     final OutputStream o = new FileOutputStream(part)) {
				byte[] buf = new byte[1<<16];
				for (int b; (b = i.read(buf)) > 0; ) o.write(buf, 0, b);}
			part.renameTo(target);}

			{	// Append a section for every game not yet in launcher.ini.
				final File ini;
				ini = new File(game, "launcher.ini");
				final String iniText;
				// A missing launcher.ini reads as empty text, so every game listed in games.txt
				// gets a section.
				iniText = ini.exists() ? new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8) : "";

				final StringBuilder sections;
				sections = new StringBuilder();
				try (final BufferedReader b = new BufferedReader(new InputStreamReader(getAssets().open("roms/games.txt"), StandardCharsets.UTF_8))) {
					for (String line; (line = b.readLine()) != null;)
						if (!line.isEmpty()
						&&  !iniText.contains("[game." + line + ']'))
						sections.append("\n[game.").append(line).append("]\nrom=").append(rom.getPath()).append('\n');}
				if (sections.length() > 0)
					try (final FileWriter w = new FileWriter(ini, true)) {
						w.write(sections.toString());}}
		} catch (Exception error) {
			Log.w("spelunkomp", "the packed ROM sets: " + error);}}


	private static final Class<?>[] SLOTS = new Class<?>[] {
		GameActivity.Slot0.class,
		GameActivity.Slot1.class,
		GameActivity.Slot2.class,
		GameActivity.Slot3.class, };

	private int nextSlot = 0;

	/** Start a game in the next activity slot, {@link #gameResult} reports its exit. */
	public boolean startGame(String game, String[] argv, String folder, String log) {
		final Intent exec;
		exec = new Intent(this, SLOTS[nextSlot]);
		// The slots rotate through four activities: after Slot3 (index 3), (3+1)%4 = 0, so the
		// fifth game reuses Slot0.
		nextSlot = (nextSlot + 1) % SLOTS.length;
		exec.putExtra(GameActivity.EXTRA_LIBRARY, game);
		exec.putExtra(GameActivity.EXTRA_ARGUMENTS, argv);
		exec.putExtra(GameActivity.EXTRA_FOLDER, folder);
		exec.putExtra(GameActivity.EXTRA_LOG, log);

		// This is set before the start is posted, so a gameResult poll right after this returns
		// sees STILL_RUNNING, not the previous exit-code.
		result = STILL_RUNNING;
		runOnUiThread(() -> startActivityForResult(exec, REQUEST_GAME));
		return true;
	}

	/** Run cURL for the native side. */
	public String curl(String[] argv) {
		return Curl.run(argv);}

	/** Pass a downloaded APK to Android's package-installer.
	 * @return 0 when handed over, 1 when asking for "Install unknown apps" for this app,
	           -1 when there is no such APK, or Java could not start the installer. */
	public int installPackage(String name) {
		final File apk = new File(name);
		final Uri uri = UpdateProvider.uri(this, apk);
		// UpdateProvider.uri is null for any file not directly in the update folder, so only those
		// APKs reach the installer.
		if (uri == null || !apk.isFile()) return -1;
		if (!getPackageManager().canRequestPackageInstalls()) {
			// This is kept so onActivityResult can open the installer once the user returns from
			// Settings with installs allowed.
			pendingInstall = name;
			final Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + getPackageName()));
			runOnUiThread(() -> {
				try { startActivityForResult(allow, REQUEST_INSTALLS);}
				catch (Exception error) { Log.w("spelunkomp", "no Settings for installing apps: " + error);}});
			return 1;}
		return openInstaller(apk) ? 0 : -1;}

	/** Start Android's package-installer on an {@code update/} APK,
	 * @return false when there is no installer that accepts that APK. */
	private boolean openInstaller(File apk) {
		final Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(UpdateProvider.uri(this, apk), UpdateProvider.MIME);
		install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Resolving first makes a missing installer return false here, instead of throwing later
		// on the UI thread.
		if (install.resolveActivity(getPackageManager()) == null) {
			Log.w("spelunkomp", "no installer for " + apk); return false;}
		runOnUiThread(() -> {
			try { startActivity(install);}
			catch (Exception error) { Log.w("spelunkomp", "the installer: " + error); }});
		return true;}

	/** The {@link #gameResult} of a game that did not yet exit. */
	static final int STILL_RUNNING = Integer.MIN_VALUE;

	/** The exit-code of the last game, -1 when it gave none. */
	private volatile int result = 0;

	/** Game exit-code, {@link #STILL_RUNNING} meanwhile. */
	public int gameResult() {
		return result;}

	private static final int REQUEST_GAME = 1;
	private static final int REQUEST_IMPORT = 2;
	private static final int REQUEST_INSTALLS = 3;

	/** The {@code update/} APK whose installer we asked to enable, {@link #REQUEST_INSTALLS}. */
	private volatile String pendingInstall;

	/** Let the user pick files to copy into {@code folder}. */
	public void importFiles(String folder, boolean multiple) {
		importFolder = folder;
		// A null value tells importResult callers that picking and copying are still in progress.
		imported = null;

		final Intent browse;
		browse = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		browse.addCategory(Intent.CATEGORY_OPENABLE);
		browse.setType("*/*");
		browse.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		runOnUiThread(() -> startActivityForResult(browse, REQUEST_IMPORT));}

	/** Paths of files copied to {@link #importFolder}, {@code '\n'}-terminated,
	 *  {@code null} while picking or copying. */
	private volatile String imported = "";

	public String importResult() {
		return imported;}

	@Override
	protected void onActivityResult(int req, int code, Intent back) {
		super.onActivityResult(req, code, back);
		if (req == REQUEST_INSTALLS) {
			final String apk;
			apk = pendingInstall;
			pendingInstall = null;
			if (apk != null && getPackageManager().canRequestPackageInstalls()) openInstaller(new File(apk));}
		else if (req == REQUEST_GAME) {
			// The result code carries the exit-code plus one: 1 gives 0 and 6 gives 5. RESULT_OK
			// (-1) and RESULT_CANCELED (0) both give -1.
			result = code >= 1 ? code - 1 : -1;}
		else if (req == REQUEST_IMPORT) {
			final List<Uri> urls;
			urls = new ArrayList<Uri>();
			if (code == RESULT_OK
			&&  back != null) {
				// Multiple picks arrive as ClipData, and a single pick as getData.
				if (back.getClipData() != null)
				for (int i = 0; i < back.getClipData().getItemCount(); i++)
					urls.add(back.getClipData().getItemAt(i).getUri());
				else if (back.getData() != null)
					urls.add(back.getData());}

			// The copy runs off the UI thread. imported is set once, after every file is tried,
			// and is empty when the pick was cancelled or nothing was copied.
			new Thread(() -> {
				final StringBuilder names;
				names = new StringBuilder();
				for (Uri uri : urls) {
					final String name;
					if ((name = copy(uri, importFolder)) != null)
					names.append(name).append('\n');}
				imported = names.toString();}).start();}}


	private String importFolder;

	/** Synchronous copy to {@code gameFolder}, all-or-nothing.
	 * @return The copied path, {@code null} for a failed copy. */
	private String copy(Uri uri, String gameFolder) {
		String name = null;
		try (final Cursor n = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			if (n != null && n.moveToFirst()) name = n.getString(0);}
		catch (Exception error) { Log.w("spelunkomp", "no name for " + uri + ": " + error);}
		if (name == null || name.isEmpty()) name = uri.getLastPathSegment();
		// Only the last name component is kept, so "a/b.zip" is copied as "b.zip" directly in
		// gameFolder.
		name = new File(name).getName();
		final File target;
		target = new File(gameFolder, name);
		final File part;
		part = new File(gameFolder, name + ".part");

		try (final InputStream i = getContentResolver().openInputStream(uri);
		     final OutputStream o = new FileOutputStream(part)) {
			byte[] buf = new byte[1<<16];
			for (int b; (b = i.read(buf)) > 0; ) o.write(buf, 0, b);}
		catch (Exception error) { Log.w("spelunkomp", "could not copy " + uri + ": " + error); part.delete(); return null;}

		// The old file is replaced only after the new copy is complete, and a failed copy leaves
		// it untouched.
		target.delete();
		return part.renameTo(target) ? target.getPath() : null;}}
