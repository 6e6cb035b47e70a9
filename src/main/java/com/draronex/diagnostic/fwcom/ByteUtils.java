/*
 * Big-endian helpers for a binary layout. The static converters read short, int and long values
 * from byte runs and build NUL-terminated strings and blobs prefixed with a 2-byte length. Finder
 * reads those same shapes back through one mutable read position that every find, next and skip
 * call advances, so calls must follow the field order of the data. setSource or resetIndex rewinds
 * the position to the start offset.
 */
package com.draronex.diagnostic.fwcom;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ByteUtils {
    public static long byteArrayToLongEx(byte[] data) {
        // Reads up to the first 8 bytes as a big-endian number, so shorter input is right-aligned:
        // {0x01, 0x02} gives 0x0102 = 258. Bytes past the eighth are ignored.
        int count = 8 > data.length ? data.length : 8;
        long result = 0;
        for (int k = 0; k < count; k++) {
            result |= (data[k] & 0xffL) << ((count - 1 - k) * 8);
        }
        return result;
    }

    public static short convertToShort(byte[] values, int offset, int length) throws IndexOutOfBoundsException {
        if (values == null || values.length < offset + length || length < 2) {
            throw new IndexOutOfBoundsException();
        }
        // The high byte is sign-extended by the shift, but the short cast discards those bits, so
        // {0xFF, 0x10} gives 0xFF10 = -240.
        return (short)((values[offset] << 8) | (values[offset + 1] & 0xff));
    }

    public static int convertToInt(byte[] values, int offset, int length) throws IndexOutOfBoundsException {
        if (values == null || values.length < offset + length || length < 4) {
            throw new IndexOutOfBoundsException();
        }
        // The first byte is not masked, so its sign becomes the sign of the result: {0x80, 0, 0,
        // 0} gives Integer.MIN_VALUE.
        return (values[offset] << 24) |
                ((values[offset + 1] & 0xff) << 16) |
                ((values[offset + 2] & 0xff) << 8) |
                (values[offset + 3] & 0xff);
    }

    public static long convertToLong(byte[] values, int offset, int length) throws IndexOutOfBoundsException {
        if (values == null || values.length < offset + length || length < 8) {
            throw new IndexOutOfBoundsException();
        }
        return ((long)values[offset] << 56) |
                ((long)(values[offset + 1] & 0xff) << 48) |
                ((long)(values[offset + 2] & 0xff) << 40) |
                ((long)(values[offset + 3] & 0xff) << 32) |
                ((long)(values[offset + 4] & 0xff) << 24) |
                ((long)(values[offset + 5] & 0xff) << 16) |
                ((long)(values[offset + 6] & 0xff) << 8) |
                (values[offset + 7] & 0xff);
    }

    public static byte[] convertCStringBytes(String value) throws java.io.UnsupportedEncodingException
    {
        if (TextUtils.isEmpty(value)) {
            return new byte[] {0};
        }
        else {
            // The encoded bytes are copied into an array one byte longer, leaving a trailing 0 as
            // the terminator, so "ab" becomes {0x61, 0x62, 0}.
            byte[] temp = value.getBytes("UTF-8");
            byte[] rs = new byte[temp.length + 1];
            System.arraycopy(temp, 0, rs, 0, temp.length);
            rs[rs.length-1] = 0;
            return rs;
        }
    }

    public static byte[] convertCStringBytes(String value, String encoding) throws java.io.UnsupportedEncodingException
    {
        //默认用UTF-8编码
        if (TextUtils.isEmpty(encoding)){
            return convertCStringBytes(value);
        }else{
            if (TextUtils.isEmpty(value))
                return new byte[] {0};
            byte[] temp = value.getBytes(encoding);
            byte[] rs = new byte[temp.length + 1];
            System.arraycopy(temp, 0, rs, 0, temp.length);
            rs[rs.length-1] = 0;
            return rs;
        }
    }

    public static byte[] convertCBinary(byte[] value)
    {
        if ((value == null) || (value.length == 0)) {
            return new byte[] {0, 0};
        }

        byte[] rs = new byte[2+ value.length];
        // The length is written as two big-endian bytes before the data, so 300 bytes gives the
        // prefix {0x01, 0x2C}; only the low 16 bits of the length are kept. Finder.nextArray reads
        // this prefix back with nextShort.
        rs[0] = (byte)((value.length >> 8) & 0xff);
        rs[1] = (byte)(value.length & 0xff);
        System.arraycopy(value, 0, rs, 2, value.length);
        return rs;
    }

    public static byte[] convertCBinary(byte[] values, int offset, int length){
        if ((values == null) || (values.length == 0) ) {
            return new byte[] {0, 0};
        }
        // A range past the end yields the empty-blob encoding {0, 0} instead of throwing.
        if (values.length < offset + length) {
            return new byte[] {0, 0};
        }
        byte[] rs = new byte[2+ length];
        rs[0] = (byte)((length >> 8) & 0xff);
        rs[1] = (byte)(length & 0xff);
        System.arraycopy(values, offset, rs, 2, length);
        return rs;
    }

    /**
     * Sequential reader over a byte array. index is the absolute position of the next unread byte,
     * and sourceOffset is where resetIndex returns to.
     */
    public static class Finder
    {
        private byte[] source;
        private int sourceOffset;
        private int index;

        public Finder setSource(byte[] source,int offset){
            this.source = source;
            this.sourceOffset = offset;
            resetIndex();
            return this;
        }

        public Finder resetIndex(){
            this.index = this.sourceOffset;
            return this;
        }

        public Finder setIndex(int value){
            this.index = value;
            return this;
        }

        /**
         * Scans forward from index for value. On a hit it returns the position and leaves index
         * just past it; on a miss it leaves index at source.length, so later reads see no more
         * data. For example, source {5, 0, 7} read from 0 for value 0 returns 1 and leaves index
         * at 2.
         */
        public int findNextByte(byte value)
        {
            if ((source == null) || (source.length == 0)||(index>=source.length))
                return -1;

            do {
                if (source[index] == value) {
                    index += 1;
                    return index - 1;
                }
                index++;
            }while(index<source.length);

            return -1;
        }

        /**
         * Repeats findNextByte until it misses, so index ends at source.length. Returns null
         * rather than an empty array when nothing matches.
         */
        public Integer[] findNextAllByte(byte value)
        {
            ArrayList<Integer> positions = new ArrayList<Integer>();
            int temp=0;
            while(index < source.length){
                temp = findNextByte(value);
                if(temp>-1){
                    positions.add(temp);
                }else
                    break;
            }

            if (positions.size()==0)
                return null;
            Integer[] resultList=new Integer[positions.size()];
            positions.toArray(resultList);
            positions.clear();
            return resultList;
        }

        /**
         * Reads from index up to the next 0 and moves index past that 0, so consecutive calls walk
         * a run of C strings. With no terminator left, it returns "" and the cursor ends at
         * source.length.
         */
        public String nextCString(String encoding)
        {
            int start = index;
            int end;
            try {
                end = findNextByte((byte) 0);
                if (end < 0)
                    return "";
                int length = end - start;
                if (length == 0)
                    return "";
                byte[] temp = new byte[length];
                System.arraycopy(source, start, temp, 0, length);
                // a single control or space byte counts as an empty string
                if (length == 1 && temp[0] < 0x21)
                    return "";
                return new String(temp, encoding);
            }catch (java.io.UnsupportedEncodingException evt) {
                evt.printStackTrace();
                return "";
            }
        }

        public String nextCString()
        {
            return this.nextCString("UTF-8");
        }

        /**
         * Moves the cursor exactly as nextCString does, without decoding. Returns the string
         * length without its terminator, or 0 when no terminator remains.
         */
        public int skipNextCString()
        {
            int start = index;
            int end = findNextByte((byte) 0);
            return (end < 0) ? 0 : end - start;
        }

        public byte nextByte() throws IndexOutOfBoundsException
        {
            if ((source == null) || (source.length == 0)||(index >=source.length)) {
                throw new IndexOutOfBoundsException();
            }
            byte value = source[index];
            index++;
            return value;
        }

        public int nextShort() throws IndexOutOfBoundsException
        {
            if ((source == null) || (source.length == 0) ||(index + 2 >source.length)) {
                throw new IndexOutOfBoundsException();
            }
            // Both bytes are masked, so the result is unsigned in 0..65535: {0xFF, 0xFE} gives
            // 65534.
            int value = (((source[index] & 0xff) << 8) | (source[index + 1] & 0xff)) & 0xffff;
            index += 2;
            return value;
        }

        public long nextInt() throws IndexOutOfBoundsException
        {
            if ((source == null) || (source.length == 0) ||(index + 4 > source.length)) {
                throw new IndexOutOfBoundsException();
            }
            // The final 0xFFFFFFFFL mask widens the int to an unsigned value, so four 0xFF bytes
            // give 4294967295 instead of -1.
            long value = (((source[index] & 0xff) << 24) |
                    ((source[index + 1] & 0xff) << 16) |
                    ((source[index + 2] & 0xff) << 8) |
                    (source[index + 3] & 0xff)) &
                    0xFFFFFFFFl;
            index += 4;
            return value;
        }

        public long nextLong() throws IndexOutOfBoundsException {
            if ((source == null) ||
                    (source.length == 0) ||
                    (index + 8 > source.length)) {
                throw new IndexOutOfBoundsException();
            }
            long value = ((long) (source[index] & 0xff) << 56) |
                    ((long)(source[index + 1] & 0xff) << 48) |
                    ((long)(source[index + 2] & 0xff) << 40) |
                    ((long)(source[index + 3] & 0xff) << 32) |
                    ((long)(source[index + 4] & 0xff) << 24) |
                    ((long)(source[index + 5] & 0xff) << 16) |
                    ((long)(source[index + 6] & 0xff) << 8) |
                    source[index + 7] & 0xff;
            index += 8;
            return value;
        }

        public byte[] nextArray() throws IndexOutOfBoundsException {
            // If the prefix claims more bytes than remain, arraycopy throws after index has
            // already moved past the 2-byte prefix.
            int length = nextShort();
            byte[] values = new byte[length];
            if (length > 0) {
                System.arraycopy(source, index, values, 0, length);
                index += length;
            }
            return values;
        }

        public int skipNextArray() throws IndexOutOfBoundsException {
            // The payload is skipped without a bounds check, so a large prefix can leave index
            // beyond source.length. Later next calls then throw, and findNextByte returns -1.
            int length = nextShort();
            if (length > 0) {
                index += length;
            }
            return length;
        }
    }
}
