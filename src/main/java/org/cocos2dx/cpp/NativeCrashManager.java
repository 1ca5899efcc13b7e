/*
 * Looks for native crash dumps ending in ".dmp" under FILES_PATH and starts one background thread
 * per dump. Each thread posts a multipart request carrying the dump, the stored user id and the
 * key=value lines of an optional ".extra" file, then asks the activity to delete both names.
 * FILES_PATH must be set before handleDumpFiles is called; while it is null, nothing is uploaded.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * This class will handle native code crashes. Every ".dmp" file found in
 * FILES_PATH is uploaded together with the entries of its ".extra" file and
 * then deleted.
 * 
 */
public class NativeCrashManager {

	// Points to where the dump files get stored
	public static String FILES_PATH = null;

	/**
	 * Returns as soon as the threads are started, so uploads run at the same time and finish after
	 * this call.
	 */
	public static void handleDumpFiles(Activity context) {
		Log.d("crash", "Handling Dump Files");
		String[] filenames = searchForDumpFiles();
		for (String filename : filenames) {
			Log.d("crash", "Found file " + filename);
			uploadDumpAndLog(context, filename);
		}
	}

	/**
	 * The request runs on its own thread so the caller is not blocked by network I/O.
	 */
	public static void uploadDumpAndLog(final Activity context, final String filename) {
		new Thread() {
			@Override
			public void run() {
				try {
					Log.d("crash","Uploading inside thread now");
					DefaultHttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost("http://reports.example/crash");

					MultipartEntity entity = new MultipartEntity();

					File attachment = new File(FILES_PATH, filename);

					entity.addPart("attachment0", new FileBody(attachment));

					// Sends the integer stored under "crispy_userid" as text, or "-1" when none is
					// stored.
					entity.addPart("userid", new StringBody(Integer.toString(Cocos2dxHelper.getIntegerForKey("crispy_userid", -1))));

					// Look for extra info
					File extra = new File(FILES_PATH, filename + ".extra");
					if (extra.exists()) {

						try {

							BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(extra)));
							String line;
							while ((line = br.readLine()) != null) {
								// Only lines with exactly one '=' become parts. For example, "ver
								// = 2" gives part "ver" with value "2", while "a=b=c", "key=" or a
								// line without '=' is skipped.
								String[] sp = line.split("=");
								if (sp.length == 2) {
									entity.addPart(sp[0].trim(), new StringBody(sp[1].trim()));
								}
							}
							br.close();
						} catch (Throwable er) {

							// A read failure adds its message as an "error" part instead of
							// stopping the upload.
							entity.addPart("error", new StringBody(er.getMessage()));
						}
					}

					post.setEntity(entity);
					client.execute(post);
					client.getConnectionManager().shutdown();
					Log.d("crash","Uploading done");
				} catch (Exception e) {
					Log.e("crash","Got Error",e);
				}
				finally {
					// Runs after both a successful and a failed upload; exceptions from deletion
					// are ignored.
					try {
						context.deleteFile(filename);
						context.deleteFile(filename + ".extra");
					} catch (Exception e) {
					}

				}
			}
		}.start();
	}

	private static String[] searchForDumpFiles() {
		if (FILES_PATH != null) {
			File targetdir = new File(FILES_PATH + "/");
			Log.d("crash", targetdir.getAbsolutePath());
			// mkdir returns false when the directory already exists, hence the extra exists()
			// check. The returned names are relative to FILES_PATH.
			boolean created = targetdir.mkdir();
			if (created || targetdir.exists()) {
				FilenameFilter filter = new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".dmp");
					}
				};

				return targetdir.list(filter);
			}
		}

		// An empty array lets handleDumpFiles loop without a null check.
		return new String[0];
	}
}
