package com.galnotra.sdk.base.model;

import java.io.Serializable;

/**
 * Weibo share payload of the domestic build. This build has no Weibo share strategy, so the object
 * is only passed through the share calls.
 */
public class WBWebObject implements Serializable {
}
