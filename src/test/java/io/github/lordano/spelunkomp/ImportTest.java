/*
 * Tests importFiles, which opens an ACTION_OPEN_DOCUMENT picker for result and copies the picked
 * documents into a given folder. importResult is null while a pick is pending, then a
 * newline-terminated list of destination paths. The document helper writes files under
 * cache/update and takes their URIs from UpdateProvider, so the app's own provider serves the
 * picked content back. The pick helper delivers the picker's result and polls, since the copy
 * finishes asynchronously.
 */
package io.github.lordano.spelunkomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Import: documents picked by the user are copied into a folder. The picked documents are served
 * by the app's own UpdateProvider, a content provider that names and opens them as a picker's do. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	private LauncherActivity launcher;
	private File folder;

	@Before public void start() throws Exception {
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		folder = new File(launcher.getFilesDir(), "saves");
		// The destination folder exists before any import.
		folder.mkdirs();}

	private Uri document(String name, String text) throws Exception {
		final File file = new File(launcher.getCacheDir(), "update/" + name);
		file.getParentFile().mkdirs();
		// A null text writes no file, giving a URI that cannot be opened.
		if (text != null) Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return UpdateProvider.uri(launcher, file);}

	/** Picks {@code back} in the picker that importFiles opened, and waits for the copy. */
	private String pick(int code, Intent back) throws Exception {
		// This consumes the picker intent, so each importFiles call needs exactly one pick.
		shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent, code, back);
		// Polls every 10 ms up to 500 times, about 5 s, and returns null if the copy has not
		// finished by then.
		for (int wait = 0; launcher.importResult() == null && wait < 500; wait++) Thread.sleep(10);
		return launcher.importResult();}

	@Test public void twoPickedDocumentsAreCopiedIntoTheFolder() throws Exception {
		// The second argument asks for multiple selection, checked below as EXTRA_ALLOW_MULTIPLE.
		launcher.importFiles(folder.getPath(), true);
		assertNull(launcher.importResult());
		// Peek leaves the intent in place for pick to consume.
		final Intent browse = shadowOf(launcher).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, browse.getAction());
		assertTrue(browse.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("*/*", browse.getType());
		assertTrue(browse.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		final ClipData picked = ClipData.newRawUri("", document("one.sav", "first"));
		picked.addItem(new ClipData.Item(document("two.sav", "second")));
		final Intent back = new Intent();
		back.setClipData(picked);
		final File one = new File(folder, "one.sav"), two = new File(folder, "two.sav");
		// Each copied path is followed by a newline, in pick order, and the file keeps the
		// document's display name.
		assertEquals(one + "\n" + two + "\n", pick(Activity.RESULT_OK, back));
		assertEquals("first", LauncherActivityTest.read(one));
		assertEquals("second", LauncherActivityTest.read(two));}

	@Test public void aCancelledPickGivesNothingAndAnUnreadableDocumentIsLeftOut() throws Exception {
		launcher.importFiles(folder.getPath(), false);
		// A cancelled pick gives an empty string, not null, so pick stops polling at once.
		assertEquals("", pick(Activity.RESULT_CANCELED, null));

		launcher.importFiles(folder.getPath(), false);
		assertEquals("", pick(Activity.RESULT_OK, new Intent().setData(document("gone.sav", null))));
		launcher.importFiles(folder.getPath(), false);
		// A single pick comes back through setData rather than ClipData.
		assertEquals(new File(folder, "one.sav") + "\n", pick(Activity.RESULT_OK, new Intent().setData(document("one.sav", "single"))));
		// Only one.sav is in the folder, so the unreadable gone.sav left no file behind.
		assertArrayEquals(new String[] { "one.sav" }, folder.list());}}
