// Stand-in for the cocos2d-x engine's Cocos2dxHelper, which no registry serves: there is no
// engine store here, so every key reads as its default.
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	public static int getIntegerForKey(String key, int defaultValue) {
		return defaultValue;
	}
}
