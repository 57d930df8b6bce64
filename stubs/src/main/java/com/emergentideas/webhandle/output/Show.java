/* Stand-in for webhandle's Show: a redirect to the url. */
package com.emergentideas.webhandle.output;

public class Show {

	protected String url;
	
	public Show(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
}
