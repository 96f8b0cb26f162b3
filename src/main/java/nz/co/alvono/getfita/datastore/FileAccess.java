/*
 * Static helpers for files in the app's private files directory, found through GetFita.context(),
 * so the Application must already exist. File names are joined to the directory path with "/".
 * clean and zapProgress delete matching .json files, write replaces a file's contents and read
 * returns them as one string.
 */
package nz.co.alvono.getfita.datastore;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import nz.co.alvono.getfita.app.GetFita;

public class FileAccess {

	public static void clean() {
		Context context = GetFita.context();
		File mainDir = context.getFilesDir();
		File[] files = mainDir.listFiles();
		for (File file : files) {
			// The extension test ignores case, so this removes every JSON file Store keeps,
			// including sync, times, messages and progression files.
			if(file.getName().toLowerCase().endsWith(".json")) {
				file.delete();
			}
		}
	}

	public static void zapProgress() {
		File mainDir = GetFita.context().getFilesDir();
		File[] files = mainDir.listFiles();
		for (File file : files) {
			// Unlike clean, this match is case-sensitive and removes only progression files.
			if(file.getName().startsWith("progression")&&file.getName().endsWith(".json")) {
				file.delete();
			}
		}
	}

	public static void write(String file, String data) {
		File mainDir = GetFita.context().getFilesDir();
		// If opening or writing fails the error is only logged, and the writer is still closed.
		try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(mainDir.getAbsolutePath() + "/" + file))) {
			outputStreamWriter.write(data);
		} catch (Exception e) {
			Log.d(GetFita.GF, "FileAccess write failed", e);
		}
	}

	public static boolean exists(String file) {
		File mainDir = GetFita.context().getFilesDir();
		return new File(mainDir.getAbsolutePath()+"/"+file).exists();
	}

	/**
	 * Lines are appended without separators because readLine drops line endings; a missing file or
	 * any read error returns "", which callers treat as no data.
	 */
	public static String read(String file) {
		String ret = "";
		File mainDir = GetFita.context().getFilesDir();

		try (InputStream inputStream = new FileInputStream(mainDir + "/" + file)) {

			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String receiveString = "";
			StringBuilder stringBuilder = new StringBuilder();
			while ((receiveString = bufferedReader.readLine()) != null) {
				stringBuilder.append(receiveString);

			}
			ret = stringBuilder.toString();
		} catch (Exception e) {
		}
		return ret;
	}
}
