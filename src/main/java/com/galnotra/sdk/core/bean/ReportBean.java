/*
 * Because reportTrac is an int, a missing "report_trac" key reads as 0 rather than null.
 */
package com.galnotra.sdk.core.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Report settings of the park way config ("report"). Fields missing from the JSON stay
 * unset.
 */
public class ReportBean implements Serializable {

    @SerializedName("report_trac")
    private int reportTrac;

    public int getReportTrac() {
        return reportTrac;
    }
}
