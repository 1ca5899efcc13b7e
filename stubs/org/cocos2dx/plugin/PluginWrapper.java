// Stand-in for the cocos2d-x plug-in framework's PluginWrapper, which no registry serves:
// runs a plug-in's work on the app's main thread, as the engine does.
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {

	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
