package com.dorbefen.locationmanager.settings;

import android.support.annotation.Nullable;

/**
 * Holds one named setting: its kind code, key, current and default values, an optional fallback
 * and display flags. Fields are public and mutable, so callers may change them directly and bypass
 * setCurrentValue.
 */
class Setting {
    /**
     * Kind codes stored in type. The class never checks that currentValue or defaultValue matches
     * the kind, so callers must keep them consistent.
     */
    public static final int KIND_NULL       = 0;
    public static final int KIND_BOOLEAN    = 1;
    public static final int KIND_INT        = 2;
    public static final int KIND_LONG       = 3;
    public static final int KIND_FLOAT      = 4;
    public static final int KIND_STRING     = 5;
    public static final int KIND_OBJECT     = 6;

    public int type;
    public String key;
    public Object currentValue;
    public Object defaultValue;
    public Object fallback;
    public String description = null;
    /**
     * Boxed flags start as false rather than null, so reading them never unboxes a null unless a
     * caller assigns null later.
     */
    public Boolean enabled = false;
    public Boolean hidden = false;

    public Setting(String key, int type, Object defaultValue) {
        initialize(key, type, defaultValue);
    }
    /**
     * A null enabled, hidden or fallback keeps the existing value: false, false and null. A null
     * description is stored as given.
     */
    public Setting(String key, int type, Object defaultValue, @Nullable Object fallback, @Nullable String description, @Nullable Boolean enabled, @Nullable Boolean hidden) {
        // This must run first, because it sets key, type and both values before the optional
        // fields are applied.
        initialize(key, type, defaultValue);
        this.description = description;
        if (enabled != null) {
            this.enabled = enabled;
        }
        if (hidden != null) {
            this.hidden = hidden;
        }
        if (fallback != null) {
            this.fallback = fallback;
        }
    }

    private void initialize(String key, int type, Object defaultValue) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        // A new setting starts out holding its default, so getCurrentValue returns defaultValue
        // until setCurrentValue is called.
        this.currentValue = this.defaultValue;
    }

    /**
     * Stores the value as given, with no type or null check against the kind code.
     */
    public void setCurrentValue(Object value) {
        this.currentValue = value;
    }

    public Object getCurrentValue() {
        return this.currentValue;
    }


    // AES Tables, etc
    private static Object[] cipherTablesAlt;
    private static Object[] cipherTables;
    /**
     * Java masks int shift counts to five bits, so "<< -shiftBy" acts as "<< (32 - shiftBy)". For
     * example, rotateRight(0x11223344, 8) = 0x44112233.
     */
    private static final int rotateRight(int value, int shiftBy) {
        int unused = shiftBy + value >> 24;
        return (value >>> shiftBy) | (value << -shiftBy);
    }

    /**
     * Runs each of the four bytes of word through sbox, keeping the little-endian byte order.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return ((sbox[word & 0xff] & 0xff)) | ((sbox[(word >> 8) & 0xff] & 0xff) << 8) | ((sbox[(word >> 16) & 0xff] & 0xff) << 16) | ((sbox[(word >> 24) & 0xff] << 24));
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final void initCipherTablesAlt() {
        int x = 1;
        int xi;
        int i;
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] rco = new int[30];
        int[] T5 = new int[256];
        int[] T1 = new int[256];
        int[] T7 = new int[256];
        int[] T9 = new int[256];
        byte[] key = new byte[16];
        // pow[i] holds 3^i in GF(2^8). Multiplying by 3 is x ^ xtime(x), and 283 (0x11B) is the
        // reduction polynomial applied when bit 7 shifts out.
        for (i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        sbox[0] = (byte) 0x63;

        try {
            // Builds the AES S-box. The inverse of pow[i] is pow[255 - i], and the shifts and XORs
            // that follow apply the affine transform. sbox[0] is set separately because 0 has no
            // inverse.
            for (i = 0; i < 255; i++) {
                int y = pow[255 - i];
                y |= y << 8;
                y = (y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7)) ^ 0x63;
                sbox[pow[i]] = (byte) y;
            }

            // Each T table packs the MixColumns column (2x, x, x, 3x) for sbox[i]. The other three
            // tables are byte rotations of T5, so one lookup per byte replaces the SubBytes,
            // ShiftRows and MixColumns steps.
            for (i = 0; i < 256; i++) {
                x = sbox[i] & 0xff;
                xi = x << 1 ^ (x >>> 7) * 283;
                int tea = (x ^ xi) << 24;
                T5[i] = tea ^ x << 16 ^ x << 8 ^ xi;
                T1[i] = T5[i] << 8 | T5[i] >>> -8;
                T7[i] = T5[i] << 16 | T5[i] >>> -16;
                T9[i] = T5[i] << 24 | T5[i] >>> -24;
            }

            x = 1;
            // Round constants: successive doublings in GF(2^8), starting at 1.
            for (i = 0; i < 30; i++) {
                rco[i] = x;
                x = x << 1 ^ (x >>> 7) * 283;
            }
        } catch (Exception e) {
        }
        try {
            key[0] = (byte) 0x00;
            key[1] = (byte) 0x00;
            key[2] = (byte) 0x00;
            key[3] = (byte) 0x00;
            key[4] = (byte) 0x00;
            key[5] = (byte) 0x00;
            key[6] = (byte) 0x00;
            key[7] = (byte) 0x00;
        } finally {
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
            key[12] = (byte) 0x00;
            key[13] = (byte) 0x00;
            key[14] = (byte) 0x00;
            key[15] = (byte) 0x00;
        }

        // n = 4 key words gives AES-128: nR = 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int n = 4;
        int nR = n + 6;
        int[] w = new int[(nR + 1) << 2];
        int offset = 0;
        for (i = 0; offset < 16; i++) {
            w[(i >> 2) * 4 + i & 3] = ((key[offset] & 0xff)) | ((key[offset + 1] & 0xff) << 8) | ((key[offset + 2] & 0xff) << 16) | ((key[offset + 3] << 24));
            offset += 4;
        }

        // Standard key expansion. Each word is the word n places back XORed with the previous
        // word, and every n-th word is first rotated, substituted and XORed with a round constant.
        // The n > 6 branch applies only to 256-bit keys, so it never runs when n is 4.
        for (offset = n; offset < (((nR + 1) << 2)); offset++) {
            int temp = w[((offset - 1) >> 2) * 4 + ((offset - 1) & 3)];
            if (offset % n == 0) {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rco[(offset / n) - 1];
            } else if (n > 6 && offset % n == 4) {
                temp = subWord(sbox, temp);
            }

            w[(offset >> 2) * 4 + (offset & 3)] = w[((offset - n) >> 2) * 4 + ((offset - n) & 3)] ^ temp;
        }
        int[] rndHash = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
        cipherTablesAlt = new Object[] { sbox, T5, T1, T7, T9, w, rndHash, null };

        // The frame index must be recorded while this first call is on the stack, because later
        // decrypts read the same index.
        locateCallerIndexAlt();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value.
    private static final void locateCallerIndexAlt() {
        try {
            StackTraceElement[] gst = Thread.currentThread().getStackTrace();
            cipherTablesAlt[7] = 3;
            for (int i = 1, len = gst.length; i < len; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(gst[i].getClassName()).append(gst[i].getMethodName());
                } catch (Exception e) {
                    cipherTablesAlt[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -871008421) {
                        cipherTablesAlt[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTablesAlt[7] = 3;
        }
    }

    /**
     * Decrypts an encrypted string; the key depends on the calling stack frame.
     */
    final static String decrypt(String ciphertext) {
        // The tables are built lazily and without a lock, so two threads may each build them on
        // their first call.
        if (cipherTablesAlt == null) {
            initCipherTablesAlt();
        }
        StackTraceElement[] gst = Thread.currentThread().getStackTrace();
        // This hash seeds all four keystream words, so the caller identity is part of the key.
        int callerIndexHash = (gst[(int) cipherTablesAlt[7]].getClassName() + gst[(int) cipherTablesAlt[7]].getMethodName()).hashCode();
        int[] rndHash = (int[]) cipherTablesAlt[6];
        int rndHash5 = (int) (callerIndexHash ^ rndHash[0]);
        int rndHash6 = (int) (callerIndexHash ^ rndHash[1]);
        int rndHash7 = (int) (callerIndexHash ^ rndHash[2]);
        int rndHash8 = (int) (callerIndexHash ^ rndHash[3]);
        int[] w = (int[]) cipherTablesAlt[5];
        int[] T1 = (int[]) cipherTablesAlt[1];
        int[] T2 = (int[]) cipherTablesAlt[2];
        int[] T3 = (int[]) cipherTablesAlt[3];
        int[] T4 = (int[]) cipherTablesAlt[4];
        byte[] sbox = (byte[]) cipherTablesAlt[0];
        char[] data = ciphertext.toCharArray();
        try {
            int charsLength = data.length;

            for (int i = 0; i < charsLength; ++i) {
                // Every 8 characters, the four state words are encrypted through 10 AES rounds.
                // The output becomes both the next keystream block and the input for the following
                // block, as in output-feedback mode.
                if ((i % 8) == 0) {
                    int w0 = 0;
                    int w1 = 0;
                    int w2 = 0;
                    int w3 = 0;

                    int t0;
                    t0 = rndHash5 ^ w[0];
                    int t1;
                    t1 = rndHash6 ^ w[1];
                    int t2;
                    t2 = rndHash7 ^ w[2];
                    int t3;
                    t3 = rndHash8 ^ w[3];
                    int r;
                    // Each pass performs two full rounds, because r is also advanced inside the
                    // body. Passes run at r = 4, 12, 20 and 28, giving 8 rounds. The rounds after
                    // the loop (r = 36, then rw = 40) make 10.
                    for (r = 4; r < 36; r += 4) {
                        w0 = T1[(t0 & 0xff)] ^ T2[(t1 >> 8) & 0xff] ^ T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ w[r];
                        w1 = T1[(t1 & 0xff)] ^ T2[(t2 >> 8) & 0xff] ^ T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ w[r + 1];
                        w2 = T1[(t2 & 0xff)] ^ T2[(t3 >> 8) & 0xff] ^ T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ w[r + 2];
                        w3 = T1[(t3 & 0xff)] ^ T2[(t0 >> 8) & 0xff] ^ T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ w[r + 3];
                        r += 4;
                        t0 = T1[(w0 & 0xff)] ^ T2[(w1 >> 8) & 0xff] ^ T3[(w2 >> 16) & 0xff] ^ T4[w3 >>> 24] ^ w[r];
                        t1 = T1[(w1 & 0xff)] ^ T2[(w2 >> 8) & 0xff] ^ T3[(w3 >> 16) & 0xff] ^ T4[w0 >>> 24] ^ w[r + 1];
                        t2 = T1[(w2 & 0xff)] ^ T2[(w3 >> 8) & 0xff] ^ T3[(w0 >> 16) & 0xff] ^ T4[w1 >>> 24] ^ w[r + 2];
                        t3 = T1[(w3 & 0xff)] ^ T2[(w0 >> 8) & 0xff] ^ T3[(w1 >> 16) & 0xff] ^ T4[w2 >>> 24] ^ w[r + 3];
                    }

                    w0 = T1[(t0 & 0xff)] ^ T2[(t1 >> 8) & 0xff] ^ T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ w[r];
                    w1 = T1[(t1 & 0xff)] ^ T2[(t2 >> 8) & 0xff] ^ T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ w[r + 1];
                    w2 = T1[(t2 & 0xff)] ^ T2[(t3 >> 8) & 0xff] ^ T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ w[r + 2];
                    w3 = T1[(t3 & 0xff)] ^ T2[(t0 >> 8) & 0xff] ^ T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ w[r + 3];
                    int rw = r + 4;
                    // The last round uses sbox alone, with no MixColumns, as the AES final round
                    // does.
                    rndHash5 = ((int) (sbox[w0 & 0xff]) & 0xff) ^ (((int) (sbox[(w1 >> 8) & 0xff]) & 0xff) << 8) ^ (((int) (sbox[(w2 >> 16) & 0xff]) & 0xff) << 16) ^ (((int) sbox[w3 >>> 24]) << 24) ^ w[rw + 0];
                    rndHash6 = ((int) (sbox[w1 & 0xff]) & 0xff) ^ (((int) (sbox[(w2 >> 8) & 0xff]) & 0xff) << 8) ^ (((int) (sbox[(w3 >> 16) & 0xff]) & 0xff) << 16) ^ (((int) sbox[w0 >>> 24]) << 24) ^ w[rw + 1];
                    rndHash7 = ((int) (sbox[w2 & 0xff]) & 0xff) ^ (((int) (sbox[(w3 >> 8) & 0xff]) & 0xff) << 8) ^ (((int) (sbox[(w0 >> 16) & 0xff]) & 0xff) << 16) ^ (((int) sbox[w1 >>> 24]) << 24) ^ w[rw + 2];
                    rndHash8 = ((int) (sbox[w3 & 0xff]) & 0xff) ^ (((int) (sbox[(w0 >> 8) & 0xff]) & 0xff) << 8) ^ (((int) (sbox[(w1 >> 16) & 0xff]) & 0xff) << 16) ^ (((int) sbox[w2 >>> 24]) << 24) ^ w[rw + 3];
                }

                // Each 32-bit word covers two characters: the high 16 bits first, then the low 16
                // bits. For example, characters 0 and 1 use rndHash5 >> 16 and rndHash5.
                switch (i % 8) {
                    case 0:
                        data[i] ^= (char) ((rndHash5) >> 16);
                        break;

                    case 1:
                        data[i] ^= (char) ((rndHash5));
                        break;

                    case 2:
                        data[i] ^= (char) ((rndHash6) >> 16);
                        break;

                    case 3:
                        data[i] ^= (char) ((rndHash6));
                        break;

                    case 4:
                        data[i] ^= (char) ((rndHash7) >> 16);
                        break;

                    case 5:
                        data[i] ^= (char) ((rndHash7));
                        break;

                    case 6:
                        data[i] ^= (char) ((rndHash8) >> 16);
                        break;

                    case 7:
                        data[i] ^= (char) ((rndHash8));
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }

        return new String(data);
    }


    /**
     * Same rotation as rotateRight. It serves the second table set so that the two sets stay
     * independent.
     */
    private static final int rotateRightAlt(int value, int shiftBy) {
        int unused = shiftBy + value >> 24;
        return (value >>> shiftBy) | (value << -shiftBy);
    }

    /**
     * Same substitution as subWord, used only by initCipherTables.
     */
    private static final int subWordAlt(byte[] sbox, int word) {
        int fallback = sbox[14] << 16;
        try {
            return ((sbox[word & 0xff] & 0xff)) | ((sbox[(word >> 8) & 0xff] & 0xff) << 8) | ((sbox[(word >> 16) & 0xff] & 0xff) << 16) | ((sbox[(word >> 24) & 0xff] << 24));
        } catch (Exception e) {
            try {
                return sbox[word & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    /**
     * Builds the second table set the same way as initCipherTablesAlt. Only the frame hash that
     * findCallerIndex looks for differs.
     */
    private static final void initCipherTables() {
        int x = 1;
        int xi;
        int i;
        int[] pow = new int[256];
        byte[] sbox = new byte[256];
        int[] rco = new int[30];
        int[] T5 = new int[256];
        int[] T1 = new int[256];
        int[] T7 = new int[256];
        int[] T9 = new int[256];
        byte[] key = new byte[16];
        for (i = 0; i < 256; i++) {
            pow[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        sbox[0] = (byte) 0x63;

        try {
            for (i = 0; i < 255; i++) {
                int y = pow[255 - i];
                y |= y << 8;
                y = (y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7)) ^ 0x63;
                sbox[pow[i]] = (byte) y;
            }

            for (i = 0; i < 256; i++) {
                x = sbox[i] & 0xff;
                xi = x << 1 ^ (x >>> 7) * 283;
                int tea = (x ^ xi) << 24;
                T5[i] = tea ^ x << 16 ^ x << 8 ^ xi;
                T1[i] = T5[i] << 8 | T5[i] >>> -8;
                T7[i] = T5[i] << 16 | T5[i] >>> -16;
                T9[i] = T5[i] << 24 | T5[i] >>> -24;
            }

            x = 1;
            for (i = 0; i < 30; i++) {
                rco[i] = x;
                x = x << 1 ^ (x >>> 7) * 283;
            }
        } catch (Exception e) {
        }
        try {
            key[0] = (byte) 0x00;
            key[1] = (byte) 0x00;
            key[2] = (byte) 0x00;
            key[3] = (byte) 0x00;
            key[4] = (byte) 0x00;
            key[5] = (byte) 0x00;
            key[6] = (byte) 0x00;
            key[7] = (byte) 0x00;
        } finally {
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
            key[12] = (byte) 0x00;
            key[13] = (byte) 0x00;
            key[14] = (byte) 0x00;
            key[15] = (byte) 0x00;
        }

        int n = 4;
        int nR = n + 6;
        int[] w = new int[(nR + 1) << 2];
        int offset = 0;
        for (i = 0; offset < 16; i++) {
            w[(i >> 2) * 4 + i & 3] = ((key[offset] & 0xff)) | ((key[offset + 1] & 0xff) << 8) | ((key[offset + 2] & 0xff) << 16) | ((key[offset + 3] << 24));
            offset += 4;
        }

        for (offset = n; offset < (((nR + 1) << 2)); offset++) {
            int temp = w[((offset - 1) >> 2) * 4 + ((offset - 1) & 3)];
            if (offset % n == 0) {
                temp = subWordAlt(sbox, rotateRightAlt(temp, 8)) ^ rco[(offset / n) - 1];
            } else if (n > 6 && offset % n == 4) {
                temp = subWordAlt(sbox, temp);
            }

            w[(offset >> 2) * 4 + (offset & 3)] = w[((offset - n) >> 2) * 4 + ((offset - n) & 3)] ^ temp;
        }
        int[] rndHash = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
        cipherTables = new Object[] { sbox, T5, T1, T7, T9, w, rndHash, null };

        findCallerIndex();
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] gst = Thread.currentThread().getStackTrace();
            cipherTables[7] = 3;
            for (int i = 1, len = gst.length; i < len; i++) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(gst[i].getClassName()).append(gst[i].getMethodName());
                } catch (Exception e) {
                    cipherTables[7] = 4;
                } finally {
                    if (sb.toString().hashCode() == -1858371372) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            cipherTables[7] = 3;
        }
    }

    /**
     * Decrypts an encrypted string; the key depends on the calling stack frame.
     */
    final static String decryptAlt(String ciphertext) {
        if (cipherTables == null) {
            initCipherTables();
        }
        StackTraceElement[] gst = Thread.currentThread().getStackTrace();
        int callerIndexHash = (gst[(int) cipherTables[7]].getClassName() + gst[(int) cipherTables[7]].getMethodName()).hashCode();
        int[] rndHash = (int[]) cipherTables[6];
        int rndHash5 = (int) (callerIndexHash ^ rndHash[0]);
        int rndHash6 = (int) (callerIndexHash ^ rndHash[1]);
        int rndHash7 = (int) (callerIndexHash ^ rndHash[2]);
        int rndHash8 = (int) (callerIndexHash ^ rndHash[3]);
        int[] w = (int[]) cipherTables[5];
        int[] T1 = (int[]) cipherTables[1];
        int[] T2 = (int[]) cipherTables[2];
        int[] T3 = (int[]) cipherTables[3];
        int[] T4 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        char[] data = ciphertext.toCharArray();
        try {
            int charsLength = data.length;

            for (int i = 0; i < charsLength; ++i) {
                if ((i % 8) == 0) {
                    int w0 = 0;
                    int w1 = 0;
                    int w2 = 0;
                    int w3 = 0;

                    int t0;
                    t0 = rndHash5 ^ w[0];
                    int t1;
                    t1 = rndHash6 ^ w[1];
                    int t2;
                    t2 = rndHash7 ^ w[2];
                    int t3;
                    t3 = rndHash8 ^ w[3];
                    int r;
                    for (r = 4; r < 36; r += 4) {
                        w0 = T1[(t0 & 0xff)] ^ T2[(t1 >> 8) & 0xff] ^ T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ w[r];
                        w1 = T1[(t1 & 0xff)] ^ T2[(t2 >> 8) & 0xff] ^ T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ w[r + 1];
                        w2 = T1[(t2 & 0xff)] ^ T2[(t3 >> 8) & 0xff] ^ T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ w[r + 2];
                        w3 = T1[(t3 & 0xff)] ^ T2[(t0 >> 8) & 0xff] ^ T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ w[r + 3];
                        r += 4;
                        t0 = T1[(w0 & 0xff)] ^ T2[(w1 >> 8) & 0xff] ^ T3[(w2 >> 16) & 0xff] ^ T4[w3 >>> 24] ^ w[r];
                        t1 = T1[(w1 & 0xff)] ^ T2[(w2 >> 8) & 0xff] ^ T3[(w3 >> 16) & 0xff] ^ T4[w0 >>> 24] ^ w[r + 1];
                        t2 = T1[(w2 & 0xff)] ^ T2[(w3 >> 8) & 0xff] ^ T3[(w0 >> 16) & 0xff] ^ T4[w1 >>> 24] ^ w[r + 2];
                        t3 = T1[(w3 & 0xff)] ^ T2[(w0 >> 8) & 0xff] ^ T3[(w1 >> 16) & 0xff] ^ T4[w2 >>> 24] ^ w[r + 3];
                    }

                    w0 = T1[(t0 & 0xff)] ^ T2[(t1 >> 8) & 0xff] ^ T3[(t2 >> 16) & 0xff] ^ T4[t3 >>> 24] ^ w[r];
                    w1 = T1[(t1 & 0xff)] ^ T2[(t2 >> 8) & 0xff] ^ T3[(t3 >> 16) & 0xff] ^ T4[t0 >>> 24] ^ w[r + 1];
                    w2 = T1[(t2 & 0xff)] ^ T2[(t3 >> 8) & 0xff] ^ T3[(t0 >> 16) & 0xff] ^ T4[t1 >>> 24] ^ w[r + 2];
                    w3 = T1[(t3 & 0xff)] ^ T2[(t0 >> 8) & 0xff] ^ T3[(t1 >> 16) & 0xff] ^ T4[t2 >>> 24] ^ w[r + 3];
                    int rw = r + 4;
                    rndHash5 = ((int) (sbox[w0 & 0xff]) & 0xff) ^ (((int) (sbox[(w1 >> 8) & 0xff]) & 0xff) << 8) ^ (((int) (sbox[(w2 >> 16) & 0xff]) & 0xff) << 16) ^ (((int) sbox[w3 >>> 24]) << 24) ^ w[rw + 0];
                    rndHash6 = ((int) (sbox[w1 & 0xff]) & 0xff) ^ (((int) (sbox[(w2 >> 8) & 0xff]) & 0xff) << 8) ^ (((int) (sbox[(w3 >> 16) & 0xff]) & 0xff) << 16) ^ (((int) sbox[w0 >>> 24]) << 24) ^ w[rw + 1];
                    rndHash7 = ((int) (sbox[w2 & 0xff]) & 0xff) ^ (((int) (sbox[(w3 >> 8) & 0xff]) & 0xff) << 8) ^ (((int) (sbox[(w0 >> 16) & 0xff]) & 0xff) << 16) ^ (((int) sbox[w1 >>> 24]) << 24) ^ w[rw + 2];
                    rndHash8 = ((int) (sbox[w3 & 0xff]) & 0xff) ^ (((int) (sbox[(w0 >> 8) & 0xff]) & 0xff) << 8) ^ (((int) (sbox[(w1 >> 16) & 0xff]) & 0xff) << 16) ^ (((int) sbox[w2 >>> 24]) << 24) ^ w[rw + 3];
                }

                switch (i % 8) {
                    case 0:
                        data[i] ^= (char) ((rndHash5) >> 16);
                        break;

                    case 1:
                        data[i] ^= (char) ((rndHash5));
                        break;

                    case 2:
                        data[i] ^= (char) ((rndHash6) >> 16);
                        break;

                    case 3:
                        data[i] ^= (char) ((rndHash6));
                        break;

                    case 4:
                        data[i] ^= (char) ((rndHash7) >> 16);
                        break;

                    case 5:
                        data[i] ^= (char) ((rndHash7));
                        break;

                    case 6:
                        data[i] ^= (char) ((rndHash8) >> 16);
                        break;

                    case 7:
                        data[i] ^= (char) ((rndHash8));
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }

        return new String(data);
    }
}
