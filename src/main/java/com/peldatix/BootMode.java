package com.peldatix;

/**
 * The class of boot mode.
 * */
public final class BootMode {
    /** The initial mode. */
    public final static int Init = 0;
    /**
     * Distinct plain int codes, not an enum; compare by value.
     */
    public final static int Boot = 1;
    public final static int Application = 2;
}
