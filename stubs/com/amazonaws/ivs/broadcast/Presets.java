// Stand-in for the IVS broadcast SDK's preset configurations.
package com.amazonaws.ivs.broadcast;

public class Presets {
    public static class Configuration {
        public static final BroadcastConfiguration STANDARD_PORTRAIT = new BroadcastConfiguration();
    }
}
