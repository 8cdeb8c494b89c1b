package com.brirador.basketserver;

/**
 * The state of a node in a high-availability pair, as elected by HAStateController.
 * getValue() is the wire value carried in the heartbeats.
 **/
public enum HAState {

    UNKNOWN(0),
    DISCOVERY(1),
    PRIMARY(2),
    SECONDARY(3),
    UNPLUGGED_PRIMARY(4),
    UNPLUGGED_SECONDARY(5),
    TERMINATE(6);

    private final int value;

    private HAState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    //Never returns null: an unknown value gives UNKNOWN.
    public static HAState fromInt(int value) {
        for (HAState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
