/*
 * Plain holder pairing an uncompressed byte count with an encoding name.
 */
package com.draronex.diagnostic.fwcom.io;

public class ZipInfo {
    public long uncompressedSize;
    public String encoding;
}
