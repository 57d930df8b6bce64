/* Stand-in for webhandle's NoResponse: the handler has written the response itself. */
package com.emergentideas.webhandle.output;

public class NoResponse {
}
