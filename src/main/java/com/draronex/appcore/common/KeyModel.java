/*
 * Pairs an integer key with an array of integer parameters, with no checks.
 */
package com.draronex.appcore.common;

public class KeyModel {
    public int key;
    public int[] parameters;
}
