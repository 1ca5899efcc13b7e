// Stand-in for the cocos2d-x plug-in framework's IAP interface, which no registry serves:
// only the methods that IAPVelritix implements.
package org.cocos2dx.plugin;

import java.util.ArrayList;
import java.util.Hashtable;

public interface InterfaceIAP {

	public void configDeveloperInfo(Hashtable<String, String> cpInfo);

	public void payForProduct(Hashtable<String, String> info);

	public void loadProducts(ArrayList<String> skuList);

	public void setDebugMode(boolean debug);

	public String getSDKVersion();

	public String getPluginVersion();
}
