package com.ixdavo.catalogapp.arcanimator;

/**
 * defines one of two vertical diameters of a circle ({@code LEFT} and {@code RIGHT}).
 */
public enum Side {
    /**
     * defines right part of the circle.
     */
    RIGHT(0),
    /**
     * defines left part of the circle.
     */
    LEFT(1);

    /**
     * Integer code per side: RIGHT holds 0 and LEFT holds 1.
     */
    final int value;

    Side(int value) {
        this.value = value;
    }

}
