// Stand-in for the RTC SDK's picture type: 0 a frame that is not a key frame, 1 a key frame.
package com.ss.bytertc.engine.data;

public enum VideoPictureType {
    NON_KEY_FRAME(0),
    KEY_FRAME(1);

    private final int value;

    VideoPictureType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static VideoPictureType fromId(int id) {
        for (VideoPictureType type : values()) {
            if (type.value == id) {
                return type;
            }
        }
        return null;
    }
}
