/*
 * Holds a single int id, ic_launcher, as a compile-time constant.
 */
package app.core;

public final class DrawableResources {
    public static final int ic_launcher = 0x7f0c0001;
}
