/*
 * Tests how LauncherActivity.startGame launches a game in one of four GameActivity slot subclasses
 * through a result-expecting intent, and how the slot sets environment variables and unpacks
 * shaders before SDL's thread runs. The result code then travels back to the launcher's
 * gameResult. RecordingOs shadows Os.setenv into a static map, so a test that reads it clears it
 * first. The next and awaitResult helpers take the launcher's started intent and poll the slot's
 * result code.
 */
package io.github.lordano.spelunkomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.system.Os;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Games: the launcher starts a slot activity, which runs the game through SDL and hands back its
 * exit code. A finishing GameActivity ends the process, so none is destroyed here. The test
 * shaders are one flat folder: Robolectric lists a nested asset folder as "sub/file", not "sub". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.RecordingOs.class)
public class GameActivityTest {
	/** Records the environment for the native side: Os.setenv does nothing under Robolectric. */
	@Implements(Os.class)
	public static class RecordingOs {
		/**
		 * Static and shared by every test and activity in the run, hence the clear before reading
		 * it.
		 */
		static final Map<String, String> environment = new HashMap<>();

		/**
		 * The overwrite flag is ignored: the last value set for a name wins.
		 */
		@Implementation protected static void setenv(String name, String value, boolean overwrite) {
			environment.put(name, value);}}

	static Intent next(LauncherActivity launcher) {
		// getNextStartedActivityForResult consumes the entry, so each call returns the next intent
		// the launcher started.
		return shadowOf(launcher).getNextStartedActivityForResult().intent;}

	/** The result that SDL's thread sets when the game's main function returns. */
	static int awaitResult(Activity game) throws InterruptedException {
		// RESULT_CANCELED (0) is the code before SDL's thread sets one; polling every 10 ms up to
		// 500 times waits about 5 s, after which 0 is returned.
		for (int wait = 0; shadowOf(game).getResultCode() == Activity.RESULT_CANCELED && wait < 500; wait++) Thread.sleep(10);
		return shadowOf(game).getResultCode();}

	@Test public void aGameRunsInASlotAndItsExitCodeComesBack() throws Exception {
		RecordingOs.environment.clear();
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertTrue(launcher.startGame("spelunky", new String[] { "--fast" }, "/games/spelunky", "/games/spelunky.log"));
		final Intent exec = next(launcher);

		final GameActivity game = Robolectric.buildActivity(GameActivity.Slot0.class, exec).setup().get();
		// The game library comes last, since SDLActivity.getMainSharedObject takes the last
		// library as the main one ("libspelunky.so").
		assertArrayEquals(new String[] { "SDL3", "spelunky" }, game.getLibraries());
		assertArrayEquals(new String[] { "--fast" }, game.getArguments());
		final File shaders = new File(game.getFilesDir(), "shaders");
		assertEquals("/games/spelunky", RecordingOs.environment.get("RECOMP_FOLDER"));
		assertEquals("/games/spelunky.log", RecordingOs.environment.get("RECOMP_LOG"));
		assertEquals(shaders.getPath(), RecordingOs.environment.get("SPELUNK_SHADERS"));
		// The audio variables are checked only for presence, not value.
		assertTrue(RecordingOs.environment.keySet().containsAll(List.of("RECOMP_AUDIO_BURST", "RECOMP_AUDIO_RATE")));
		assertArrayEquals(game.getAssets().open("shaders/post.frag").readAllBytes(), Files.readAllBytes(new File(shaders, "post.frag").toPath()));

		final int code = awaitResult(game);
		// The result code is the exit code plus one: the stubbed native main returns 0, which
		// arrives as 1 and gives 1 - 1 = 0 in gameResult.
		assertEquals(1, code);
		shadowOf(launcher).receiveResult(exec, code, null);
		assertEquals(0, launcher.gameResult());}

	@Test public void startGameRotatesTheSlotsAndPassesTheExtras() {
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// Five starts walk Slot0 to Slot3 and then come back to Slot0, so the slot index wraps
		// after four.
		final Class<?>[] slots = { GameActivity.Slot0.class, GameActivity.Slot1.class, GameActivity.Slot2.class, GameActivity.Slot3.class, GameActivity.Slot0.class };
		for (final Class<?> slot : slots) {
			launcher.startGame("game", new String[] { "-a", "b" }, "folder", "log");
			// Before any result arrives, gameResult reports STILL_RUNNING.
			assertEquals(LauncherActivity.STILL_RUNNING, launcher.gameResult());
			final Intent exec = next(launcher);
			assertEquals(slot.getName(), exec.getComponent().getClassName());
			assertEquals("game", exec.getStringExtra("library"));
			assertArrayEquals(new String[] { "-a", "b" }, exec.getStringArrayExtra("arguments"));
			assertEquals("folder", exec.getStringExtra("folder"));
			assertEquals("log", exec.getStringExtra("log"));}}

	@Test public void theResultCodeLessOneIsTheExitCodeAndNoneIsMinusOne() {
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		launcher.startGame("game", new String[0], "folder", "log");
		final Intent exec = next(launcher);
		shadowOf(launcher).receiveResult(exec, 6, null);
		// Result code 6 gives exit code 6 - 1 = 5.
		assertEquals(5, launcher.gameResult());

		launcher.startGame("game", new String[0], "folder", "log");
		shadowOf(launcher).receiveResult(next(launcher), Activity.RESULT_CANCELED, null);
		// RESULT_CANCELED gives -1 rather than 0 - 1 by arithmetic, the same value either way,
		// marking a game that set no result.
		assertEquals(-1, launcher.gameResult());}

	@Test public void theShadersAreUnpackedOncePerPackageUpdate() throws Exception {
		// Only the library extra is given; the shader unpacking does not depend on the others.
		final Intent exec = new Intent().putExtra("library", "game");
		final GameActivity first = Robolectric.buildActivity(GameActivity.Slot0.class, exec).setup().get();
		final File shaders = new File(first.getFilesDir(), "shaders");
		final File plain = new File(shaders, "plain.frag");
		// Exactly one marker file whose name starts with ".unpacked-" records that the assets were
		// unpacked.
		final String[] marker = shaders.list((folder, name) -> name.startsWith(".unpacked-"));
		assertEquals(1, marker.length);

		// With the marker in place nothing is copied again.
		Files.write(plain.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		// A different slot shares the same files folder, so it sees the marker left by Slot0.
		Robolectric.buildActivity(GameActivity.Slot1.class, exec).setup();
		assertEquals("changed", LauncherActivityTest.read(plain));

		// Without it (another package update) the old tree is replaced whole.
		new File(shaders, marker[0]).delete();
		final File stale = new File(shaders, "stale.frag");
		stale.createNewFile();
		// The stale file's removal shows that the whole folder is deleted before copying, not just
		// overwritten.
		Robolectric.buildActivity(GameActivity.Slot2.class, exec).setup();
		assertFalse(stale.exists());
		assertArrayEquals(first.getAssets().open("shaders/plain.frag").readAllBytes(), Files.readAllBytes(plain.toPath()));
		// The marker comes back under the same name, so its name stays the same between the two
		// unpackings.
		assertTrue(new File(shaders, marker[0]).exists());}}
