/*
 * Produces a string by XORing each input character with a keystream from AES-128 encryption run in
 * output-feedback style. On the first call, initTables builds the S-box, four round tables and 44
 * round keys into the shared tables array, and findCallerIndex then records a stack depth in that
 * array. getState hashes the class and method name found at that depth of its own stack trace and
 * uses the hash to seed four state words. Each 128-bit block is encrypted again to give the next
 * block, and one block covers eight characters. Because the step is a plain XOR, applying it twice
 * from the same calling frame returns the input.
 */
package com.dorbefen.locationmanager.adapter;

/**
 * Decrypts strings with table-driven block rounds whose state is seeded
 * from the class and method name of the calling frame.
 */
public class CipherHelper {

    /**
     * Holds the shared slots filled by initTables: 0 is the S-box, 1 to 4 are the round tables, 5
     * holds the 44 round keys, 6 holds the initial state words, and 7 holds the stack depth as an
     * Integer. The field stays null until the first getState call.
     */
    private static Object[] tables;

    private static final int rotateRight(int value, int distance) {
        int shifted = distance + value >> 24;
        // Java uses only the low five bits of a shift distance, so value << -distance equals value
        // << (32 - distance) for distances 1 to 31. With distance 8, 0x11223344 becomes
        // 0x44112233.
        return value >>> distance | value << -distance;
    }

    // Stores at tables[7] the stack depth of the frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        // This flag becomes nonzero when getStackTrace or the scan throws an Exception. The loop
        // then runs once more, only to store the default depth 3 and return.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // This is the default depth, which stays in place when no frame matches.
                tables[7] = 3;
                // The scan starts at 1, so frame 0 is never compared.
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frame: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // If appending the names throws, the depth becomes 4, and the
                                    // partial text for this frame is still compared below.
                                    tables[7] = 4;
                                    break frame;
                                }
                                try {
                                    appended = builder.append(stackTrace[index].getClassName())
                                            .append(stackTrace[index].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A Throwable that is not an Exception is rethrown, unless the text
                            // built so far already matches.
                            if (builder.toString().hashCode() != -1397188598) {
                                throw e;
                            }
                            tables[7] = index;
                            return;
                        }
                        // The first matching frame from the top of the trace wins, and later
                        // matches are never examined.
                        if (appended.toString().hashCode() == -1397188598) {
                            tables[7] = index;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1397188598) {
                        tables[7] = index;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    // Builds the substitution box, the round tables and the expanded round keys.
    private static final void initTables() {
        // exp[i] holds 3 raised to the power i in GF(2^8), reduced by the polynomial 283 (0x11B).
        // Because 3^255 is 1, exp[255 - i] is the multiplicative inverse of exp[i].
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            exp[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse, so its S-box entry is set directly to the affine constant 0x63.
        sbox[0] = 99;
        int stage = 0;
        while (true) {
            if (stage == 0) {
                stage = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        int inverse = exp[255 - index];
                        // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act
                        // as 8-bit rotations. The cast to byte then keeps only the low eight bits
                        // of the affine transform.
                        int spread = inverse | inverse << 8;
                        sbox[exp[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int entry = sbox[index] & 0xff;
                        // doubled is 2 times entry in the field. The column packs the bytes 2s, s,
                        // s and 3s from lowest to highest. table1 to table3 hold the same column
                        // rotated left by 8, 16 and 24 bits.
                        int doubled = entry << 1 ^ (entry >>> 7) * 283;
                        int column = (entry << 8 ^ ((entry ^ doubled) << 24 ^ entry << 16) ^ doubled) & ~0;
                        table0[index] = column;
                        table1[index] = column << 8 | column >>> -8;
                        table2[index] = column << 16 | column >>> -16;
                        table3[index] = column >>> -24 | column << 24;
                    }
                    // The round constants are successive powers of 2 in the field: 1, 2, 4 and so
                    // on up to 128, then 27 (0x1B) after reduction. The key expansion reads only
                    // entries 0 to 9.
                    int rcon = 1;
                    for (int round = 0; round < 30; round++) {
                        roundConstants[round] = rcon;
                        rcon = (rcon >>> 7) * 283 ^ rcon << 1;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // The 16-byte cipher key is written in two halves, and every path through the loop
            // below writes both halves before expansion starts.
            byte[] keyBytes = new byte[16];
            int keyStage = 0;
            while (true) {
                if (keyStage == 0) {
                    keyStage++;
                    try {
                        keyBytes[0] = 0;
                        keyBytes[1] = 0;
                        keyBytes[2] = 0;
                        keyBytes[3] = 0;
                        keyBytes[4] = 0;
                        keyBytes[5] = 0;
                        keyBytes[6] = 0;
                        keyBytes[7] = 0;
                    } catch (Exception e) {
                        continue;
                    } catch (Throwable e) {
                        keyBytes[8] = 0;
                        keyBytes[9] = 0;
                        keyBytes[10] = 0;
                        keyBytes[11] = 0;
                        keyBytes[12] = 0;
                        keyBytes[13] = 0;
                        keyBytes[14] = 0;
                        keyBytes[15] = 0;
                        throw e;
                    }
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                } else {
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                    keyBytes[12] = 0;
                    keyBytes[13] = 0;
                    keyBytes[14] = 0;
                    keyBytes[15] = 0;
                }
                // The 44 words form 11 round keys of four words each, one key for each of the ten
                // rounds plus the initial XOR.
                int[] roundKeys = new int[44];
                int expansionStage = 0;
                expand: while (expansionStage == 0) {
                    expansionStage += 3;
                    int word = 0;
                    int offset = 0;
                    fill: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (offset < 16) {
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        // Key bytes are read little-endian, four to a word, so
                                        // words 0 to 3 come straight from the key. The top byte
                                        // needs no mask because the shift by 24 drops its
                                        // sign-extended bits.
                                        roundKeys[slot] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                                                | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }
                            }
                            // Each later word is the word four positions back XORed with the
                            // previous word. At every fourth position, the previous word is first
                            // rotated right by 8 bits, passed through the S-box and XORed with a
                            // round constant. Position 4, for example, uses roundConstants[0],
                            // which is 1.
                            int position = 4;
                            while (position < 44) {
                                int previous = (position - 1 >> 2) * 4 + (position - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    if (position % 4 == 0) {
                                        temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[position / 4 - 1];
                                    }
                                    roundKeys[(position >> 2) * 4 + (position & 3)] = temp ^ roundKeys[(position - 4 >> 2) * 4 + (position - 4 & 3)];
                                    position++;
                                } catch (Exception e) {
                                    continue expand;
                                }
                            }
                            break fill;
                        }
                    }
                    break;
                }
                // The state words start at zero, so the first block in getState is seeded by the
                // caller hash alone.
                int[] initialState = new int[4];
                Object[] values = new Object[8];
                values[0] = sbox;
                values[1] = table0;
                values[2] = table1;
                values[3] = table2;
                values[4] = table3;
                values[5] = roundKeys;
                values[6] = initialState;
                // The array is published before findCallerIndex runs, because that method writes
                // slot 7 of it.
                tables = values;
                findCallerIndex();
                return;
            }
        }
    }

    /**
     * Returns a string of the same length as input, with every character XORed with 16 bits of
     * keystream. An empty input gives an empty string, and a null input throws
     * NullPointerException at toCharArray.
     */
    public static final String getState(String input) {
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The seed comes from the frame at the recorded depth of this method's own stack trace.
        // The same input called from a different class or method name therefore gives a different
        // output. The depth was measured inside findCallerIndex, which runs two frames deeper than
        // this line.
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] initialState = (int[]) tables[6];
        // The same 32-bit hash is XORed into all four state words.
        int word0 = hashCode ^ initialState[0];
        int word1 = hashCode ^ initialState[1];
        int word2 = hashCode ^ initialState[2];
        int word3 = hashCode ^ initialState[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = input.toCharArray();
        decrypt: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int position;
            Exception lastError;
            try {
                length = chars.length;
                position = 0;
            } catch (Exception caught) {
                lastError = caught;
                continue;
            }
            while (true) {
                int step;
                try {
                    if (position >= length) {
                        break decrypt;
                    }
                    // A new keystream block every eight characters
                    if (position % 8 == 0) {
                        // Each block encrypts the output words of the previous block, so block n
                        // depends on every earlier block, and a character can only be recovered
                        // after all earlier blocks have been produced. This first XOR applies
                        // round key 0.
                        int t0 = word0 ^ roundKeys[0];
                        int t1 = word1 ^ roundKeys[1];
                        int t2 = word2 ^ roundKeys[2];
                        int t3 = roundKeys[3] ^ word3;
                        int keyIndex;
                        // Each pass runs two full rounds and advances keyIndex by 8, adding 4 in
                        // the body and 4 in the loop header. Passes start at 4, 12, 20 and 28,
                        // which gives eight rounds. The rounds below at keyIndex 36 and finalIndex
                        // 40 bring the total to ten.
                        for (keyIndex = 4; keyIndex < 36; keyIndex += 4) {
                            // Each output word takes byte 0 from its own word and bytes 1, 2 and 3
                            // from the next three words, which applies the row shift. The tables
                            // apply substitution and column mixing in one lookup.
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[keyIndex];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                    ^ roundKeys[keyIndex + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[keyIndex + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[keyIndex + 3];
                            keyIndex += 4;
                            t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                    ^ roundKeys[keyIndex];
                            int mixed = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24];
                            t1 = roundKeys[keyIndex + 1] ^ mixed;
                            t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                    ^ roundKeys[keyIndex + 2];
                            t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                    ^ roundKeys[keyIndex + 3];
                        }
                        // The ninth round uses round keys 36 to 39.
                        int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                ^ roundKeys[keyIndex];
                        int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                ^ roundKeys[keyIndex + 1];
                        int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                ^ roundKeys[keyIndex + 2];
                        int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                ^ roundKeys[keyIndex + 3];
                        int finalIndex = keyIndex + 4;
                        // The last round uses the S-box alone, without column mixing, followed by
                        // round keys 40 to 43. Its result is both the keystream for this block and
                        // the input to the next block.
                        int last0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24;
                        word0 = roundKeys[finalIndex + 0] ^ last0;
                        int last1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24;
                        word1 = roundKeys[finalIndex + 1] ^ last1;
                        int last2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24;
                        word2 = roundKeys[finalIndex + 2] ^ last2;
                        int last3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24;
                        word3 = roundKeys[finalIndex + 3] ^ last3;
                    }
                    step = 0;
                } catch (Exception caught) {
                    lastError = caught;
                    break;
                }
                while (true) {
                    Exception stepError;
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each state word serves two characters: even positions take the high
                            // 16 bits through an explicit cast, and odd positions take the low 16
                            // bits through the narrowing of the compound ^=. Position 9, for
                            // example, gives 9 % 8 = 1 and uses the low half of word0 from the
                            // second block.
                            switch (position % 8) {
                                case 0:
                                    chars[position] = (char) (word0 >> 16 ^ chars[position]);
                                    break;
                                case 1:
                                    chars[position] ^= word0;
                                    break;
                                case 2:
                                    chars[position] = (char) (word1 >> 16 ^ chars[position]);
                                    break;
                                case 3:
                                    chars[position] ^= word1;
                                    break;
                                case 4:
                                    chars[position] = (char) (word2 >> 16 ^ chars[position]);
                                    break;
                                case 5:
                                    chars[position] ^= word2;
                                    break;
                                case 6:
                                    chars[position] = (char) (word3 >> 16 ^ chars[position]);
                                    break;
                                case 7:
                                    chars[position] ^= word3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception caught) {
                            stepError = caught;
                            continue;
                        }
                    }
                    try {
                        // Moves to the next character, and the outer loop ends once position
                        // reaches length.
                        step = position + 1;
                        position = step;
                        break;
                    } catch (Exception caught) {
                        stepError = caught;
                    }
                }
            }
        }
        return new String(chars);
    }

    /**
     * Applies the S-box to each of the four bytes of word separately and keeps each byte in its
     * original position, as the key schedule's word substitution requires.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallbackStage = 0;
        int result = sbox[14] << 16;
        int stage = 0;
        while (stage == 0) {
            stage = 3;
            int low = word & 0xff;
            try {
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception e) {}
        }
        while (fallbackStage == 0) {
            fallbackStage = 2;
            int low = word & 0x7f;
            try {
                return sbox[low] >> 8;
            } catch (Exception e) {}
        }
        return result;
    }
}
