/*
 * Outcomes of an inspection; stored by ordinal, so their order matters.
 */
package com.ei.inspect.data;

public enum InspectionResult {
	PASS, FAIL, FOLLOWUP, UNINSPECTED
}
