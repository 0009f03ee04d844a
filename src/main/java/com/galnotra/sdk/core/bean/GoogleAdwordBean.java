package com.galnotra.sdk.core.bean;

import java.io.Serializable;

/**
 * Ad conversion settings of the park way config ("google_adword"). Nothing reads them,
 * so no field is declared.
 */
public class GoogleAdwordBean implements Serializable {
}
