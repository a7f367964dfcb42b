/*
 * Stand-in for the youmi banner ad SDK's size constant, which is not rebuilt here.
 */
package net.youmi.android.banner;

public class AdSize {
    public static final AdSize FIT_SCREEN = new AdSize();
}
