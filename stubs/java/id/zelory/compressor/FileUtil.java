/*
 * Names the copy by the provider's display name, else the Uri's last segment, else "imagen", cut
 * to its last path part; a file Uri already pointing at the copy is returned as is.
 */
package id.zelory.compressor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Compressor's FileUtil: copies what a file:// or content:// Uri points at into a
 * file of the app's cache, under the same name, so it can be read as a plain file.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static File from(Context context, Uri uri) throws IOException {
        File copia = new File(context.getCacheDir(), nombre(context, uri));
        if ("file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalFile().equals(copia.getCanonicalFile())) {
            return copia;
        }
        try (InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath()) : context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copia)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        return copia;
    }

    private static String nombre(Context context, Uri uri) {
        String nombre = null;
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) nombre = cursor.getString(0);
            } catch (RuntimeException e) {
                nombre = null;
            }
        }
        if (nombre == null) nombre = uri.getLastPathSegment();
        return nombre == null || nombre.isEmpty() ? "imagen" : new File(nombre).getName();
    }
}
