/*
 * Pairs a request id with the Location it produced, and also holds a static routine that turns a
 * string into another of the same length by XOR with a key stream. decrypt builds a shared table
 * array on first use through initTables, which fills substitution and lookup tables, expands a
 * 16-byte key into 44 words and then calls findCallerIndex to choose which stack frame seeds the
 * stream. The seed comes from the class and method name of that frame, so the same input gives
 * different output for different callers.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

public class SingleLocationResult {
    /**
     * Shared state built once by initTables: slot 0 the byte substitution table, 1 to 4 the
     * rotated lookup tables, 5 the 44 expanded key words, 6 four base words, 7 the stack frame
     * depth; null until first use.
     */
    private static Object[] tables;

    public int requestId;
    public Location location;
    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

    /**
     * Since every char is XORed with the stream, calling this again from the same caller on the
     * output gives back the input; the result always has the input's length.
     */
    static final String decrypt(String json) {
        if ((tables == null)) initTables();
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // the key stream is seeded by the calling class and method
        int method_id = (stack[(Integer) tables[7]].getClassName() + stack[(Integer) tables[7]].getMethodName()).hashCode();
        int cur = 0, t = 0, i = -1;
        int[] keyBase = (int[]) tables[6];
        // The seed is XORed into all four base words, forming the first 128-bit input block.
        int w0 = keyBase[0] ^ method_id;
        int w1 = keyBase[1] ^ method_id;
        int w2 = keyBase[2] ^ method_id;
        int w3 = keyBase[3] ^ method_id;
        int[] encStr = (int[]) tables[5];
        int[] encTable0 = (int[]) tables[1];
        int[] encTable1 = (int[]) tables[2];
        int[] encTable2 = (int[]) tables[3];
        int[] encTable3 = (int[]) tables[4];

        byte[] rtn_t = (byte[]) tables[0];
        char[] rtn = json.toCharArray();
        // The body runs only once: t is set after success and after any exception, and in the
        // failing case chars from the failing index onward stay unchanged.
        while (t == 0) {
            try {
                int len = rtn.length;

                for (i = 0; i < len; i++) {
                    int remainder = i % 8;
                    // a new block of key stream every 8 chars
                    if (remainder == 0) {
                        // Each block starts from the previous block's output words, so block n
                        // depends on all earlier ones; key words 0 to 3 are XORed in first.
                        int s0 = encStr[0] ^ w0;
                        int s1 = encStr[1] ^ w1;
                        int s2 = encStr[2] ^ w2;
                        int s3 = encStr[3] ^ w3;
                        cur = 4;
                        // Each pass does two table rounds using eight key words; cur takes 4, 12,
                        // 20 and 28, giving eight rounds, then one more follows at 36 and a
                        // substitution-only round at 40, ending at the 44th key word.
                        while (cur < 36) {
                            int a = encTable0[s0 & 0xFF] ^ encTable1[(s1 >> 8) & 0xFF] ^ encTable2[(s2 >> 16) & 0xFF] ^ encTable3[(s3 >>> 24)] ^ encStr[cur];
                            int b = encTable0[s1 & 0xFF] ^ encTable1[(s2 >> 8) & 0xFF] ^ encTable2[(s3 >> 16) & 0xFF] ^ encTable3[(s0 >>> 24)] ^ encStr[cur + 1];
                            int c = encTable0[s2 & 0xFF] ^ encTable1[(s3 >> 8) & 0xFF] ^ encTable2[(s0 >> 16) & 0xFF] ^ encTable3[(s1 >>> 24)] ^ encStr[cur + 2];
                            int d = encTable0[s3 & 0xFF] ^ encTable1[(s0 >> 8) & 0xFF] ^ encTable2[(s1 >> 16) & 0xFF] ^ encTable3[(s2 >>> 24)] ^ encStr[cur + 3];
                            cur = cur + 4;

                            s0 = encTable0[a & 0xFF] ^ encTable1[(b >> 8) & 0xFF] ^ encTable2[(c >> 16) & 0xFF] ^ encTable3[(d >>> 24)] ^ encStr[cur];
                            s1 = encTable0[b & 0xFF] ^ encTable1[(c >> 8) & 0xFF] ^ encTable2[(d >> 16) & 0xFF] ^ encTable3[(a >>> 24)] ^ encStr[cur + 1];
                            s2 = encTable0[c & 0xFF] ^ encTable1[(d >> 8) & 0xFF] ^ encTable2[(a >> 16) & 0xFF] ^ encTable3[(b >>> 24)] ^ encStr[cur + 2];
                            s3 = encTable0[d & 0xFF] ^ encTable1[(a >> 8) & 0xFF] ^ encTable2[(b >> 16) & 0xFF] ^ encTable3[(c >>> 24)] ^ encStr[cur + 3];
                            cur = cur + 4;
                        }

                        int a = encTable0[s0 & 0xFF] ^ encTable1[(s1 >> 8) & 0xFF] ^ encTable2[(s2 >> 16) & 0xFF] ^ encTable3[(s3 >>> 24)] ^ encStr[cur];
                        int b = encTable0[s1 & 0xFF] ^ encTable1[(s2 >> 8) & 0xFF] ^ encTable2[(s3 >> 16) & 0xFF] ^ encTable3[(s0 >>> 24)] ^ encStr[cur + 1];
                        int c = encTable0[s2 & 0xFF] ^ encTable1[(s3 >> 8) & 0xFF] ^ encTable2[(s0 >> 16) & 0xFF] ^ encTable3[(s1 >>> 24)] ^ encStr[cur + 2];
                        int d = encTable0[s3 & 0xFF] ^ encTable1[(s0 >> 8) & 0xFF] ^ encTable2[(s1 >> 16) & 0xFF] ^ encTable3[(s2 >>> 24)] ^ encStr[cur + 3];

                        cur = cur + 4;

                        // The last round uses the plain substitution table with no lookup mixing;
                        // its words replace w0 to w3 and serve as the stream for the next eight
                        // chars.
                        w0 = (((rtn_t[a & 0xFF] & 0xFF) ^ (((rtn_t[(b >> 8) & 0xFF] & 0xFF) << 8) ^ ((rtn_t[(c >> 16) & 0xFF] & 0xFF) << 16) ^ (rtn_t[d >>> 24] << 24))) ^ encStr[cur + 0]);
                        w1 = (((rtn_t[b & 0xFF] & 0xFF) ^ (((rtn_t[(c >> 8) & 0xFF] & 0xFF) << 8) ^ ((rtn_t[(d >> 16) & 0xFF] & 0xFF) << 16) ^ (rtn_t[a >>> 24] << 24))) ^ encStr[cur + 1]);
                        w2 = (((rtn_t[c & 0xFF] & 0xFF) ^ (((rtn_t[(d >> 8) & 0xFF] & 0xFF) << 8) ^ ((rtn_t[(a >> 16) & 0xFF] & 0xFF) << 16) ^ (rtn_t[b >>> 24] << 24))) ^ encStr[cur + 2]);
                        w3 = (((rtn_t[d & 0xFF] & 0xFF) ^ (((rtn_t[(a >> 8) & 0xFF] & 0xFF) << 8) ^ ((rtn_t[(b >> 16) & 0xFF] & 0xFF) << 16) ^ (rtn_t[c >>> 24] << 24))) ^ encStr[cur + 3]);
                    }
                    // Each 32-bit word covers two chars: even positions take its top 16 bits, odd
                    // positions its low 16 bits, cut to a char by the cast; for example i = 13
                    // gives remainder 5 and uses the low half of w2.
                    switch (remainder) {
                        case 0:
                            rtn[i] = (char) ((w0 >> 16) ^ rtn[i]);
                            break;
                        case 1:
                            rtn[i] ^= w0;
                            break;
                        case 2:
                            rtn[i] = (char) ((w1 >> 16) ^ rtn[i]);
                            break;
                        case 3:
                            rtn[i] ^= w1;
                            break;
                        case 4:
                            rtn[i] = (char) ((w2 >> 16) ^ rtn[i]);
                            break;
                        case 5:
                            rtn[i] ^= w2;
                            break;
                        case 6:
                            rtn[i] = (char) ((w3 >> 16) ^ rtn[i]);
                            break;
                        case 7:
                            rtn[i] ^= w3;
                            break;
                    }
                }
                t = 1;
            } catch (Exception e) {
                t = 1;
            }

        }
        return new String(rtn);
    }


    // stores the stack depth of the frame whose class and method name match the lookup hash
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            // Depth 3 is kept when no frame matches or the whole lookup throws.
            tables[7] = 3;
            // Index 0 is skipped and the first matching frame wins.
            for (int i = 1, j = frames.length; i < j; i++) {
                StringBuilder sign = new StringBuilder();
                try {
                    sign.append(frames[i].getClassName()).append(frames[i].getMethodName());
                } catch (Exception e) {
                    tables[7] = 4;
                }
                if (sign.toString().hashCode() == -1416788005) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = 3;
        }
    }

    /**
     * Rotates right by shift bits, because a negative shift count is taken modulo 32;
     * rotate(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotate(int i, int shift) {
        int high = (i + shift) >> 24;
        return (i >>> shift) | (i << -shift);
    }

    /**
     * All tables are built in locals and published in one array before the frame search, which
     * writes slot 7 and so needs the array in place.
     */
    private static final void initTables() {
        int i, cur = 0;

        int exp[] = new int[256], rcon[] = new int[30];

        byte sbox[] = new byte[256];

        int enc0[] = new int[256], enc1[] = new int[256], enc2[] = new int[256], enc3[] = new int[256];

        byte[] code_key = new byte[16];

        int key[] = new int[44];

        int ins_w = 1;

        // exp[n] is the n-th power of 3 in the byte field: each step XORs the value with its
        // double, where doubling reduces by 0x11B once bit 7 is set; exp[1] = 3, exp[2] = 5.
        while (cur < 256) {
            exp[cur] = ins_w;
            ins_w ^= (ins_w << 1) ^ ((ins_w >>> 7) * 0x11B);
            cur++;
        }

        // Zero has no inverse, so its entry is set directly; the loop maps exp[i] through its
        // inverse exp[255 - i], then a fixed shift-and-XOR with 0x63.
        sbox[0] = (byte) 0x63;
        try {
            for (i = 0; i < 255; i++) {
                int s = exp[255 - i];
                s |= s << 8;
                sbox[exp[i]] = (byte) (s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63);
            }

            // Each entry packs the substituted byte s twice, its double x, and s ^ x; the next
            // three tables hold the same word rotated left by 8, 16 and 24 bits, so one lookup per
            // table does substitution and mixing together.
            for (i = 0; i < 256; i++) {
                int s = sbox[i] & 0xFF;
                int x = (s << 1) ^ ((s >>> 7) * 0x11B);
                int quad = ((s ^ x) << 24) ^ (s << 16) ^ (s << 8) ^ x;
                enc0[i] = quad;
                enc1[i] = quad << 8 | quad >>> -8;
                enc2[i] = quad << 16 | quad >>> -16;
                enc3[i] = quad >>> -24 | quad << 24;
            }

            ins_w = 1;
            // Round constants are successive doublings from 1; the expansion below reads only the
            // first ten.
            for (i = 0; i < 30; i++) {
                rcon[i] = ins_w;
                ins_w = (ins_w << 1) ^ ((ins_w >>> 7) * 0x11B);
            }
        } catch (Exception e) {
        }

        // Packs the 16 key bytes little-endian into words 0 to 3; the four post-increments advance
        // i by four per statement.
        for (i = 0; i < 16; ) key[i >> 2] = ((code_key[i++] & 0xFF) | ((code_key[i++] & 0xFF) << 8) | ((code_key[i++] & 0xFF) << 16) | (code_key[i++] << 24));

        // Each new word is the word four back XORed with the previous one; at every fourth index
        // that previous word is first rotated by a byte, substituted and XORed with a round
        // constant.
        for (i = 4; i < 44; i++) {
            int k = key[(i - 1)];
            if ((i % 4) == 0) {
                k = substitute(sbox, rotate(k, 8));
                k ^= rcon[(i / 4 - 1)];
            }
            key[i] = key[(i - 4)] ^ k;
        }

        int[] file_key = new int[4];
        // Slot 7 stays null until findCallerIndex stores a depth, which decrypt then casts to
        // Integer.
        tables = new Object[]{sbox, enc0, enc1, enc2, enc3, key, file_key, null};
        findCallerIndex();
    }

    /**
     * Substitutes each of the four bytes through sbox in place; the top byte's sign extension is
     * discarded by the shift left by 24.
     */
    private static final int substitute(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return (sbox[word & 0xFF] & 0xFF) | ((sbox[(word >> 8) & 0xFF] & 0xFF) << 8) | ((sbox[(word >> 16) & 0xFF] & 0xFF) << 16) | (sbox[word >> 24 & 0xFF] << 24);
        } catch (Exception e) {
        }
        try {
            return sbox[(word & 0x7F)] >> 8;
        } catch (Exception e) {
        }
        return fallback;
    }


}
