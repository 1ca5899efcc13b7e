/*
 * Replays a cocos2d-x game's start in onCreate. Dump files go to the crash manager first; then the
 * IAP plug-in is built on this activity, given a developer key, asked for two products and told to
 * pay for one.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.cocos2dx.cpp.NativeCrashManager;
import org.cocos2dx.plugin.IAPVelritix;

/**
 * The game's part, as a cocos2d-x game's activity plays it at start: crash dumps first, then the
 * IAP plug-in.
 */
public class GameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before handleDumpFiles, because with FILES_PATH left null nothing is sent.
		NativeCrashManager.FILES_PATH = getFilesDir().getPath();
		NativeCrashManager.handleDumpFiles(this);

		IAPVelritix iap = new IAPVelritix(this);
		Hashtable<String, String> cpInfo = new Hashtable<String, String>();
		cpInfo.put("VelritixKey", "example-key");
		iap.configDeveloperInfo(cpInfo);
		iap.loadProducts(new ArrayList<String>(Arrays.asList("com.game.10k_coins", "com.game.2m_coins")));
		Hashtable<String, String> product = new Hashtable<String, String>();
		product.put("productId", "com.game.10k_coins");
		iap.payForProduct(product);
	}
}
