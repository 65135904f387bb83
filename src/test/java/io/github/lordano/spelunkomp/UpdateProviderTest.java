/*
 * Tests installPackage and UpdateProvider. An APK is handed on only if it sits directly in
 * cache/update and some activity handles ACTION_VIEW of UpdateProvider.MIME. installPackage
 * returns 0 when it opens the installer, 1 when it first opens the unknown-sources settings screen
 * for result, and -1 when it refuses. A result from that settings screen opens the installer only
 * if installs are by then allowed. The provider answers query, getType and read-only opens only
 * for plain files directly in that folder.
 */
package io.github.lordano.spelunkomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** Updates: an APK in <cache>/update/ handed to Android's installer through UpdateProvider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
	/**
	 * The file's content, compared byte for byte with what the provider serves.
	 */
	private static final byte[] APK = "PK an update".getBytes(StandardCharsets.UTF_8);

	private LauncherActivity launcher;
	private ShadowPackageManager packages;
	private File apk;

	@Before public void start() throws Exception {
		launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// The shadow controls both the installer's presence and whether installs may be requested.
		packages = shadowOf(launcher.getPackageManager());
		// As a "curl -o" of the native side would.
		apk = new File(launcher.getCacheDir(), "update/spelunkomp.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), APK);}

	private void addInstaller() {
		final ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
		packages.addActivityIfNotPresent(installer);
		// Implicit activity starts need CATEGORY_DEFAULT, so the filter carries it alongside
		// ACTION_VIEW and the MIME type.
		final IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, UpdateProvider.MIME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(installer, filter);}

	private Uri uri(String path) {
		// URIs of the provider's authority, with a path relative to cache/update.
		return Uri.parse("content://io.github.lordano.spelunkomp.update/" + path);}

	@Test public void anUpdateAsksForInstallsThenOpensTheInstallerOnTheProvidersApk() throws Exception {
		addInstaller();
		packages.setCanRequestPackageInstalls(false);
		assertEquals(1, launcher.installPackage(apk.getPath()));
		final Intent allow = shadowOf(launcher).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
		assertEquals("package:io.github.lordano.spelunkomp", allow.getDataString());

		packages.setCanRequestPackageInstalls(true);
		// With installs now allowed, the settings result makes the launcher start the installer
		// with a plain start, not for result.
		shadowOf(launcher).receiveResult(allow, Activity.RESULT_OK, null);
		final Intent install = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(uri("spelunkomp.apk"), install.getData());
		assertEquals(UpdateProvider.MIME, install.getType());
		// The read grant lets the installer open the content URI.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (var in = launcher.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(APK, in.readAllBytes());}

		// Already allowed, so the installer opens directly and 0 comes back.
		assertEquals(0, launcher.installPackage(apk.getPath()));
		assertEquals(uri("spelunkomp.apk"), shadowOf(launcher).getNextStartedActivity().getData());}

	@Test public void onlyAnExistingUpdateApkWithAnInstallerIsHandedOn() throws Exception {
		packages.setCanRequestPackageInstalls(true);
		// No installer is registered yet, so even an existing APK gives -1.
		assertEquals(-1, launcher.installPackage(apk.getPath()));
		addInstaller();
		final File outside = new File(launcher.getCacheDir(), "spelunkomp.apk");
		Files.write(outside.toPath(), APK);
		// An APK in the cache folder itself, outside update/, is refused.
		assertEquals(-1, launcher.installPackage(outside.getPath()));
		assertEquals(-1, launcher.installPackage(new File(apk.getParentFile(), "none.apk").getPath()));
		assertNull(shadowOf(launcher).getNextStartedActivity());

		// Coming back from Settings still not allowed opens nothing.
		packages.setCanRequestPackageInstalls(false);
		assertEquals(1, launcher.installPackage(apk.getPath()));
		final Intent allow = shadowOf(launcher).getNextStartedActivityForResult().intent;
		// Clears anything already started, so the null below reflects only the cancelled settings
		// result.
		shadowOf(launcher).clearNextStartedActivities();
		shadowOf(launcher).receiveResult(allow, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(launcher).getNextStartedActivity());}

	@Test public void theProviderServesItsApksReadOnlyAndNothingElse() throws Exception {
		final ContentResolver resolver = launcher.getContentResolver();
		// The query answers with DISPLAY_NAME and SIZE as a picker's provider does; SIZE is the
		// file's byte count.
		try (Cursor row = resolver.query(uri("spelunkomp.apk"), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("spelunkomp.apk", row.getString(row.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(APK.length, row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)));}
		assertEquals(UpdateProvider.MIME, resolver.getType(uri("spelunkomp.apk")));

		Files.write(new File(apk.getParentFile(), ".hidden.apk").toPath(), APK);
		new File(apk.getParentFile(), "sub").mkdir();
		Files.write(new File(apk.getParentFile(), "sub/nested.apk").toPath(), APK);
		// A write open is refused with FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri("spelunkomp.apk")));
		// A hidden name, a path into a subfolder and a missing file are all refused: opening
		// throws and querying gives null.
		for (final String refused : new String[] { ".hidden.apk", "sub/nested.apk", "none.apk" }) {
			assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri(refused)));
			assertNull(resolver.query(uri(refused), null, null, null, null));}}}
