// Stand-in for the IVS broadcast SDK's session configuration (unused by the plain session).
package com.amazonaws.ivs.broadcast;

public class BroadcastConfiguration {
}
