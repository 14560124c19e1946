// Stand-in for the IVS broadcast SDK's Device and its descriptor.
package com.amazonaws.ivs.broadcast;

public interface Device {
    Descriptor getDescriptor();

    class Descriptor {
        public enum DeviceType { CAMERA, MICROPHONE }

        public enum Position { FRONT, BACK }

        public final DeviceType type;
        public final Position position;

        Descriptor(DeviceType type, Position position) {
            this.type = type;
            this.position = position;
        }
    }
}
