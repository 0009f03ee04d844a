// Stand-in for Fresco (com.facebook.drawee.controller.AbstractDraweeControllerBuilder): only passed along here.
package com.facebook.drawee.controller;

/**
 * Empty here; Fresco's builder is generic and builds controllers.
 */
public abstract class AbstractDraweeControllerBuilder {
}
