/* Stand-in for webhandle's WebAppLocation: the app's root is the working directory, or the system property appRoot. */
package com.emergentideas.webhandle;

public class WebAppLocation {

	public WebAppLocation(Location location) {
	}
	
	public String getAppRootLocationOnDisk() {
		return System.getProperty("appRoot", System.getProperty("user.dir"));
	}
}
