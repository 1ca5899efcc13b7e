package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CrashReportServer;

/** The game's start: FILES_PATH set to its files folder, then handleDumpFiles. */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashManagerTest {

	/**
	 * A fresh folder per test where the server keeps each request body, so a test counts only its
	 * own uploads.
	 */
	@Rule
	public TemporaryFolder reports = new TemporaryFolder();

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private HttpServer server;
	private Activity activity;
	private File dump;
	private File extra;

	@Before
	public void setUp() throws Exception {
		server = CrashReportServer.start(80, reports.getRoot(), new PrintStream(printed, true));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dump = new File(activity.getFilesDir(), "one.dmp");
		extra = new File(activity.getFilesDir(), "one.dmp.extra");
		// Holds a zero and a 0xff byte, so the attachment check shows raw bytes arriving
		// unchanged.
		Files.write(dump.toPath(), new byte[] { 'M', 'D', 0, 1, (byte) 0xff });
		// Three lines: a spaced pair, a value that itself holds '=', and one with no '='. The
		// first test expects only part k from them, so the other two add no part.
		Files.write(extra.toPath(), "k = v\na=b=c\nnoeq\n".getBytes(StandardCharsets.UTF_8));
	}

	@After
	public void tearDown() {
		server.stop(0);
		NativeCrashManager.FILES_PATH = null;
	}

	/** The value of the named part in a multipart body. */
	private static String part(String body, String name) {
		// DOTALL lets .*? cross line ends. The value is what lies between the blank line after the
		// part's headers and the CRLF before the next boundary.
		Matcher m = Pattern.compile("name=\"" + name + "\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(body);
		return m.find() ? m.group(1) : null;
	}

	private void uploadAndAwaitDeletion() throws InterruptedException {
		NativeCrashManager.FILES_PATH = activity.getFilesDir().getPath();
		NativeCrashManager.handleDumpFiles(activity);
		// Polls 200 times at 50 ms, about ten seconds, for the deletion that follows the upload.
		for (int i = 0; i < 200 && (dump.exists() || extra.exists()); i++) {
			Thread.sleep(50);
		}
		assertFalse(dump.exists());
		assertFalse(extra.exists());
	}

	@Test
	public void uploadsDumpWithUserIdAndWellFormedExtrasThenDeletesBoth() throws Exception {
		uploadAndAwaitDeletion();

		File[] bodies = reports.getRoot().listFiles();
		assertEquals(1, bodies.length);
		// ISO-8859-1 maps each byte to one char, so the binary attachment survives the trip to
		// String and back.
		String body = new String(Files.readAllBytes(bodies[0].toPath()), StandardCharsets.ISO_8859_1);
		assertArrayEquals(new byte[] { 'M', 'D', 0, 1, (byte) 0xff },
				part(body, "attachment0").getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("-1", part(body, "userid"));
		assertEquals("v", part(body, "k"));
		assertTrue(printed.toString(), printed.toString().contains("parts [attachment0, userid, k]\n"));
	}

	@Test
	public void unreadableExtraStillSendsDumpWithErrorPart() throws Exception {
		extra.delete();
		// A directory in place of the extra file cannot be read as one, which makes the upload
		// carry an error part instead of extras.
		extra.mkdir();
		uploadAndAwaitDeletion();
		assertTrue(printed.toString(), printed.toString().contains("parts [attachment0, userid, error]\n"));
	}

	@Test
	public void withoutFilesPathSendsNothing() throws Exception {
		NativeCrashManager.handleDumpFiles(activity);
		// With nothing to poll for, a fixed half second gives any stray upload time to show.
		Thread.sleep(500);
		assertTrue(dump.exists());
		assertEquals(0, reports.getRoot().listFiles().length);
	}
}
