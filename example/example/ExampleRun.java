package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.BillingServer;
import standin.CrashReportServer;

/**
 * The start (mvn -B test -Pexample): both stand-ins, then the game's activity under Robolectric,
 * then each result that the game received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		HttpServer billing = BillingServer.start(Integer.getInteger("http.proxyPort"), System.out);
		HttpServer crash = CrashReportServer.start(80, new File("target/crash-reports"), System.out);
		try {
			// a dump that an earlier native crash left behind
			File dump = new File(RuntimeEnvironment.getApplication().getFilesDir(), "example.dmp");
			Files.write(dump.toPath(), "MDMP".getBytes());
			Robolectric.buildActivity(GameActivity.class).setup();
			List<ShadowLog.LogItem> results = ShadowLog.getLogsForTag("IAPWrapper");
			// Waits up to 200 × 50 ms = 10 s for two results (products, then payment) and for the
			// dump to be deleted after its upload.
			for (int i = 0; i < 200 && (results.size() < 2 || dump.exists()); i++) {
				// Posted main-looper work runs only when idled here.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
				results = ShadowLog.getLogsForTag("IAPWrapper");
			}
			for (ShadowLog.LogItem result : results) {
				System.out.println("game received: " + result.msg);
			}
		} finally {
			billing.stop(0);
			crash.stop(0);
		}
	}
}
