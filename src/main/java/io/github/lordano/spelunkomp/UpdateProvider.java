/*
 * Serves the APKs in the cache update folder through content URIs, so another app such as the
 * package-installer can read them. uri() builds a URI only for a file directly inside that folder,
 * and file() maps an incoming URI back to a file there. openFile and query both go through file(),
 * so both refuse the same URIs. Writes throw, and every URI reports the APK type.
 */
package io.github.lordano.spelunkomp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Expose the downloaded APKs in the cache {@code update/} folder to Android's
 * package-installer, read only. */
public final class UpdateProvider extends ContentProvider {
	static final String MIME = "application/vnd.android.package-archive";

	static String authority(Context context) {
		return context.getPackageName() + ".update";}

	static File folder(Context context) {
		return new File(context.getCacheDir(), "update");}

	/** A content:// URI exposing exactly {@code apk},
	 * @return null when {@code apk} is not directly in {@link #folder}. */
	static Uri uri(Context context, File apk) {
		try {
			// Canonical paths resolve symlinks and "..", so update/../x.apk has the cache folder
			// as parent and gets null.
			if (!apk.getCanonicalFile().getParentFile().equals(folder(context).getCanonicalFile())) return null;}
		catch (Exception error) { return null;}
		// The URI carries only the file name, and file() rebuilds the path from folder().
		return new Uri.Builder()
			.scheme(ContentResolver.SCHEME_CONTENT)
			.authority(authority(context))
			.appendPath(apk.getName())
			.build();}

	/** The file behind {@code uri}, or {@link FileNotFoundException}
	 * for any uri naming neither a {@link #folder} file, nor exactly one
	 * plain file-local component. */
	private File file(Uri uri) throws FileNotFoundException {
		final String name = uri.getLastPathSegment();
		if (name == null
		||  uri.getPathSegments().size() != 1
		||  name.contains("/") || name.startsWith(".")) throw new FileNotFoundException(String.valueOf(uri));

		final File apk;
		apk = new File(folder(getContext()), name);
		if (!apk.isFile()) throw new FileNotFoundException(String.valueOf(uri));
		return apk;}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the exact mode "r" passes, so "rw" or "w" throws.
		if (!"r".equals(mode)) throw new FileNotFoundException("read only: " + uri);
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);}

	@Override
	public String getType(Uri uri) {
		return MIME;}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
		final File apk;
		try { apk = file(uri);}
		catch (FileNotFoundException error) { return null;}

		// A null projection yields both columns: the name and the size in bytes.
		if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		final MatrixCursor rows = new MatrixCursor(projection, 1);
		final Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++)
			row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? apk.getName()
				:OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(apk.length())
				:  null;
		rows.addRow(row);
		return rows;}

	@Override
	public boolean onCreate() {
		// Nothing to set up, since folder() is resolved from the context on each call.
		return true;}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();}

	@Override
	public int delete(Uri uri, String selection, String[] arguments) {
		throw new UnsupportedOperationException();}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
		throw new UnsupportedOperationException();}}
