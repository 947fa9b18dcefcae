/*
 * Carries the location tied to a motion change, and also holds the string decoder that the
 * package's other event classes call. The first decryptString call builds lookup tables and a key
 * schedule into the shared static cryptoTables, and findCallerIndex stores a stack-frame index
 * there too. Each call hashes that frame's class and method names into a 128-bit state, runs the
 * state through ten table-driven rounds, and XORs each group of 8 chars with the result. The state
 * is then run again for the next 8 chars. The output therefore depends on which method sits at the
 * stored frame index.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

public class MotionChangeEvent {
    public TSLocation location;
    public Boolean moving;
    public JSONObject json;

    public MotionChangeEvent(TSLocation location) {
        this.location  = location;
    }

    public TSLocation getLocation() { return location; }

    /**
     * Reads the flag from the location on each call, not from the moving field, so a null location
     * throws NullPointerException.
     */
    public Boolean isMoving() { return location.getIsMoving(); }

    /**
     * Filled lazily by initTables. Slot 0 is the substitution box, slots 1-4 the round tables, 5
     * the 44-word schedule, 6 four fixed words mixed into the start state, and 7 the frame index.
     */
    private static Object[] cryptoTables;

    /*
     * Rotates an int right by d bits.
     */
    private static final int rotateRight( int n, int d ) {
        // Java masks shift counts to five bits, so n << -d is n << (32 - d); with d = 8,
        // 0x11223344 becomes 0x44112233.
        return (n >>> d) | (n << -d);
    }
    /*
     * substitute bytes in a UInt.
     *  @return {int} uint with substituted bytes.
     */
    private static final int subWord( byte[] sbox, int w ) {
        int uint = 0;
        try {
            // Each byte of w, high to low, goes through sbox and returns to the same position;
            // &0xff stops negative bytes from sign-extending.
            uint = ((sbox[w>>24 & 0xff]&0xff)<<24) | ((sbox[w>>16 & 0xff]&0xff)<<16) | ((sbox[w>> 8 & 0xff]&0xff)<<8) | (sbox[w&0xff]&0xff);
        } catch (Exception e) {
            try {
                uint = sbox[w & 0x7f] >> 8;
            } catch (Exception e1) {
                uint = sbox[14] << 16;
            }
        }
        return uint;
    }

    private final static void initTables() {
        int i, value;
        int x = 1;
        int word;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] table4 = new int[256];
        int[] roundConstants = new int[30];
        // powers[i] holds successive powers of 3 in GF(2^8) reduced by 0x11b, since x ^= 2x
        // multiplies by 3: 1, 3, 5, 15, 17 and so on.
        for (i = 0; i < 256; i++) {
            powers[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        // Zero has no inverse, so its entry is set directly; the loop covers the other 255 values.
        sbox[0] = 0x63;
        for (i = 0; i < 255; i++) {
            // powers repeat with period 255, so powers[255 - i] is the inverse of powers[i]; that
            // inverse then goes through XORed byte rotations and 0x63.
            value = powers[255 - i];
            value |= value << 8;
            sbox[powers[i]] = (byte)((value ^ (value >> 4) ^ (value >> 5) ^ (value >> 6) ^ (value >> 7) ^ 0x63) & 0xff);
        }
        for (i = 0; i < 256; i++) {
            value = sbox[i] & 0xff;
            // x is the box value times 2; word packs 3s, s, s, 2s from high byte to low. table2-4
            // hold the same word rotated left by 8, 16 and 24 bits, so each round needs one lookup
            // per byte.
            x = (value << 1) ^ ((value >>> 7) * 0x11b);
            word = ((value ^ x) << 24) ^ (value << 16) ^ (value << 8) ^ (x) & 0xffffffff;
            table1[i] = word;
            table2[i] = (word << 8) | (word >>> (-8));
            table3[i] = (word << 16) | (word >>> (-16));
            table4[i] = (word << (24)) | (word >>> (-24));
        }
        x = 1;
        // Doubling in the field gives 1, 2, 4, ... 0x80, and then 0x1b after reduction.
        for (i = 0; i < 30; i++) {
            roundConstants[i] = x;
            x = (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        byte[] key = new byte[16]; // placeholder key
        int keyWords = 4;
        // Four key words give ten rounds and 4 * 11 = 44 schedule words.
        int rounds = keyWords + 6;
        int[] schedule = new int[4 * (rounds + 1)];
        int keyOffset = 0;
        i = 0;
        while ( i < keyWords) {
            // key words are read little-endian
            schedule[i] = ((key[keyOffset]&0xff) | ((key[keyOffset+1]&0xff)<<8) | ((key[keyOffset+2]&0xff)<<16) | (key[keyOffset+3]<<24));
            keyOffset += 4;
            i += 1;
        }
        for (i = keyWords; i < (4 * (rounds + 1)); i++) {
            value = schedule[i - 1];
            // Every fourth word rotates the previous word by 8, substitutes its bytes and XORs in
            // a round constant; with keyWords = 4 the keyWords > 6 branch never runs.
            if (i % keyWords == 0)
                value = subWord( sbox, rotateRight( value, 8 )) ^ roundConstants[((i / keyWords) - 1)&0xffffffff];
            else if (keyWords > 6 && i % keyWords == 4)
                value = subWord( sbox, value );
            // Each word also XORs the word four places back; for example, schedule[4] =
            // schedule[0] ^ the transformed schedule[3].
            schedule[i] = schedule[i - keyWords] ^ value;
        }
        // Slot 7 starts out null, so findCallerIndex must run next, because decryptString casts
        // that slot to int.
        cryptoTables = new Object[]{sbox, table1, table2, table3, table4, schedule, new int[]{1206397371, 878232820, -864316611, -2081349549}, null};
        findCallerIndex();
    }

    /**
     * Scans frames from index 1 and stores the first one whose class-plus-method hash equals dig.
     * With no match, slot 7 stays 3, or 4 if reading a frame failed. The index is found once,
     * against the stack of the first call, and every later call reuses it, so a call made at a
     * different depth reads a different frame.
     */
    private static final void findCallerIndex() {
        int pos = 0;
        int start = 1;
        int dig = 1614203361;
        try {
            StackTraceElement[] ste = Thread.currentThread().getStackTrace();
            cryptoTables[7] = 3;
            for (int i=start; i<ste.length;i++) {
                StringBuilder className = new StringBuilder();
                try {
                    className.append(ste[i].getClassName()).append(ste[i].getMethodName());
                } catch (Exception e1) {
                    cryptoTables[7] = 4;
                } finally {
                    int hexval = className.toString().hashCode();
                    // Because this break sits in finally, the scan ends at the first match.
                    if (hexval == dig) {
                        pos = i;
                        cryptoTables[7] = pos;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            cryptoTables[7] = 3;
        }
    }


    /**
     * Decodes an obfuscated string.
     */
    static final String decryptString(String ciphertext) {
        if (cryptoTables == null) {
            initTables();
        }

        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // A stack shorter than the stored index throws ArrayIndexOutOfBoundsException.
        int hash = (ste[(int) cryptoTables[7]].getClassName() + ste[(int) cryptoTables[7]].getMethodName()).hashCode();

        int[] iv = (int[]) cryptoTables[6];
        // The hash is XORed into all four fixed words to form the start state.
        int v0 = hash^iv[0];
        int v1 = hash^iv[1];
        int v2 = hash^iv[2];
        int v3 = hash^iv[3];

        int[] kd = (int[]) cryptoTables[5];
        int[] tables1 = (int[]) cryptoTables[1];
        int[] tables2 = (int[]) cryptoTables[2];
        int[] tables3 = (int[]) cryptoTables[3];
        int[] tables4 = (int[]) cryptoTables[4];
        byte[] sbox = (byte[]) cryptoTables[0];
        char[] ci = ciphertext.toCharArray();
        for (int i=0, length=ci.length;i<length;i++) {
            // Every 8 chars the state is run through the rounds again; the result is the keystream
            // for this block and also the state for the next block.
            if (i%8==0) {
                int r, r1, r2, r3, r4, r5, r6, r7, r8, rounds, nRounds;
                // Key whitening with schedule words 0-3.
                r1 = v0^kd[0];
                r2 = v1^kd[1];
                r3 = v2^kd[2];
                r4 = v3^kd[3];
                nRounds = 10;
                // Each pass does two rounds while r goes 4, 12, 20, 28, which makes eight rounds;
                // the round after the loop makes nine and uses words 36-39.
                for (r = 4, rounds = 4 * (nRounds - 1); r < rounds; )  {
                    // Each output word takes one byte from each input word in diagonal order,
                    // looks it up in the table for that byte position, and XORs in a schedule
                    // word.
                    r5 =    tables1[r1&0xff]^
                            tables2[r2>>8&0xff]^
                            tables3[r3>>16&0xff]^
                            tables4[r4>>>24]^
                            kd[r];
                    r6 =    tables1[r2&0xff]^
                            tables2[r3>>8&0xff]^
                            tables3[r4>>16&0xff]^
                            tables4[r1>>>24]^
                            kd[r+1];
                    r7 =    tables1[r3&0xff]^
                            tables2[r4>>8&0xff]^
                            tables3[r1>>16&0xff]^
                            tables4[r2>>>24]^
                            kd[r+2];
                    r8 =    tables1[r4&0xff]^
                            tables2[r1>>8&0xff]^
                            tables3[r2>>16&0xff]^
                            tables4[r3>>>24]^
                            kd[r+3];
                    r = r+4;
                    r1 =    tables1[r5&0xff]^
                            tables2[r6>>8&0xff]^
                            tables3[r7>>16&0xff]^
                            tables4[r8>>>24]^
                            kd[r];
                    r2 =    tables1[r6&0xff]^
                            tables2[r7>>8&0xff]^
                            tables3[r8>>16&0xff]^
                            tables4[r5>>>24]^
                            kd[r+1];
                    r3 =    tables1[r7&0xff]^
                            tables2[r8>>8&0xff]^
                            tables3[r5>>16&0xff]^
                            tables4[r6>>>24]^
                            kd[r+2];
                    r4 =    tables1[r8&0xff]^
                            tables2[r5>>8&0xff]^
                            tables3[r6>>16&0xff]^
                            tables4[r7>>>24]^
                            kd[r+3];
                    r = r+4;
                }
                r5 =    tables1[r1&0xff]^
                        tables2[r2>>8&0xff]^
                        tables3[r3>>16&0xff]^
                        tables4[r4>>>24]^
                        kd[r];
                r6 =    tables1[r2&0xff]^
                        tables2[r3>>8&0xff]^
                        tables3[r4>>16&0xff]^
                        tables4[r1>>>24]^
                        kd[r+1];
                r7 =    tables1[r3&0xff]^
                        tables2[r4>>8&0xff]^
                        tables3[r1>>16&0xff]^
                        tables4[r2>>>24]^
                        kd[r+2];
                r8 =    tables1[r4&0xff]^
                        tables2[r1>>8&0xff]^
                        tables3[r2>>16&0xff]^
                        tables4[r3>>>24]^
                        kd[r+3];
                r = r+4;
                // The last round uses the plain box with no mixing tables and schedule words
                // 40-43; its output becomes the new state.
                v0 =    ((sbox[r5&0xff]&0xff)^
                        ((sbox[r6>>8&0xff]&0xff)<<8)^
                        ((sbox[r7>>16&0xff]&0xff)<<16)^
                        (sbox[r8>>>24]<<24)^
                        kd[r+0]);
                v1 =    ((sbox[r6&0xff]&0xff)^
                        ((sbox[r7>>8&0xff]&0xff)<<8)^
                        ((sbox[r8>>16&0xff]&0xff)<<16)^
                        (sbox[r5>>>24]<<24)^
                        kd[r+1]);
                v2 =    ((sbox[r7&0xff]&0xff)^
                        ((sbox[r8>>8&0xff]&0xff)<<8)^
                        ((sbox[r5>>16&0xff]&0xff)<<16)^
                        (sbox[r6>>>24]<<24)^
                        kd[r+2]);
                v3 =    ((sbox[r8&0xff]&0xff)^
                        ((sbox[r5>>8&0xff]&0xff)<<8)^
                        ((sbox[r6>>16&0xff]&0xff)<<16)^
                        (sbox[r7>>>24]<<24)^
                        kd[r+3]);
            }
            // Even positions use the high 16 bits of a state word and odd positions the low 16,
            // the cast dropping the rest; index 5, for example, uses the low half of v2.
            switch (i%8) {
                case 0:
                    ci[i] = (char)(ci[i]^(v0>>16));
                break;
                case 1:
                    ci[i] = (char)(ci[i]^(v0));
                break;
                case 2:
                    ci[i] = (char)(ci[i]^(v1>>16));
                break;
                case 3:
                    ci[i] = (char)(ci[i]^(v1));
                break;
                case 4:
                    ci[i] = (char)(ci[i]^(v2>>16));
                break;
                case 5:
                    ci[i] = (char)(ci[i]^(v2));
                break;
                case 6:
                    ci[i] = (char)(ci[i]^(v3>>16));
                break;
                case 7:
                    ci[i] = (char)(ci[i]^(v3));
                break;
            }
        }
        // The output always has the same length as the input.
        return new String(ci);
    }
}
