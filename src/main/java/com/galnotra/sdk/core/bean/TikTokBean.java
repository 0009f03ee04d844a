package com.galnotra.sdk.core.bean;

import java.io.Serializable;

/**
 * TikTok settings of the park way config ("tiktok"). Nothing reads them,
 * so no field is declared.
 */
public class TikTokBean implements Serializable {
}
