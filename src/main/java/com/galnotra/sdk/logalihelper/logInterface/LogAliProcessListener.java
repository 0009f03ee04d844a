/*
 * Both methods return string-to-string maps, so the host must turn any number or flag into text.
 */
package com.galnotra.sdk.logalihelper.logInterface;

import java.util.Map;

/**
 * Supplied by the host to add its own fields to the logs: the common report fields and the
 * fields of the install event.
 */
public interface LogAliProcessListener {

    Map<String, String> buildingLLHReportArgs();

    Map<String, String> buildingInstallArgs();
}
