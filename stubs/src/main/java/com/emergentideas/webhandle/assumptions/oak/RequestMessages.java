/* Stand-in for webhandle's RequestMessages: the messages that a request's page shows. */
package com.emergentideas.webhandle.assumptions.oak;

import java.util.ArrayList;
import java.util.List;

public class RequestMessages {

	protected List<String> successMessages = new ArrayList<String>();
	
	public List<String> getSuccessMessages() {
		return successMessages;
	}
}
