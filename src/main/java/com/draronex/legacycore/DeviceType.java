package com.draronex.legacycore;

/**
 * Box families; Unknown stands for any device not matched to one of the others.
 */
public enum DeviceType {
    TOYOTA, // Toyota diagnosis server or other toyota only boxes.
    KC100, // KC100
    KC501, // KC501，KC600，KC601，
    Unknown // unknown devices.
}
