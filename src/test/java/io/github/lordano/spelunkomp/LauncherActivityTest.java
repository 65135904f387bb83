/*
 * Tests what creating LauncherActivity does: it applies the app theme and icon, copies the
 * packaged ROM assets into a roms folder under the external files directory, and writes a
 * launcher.ini section for each game. A second launch shows that existing sets and sections are
 * kept and only missing sections are appended. The read helper, which decodes a whole file as
 * UTF-8, is shared by the other test classes.
 */
package io.github.lordano.spelunkomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Android creates the launcher, which unpacks the packaged ROM sets first. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);}

	@Test public void startCopiesTheRomSetsOnceAndAddsTheMissingGames() throws Exception {
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertEquals(R.style.AppTheme, launcher.getPackageManager().getActivityInfo(launcher.getComponentName(), 0).getThemeResource());
		assertNotNull(launcher.getDrawable(launcher.getApplicationInfo().icon));

		final File game = new File(launcher.getExternalFilesDir(null), "Spelunkomp");
		final File roms = new File(game, "roms");
		final String[] copied = roms.list();
		// Sorted because File.list gives no guaranteed order.
		Arrays.sort(copied);
		assertEquals(List.of("a.zip", "b.7z"), Arrays.asList(copied));
		assertArrayEquals(launcher.getAssets().open("roms/b.7z").readAllBytes(), Files.readAllBytes(new File(roms, "b.7z").toPath()));
		final File ini = new File(game, "launcher.ini");
		// Each section starts after a blank line, and rom= holds the absolute roms folder path.
		assertEquals("\n[game.alpha]\nrom=" + roms + "\n\n[game.beta]\nrom=" + roms + "\n", read(ini));

		// A second start keeps an existing set and a section that launcher.ini has already.
		Files.write(new File(roms, "a.zip").toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		// launcher.ini is cut down to an alpha section pointing elsewhere.
		Files.write(ini.toPath(), "[game.alpha]\nrom=elsewhere\n".getBytes(StandardCharsets.UTF_8));
		Robolectric.buildActivity(LauncherActivity.class).setup();
		// The existing a.zip is not copied over again.
		assertEquals("kept", read(new File(roms, "a.zip")));
		// Beta is appended after the kept text, and alpha's rom value is left as it was.
		assertEquals("[game.alpha]\nrom=elsewhere\n\n[game.beta]\nrom=" + roms + "\n", read(ini));}}
