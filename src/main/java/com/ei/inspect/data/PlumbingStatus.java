/*
 * Fixed set of six plumbing status values.
 */
package com.ei.inspect.data;

public enum PlumbingStatus {
	PROPER, IMPROPER, UNDETERMINED, DNE, FLEXHOSE, NO_PUMP
}
