package io.github.lordano.spelunkomp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app in its host, Robolectric, as Android does, and prints its game folder:
 * {@code mvn -q test -Dtest=StartLauncher}. Its name keeps it out of the tests. */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
	@Test public void start() throws Exception {
		ShadowLog.stream = System.out;
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		final File game = new File(launcher.getExternalFilesDir(null), launcher.getString(R.string.app_name));
		try (final var files = Files.walk(game.toPath())) {
			files.forEach(System.out::println);}
		System.out.println(LauncherActivityTest.read(new File(game, "launcher.ini")));}}
