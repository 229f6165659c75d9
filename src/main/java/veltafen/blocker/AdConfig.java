/*
 * One static flag shared by every screen; nothing stores it, so each new process starts at false.
 */
package veltafen.blocker;

/**
 * Whether the screens show ads. MainActivity sets showAds once billing says the user is free, and
 * clears it after a purchase; until then no ads are shown.
 */
public class AdConfig {

    public static class AdFlags {
        public static boolean showAds = false;
    }
}
