package com.dorbefen.locationmanager.scheduler;

/**
 * Holds a single nullable Boolean flag and exposes it read-only. The static members below are
 * separate from that flag and share no state with it.
 */
public class ScheduleEvent {
    private Boolean enabled;

    public ScheduleEvent(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns the boxed value as given, so callers must handle null before unboxing.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    // Decodes a string by XOR-ing it with a block-cipher keystream seeded from the caller's stack frame.
    static final String compare(String value) {
        if (encodeTables == null) {
            initEncodeTables();
        }
        // The keystream depends on the class and method name of one caller frame. Calling through
        // a different method or class yields a different keystream and therefore different output.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Slot 7 holds the stack depth of that caller frame. The init step sets it, so the tables
        // must be initialised before this lookup.
        int callerHash = (stackTrace[((Integer) encodeTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) encodeTables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) encodeTables[6];
        // Each state word is the caller hash XOR-ed with a seed word. With equal seed words, all
        // four state words start equal.
        int state0 = callerHash ^ seed[0];
        int state1 = callerHash ^ seed[1];
        int state2 = callerHash ^ seed[2];
        int state3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) encodeTables[5];
        int[] table0 = (int[]) encodeTables[1];
        int[] table1 = (int[]) encodeTables[2];
        int[] table2 = (int[]) encodeTables[3];
        int[] table3 = (int[]) encodeTables[4];
        byte[] sbox = (byte[]) encodeTables[0];
        // The work is done on a copy of the input's characters, so the input string itself is left
        // untouched. Null input throws here.
        char[] chars = value.toCharArray();
        // This loop runs exactly once. An empty input leaves the loop at the first length check
        // and returns an empty string.
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception ex) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    // A new keystream block is produced every eight characters.
                    if (index % 8 == 0) {
                        // This is the initial whitening with round key words 0 to 3, as in the AES
                        // encryption of one 128-bit block held in four column words.
                        int col0 = state0 ^ roundKeys[0];
                        int col1 = state1 ^ roundKeys[1];
                        int col2 = state2 ^ roundKeys[2];
                        int col3 = roundKeys[3] ^ state3;
                        int round;
                        // Each iteration performs two table rounds, and round advances by 8 in
                        // total. The loop ends with round equal to 36 after eight rounds, so the
                        // ninth full round below uses words 36 to 39.
                        for (round = 4; round < 36; round += 4) {
                            // The four T-tables merge SubBytes, ShiftRows and MixColumns. The byte
                            // taken from each column is rotated by one column per table.
                            int next0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff] ^ table3[col3 >>> 24]
                                    ^ roundKeys[round];
                            int next1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff] ^ table3[col0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int next2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff] ^ table3[col1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int next3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff] ^ table3[col2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            col0 = table0[next0 & 0xff] ^ table1[next1 >> 8 & 0xff] ^ table2[next2 >> 16 & 0xff] ^ table3[next3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[next1 & 0xff] ^ table1[next2 >> 8 & 0xff] ^ table2[next3 >> 16 & 0xff] ^ table3[next0 >>> 24];
                            col1 = roundKeys[round + 1] ^ mixed;
                            col2 = table0[next2 & 0xff] ^ table1[next3 >> 8 & 0xff] ^ table2[next0 >> 16 & 0xff] ^ table3[next1 >>> 24]
                                    ^ roundKeys[round + 2];
                            col3 = table0[next3 & 0xff] ^ table1[next0 >> 8 & 0xff] ^ table2[next1 >> 16 & 0xff] ^ table3[next2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        int next0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff] ^ table3[col3 >>> 24]
                                ^ roundKeys[round];
                        int next1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff] ^ table3[col0 >>> 24]
                                ^ roundKeys[round + 1];
                        int next2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff] ^ table3[col1 >>> 24]
                                ^ roundKeys[round + 2];
                        int next3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff] ^ table3[col2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The final round uses plain S-box lookups without MixColumns, and takes
                        // key words 40 to 43, which are the last of the 44-word schedule.
                        int last = round + 4;
                        int out0 = sbox[next0 & 0xff] & 0xff ^ (sbox[next1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next3 >>> 24] << 24;
                        // The cipher output replaces the state, so each eight-character block is
                        // keyed by encrypting the previous block's state, as in output-feedback
                        // mode.
                        state0 = roundKeys[last + 0] ^ out0;
                        int out1 = sbox[next1 & 0xff] & 0xff ^ (sbox[next2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next0 >>> 24] << 24;
                        state1 = roundKeys[last + 1] ^ out1;
                        int out2 = sbox[next2 & 0xff] & 0xff ^ (sbox[next3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next1 >>> 24] << 24;
                        state2 = roundKeys[last + 2] ^ out2;
                        int out3 = sbox[next3 & 0xff] & 0xff ^ (sbox[next0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next2 >>> 24] << 24;
                        state3 = roundKeys[last + 3] ^ out3;
                    }
                    step = 0;
                } catch (Exception ex) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            // Each character is XOR-ed with the upper or lower half of a keystream word.
                            switch (index % 8) {
                                case 0:
                                    // The cast keeps only the low 16 bits. Applying the same XOR
                                    // again restores the original character, so the same routine
                                    // both encodes and decodes.
                                    chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    chars[index] ^= state0;
                                    break;
                                case 2:
                                    chars[index] = (char) (state1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= state1;
                                    break;
                                case 4:
                                    chars[index] = (char) (state2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= state2;
                                    break;
                                case 6:
                                    chars[index] = (char) (state3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= state3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            continue;
                        }
                    }
                    try {
                        // Advancing the index here is the only way the inner loop moves forward.
                        // The next outer iteration then decides whether a new block is needed.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return new String(chars);
    }

    // Same keystream decoding as compare, using the second set of tables.
    static final String decrypt(String value) {
        if (decodeTables == null) {
            initDecodeTables();
        }
        // The same caller-dependent keying applies as in compare. The frame index comes from
        // decodeTables slot 7.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer) decodeTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) decodeTables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) decodeTables[6];
        int state0 = callerHash ^ seed[0];
        int state1 = callerHash ^ seed[1];
        int state2 = callerHash ^ seed[2];
        int state3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) decodeTables[5];
        int[] table0 = (int[]) decodeTables[1];
        int[] table1 = (int[]) decodeTables[2];
        int[] table2 = (int[]) decodeTables[3];
        int[] table3 = (int[]) decodeTables[4];
        byte[] sbox = (byte[]) decodeTables[0];
        char[] chars = value.toCharArray();
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception ex) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break outer;
                    }
                    if (index % 8 == 0) {
                        int col0 = state0 ^ roundKeys[0];
                        int col1 = state1 ^ roundKeys[1];
                        int col2 = state2 ^ roundKeys[2];
                        int col3 = roundKeys[3] ^ state3;
                        int round;
                        for (round = 4; round < 36; round += 4) {
                            int next0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff] ^ table3[col3 >>> 24]
                                    ^ roundKeys[round];
                            int next1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff] ^ table3[col0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int next2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff] ^ table3[col1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int next3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff] ^ table3[col2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            col0 = table0[next0 & 0xff] ^ table1[next1 >> 8 & 0xff] ^ table2[next2 >> 16 & 0xff] ^ table3[next3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[next1 & 0xff] ^ table1[next2 >> 8 & 0xff] ^ table2[next3 >> 16 & 0xff] ^ table3[next0 >>> 24];
                            col1 = roundKeys[round + 1] ^ mixed;
                            col2 = table0[next2 & 0xff] ^ table1[next3 >> 8 & 0xff] ^ table2[next0 >> 16 & 0xff] ^ table3[next1 >>> 24]
                                    ^ roundKeys[round + 2];
                            col3 = table0[next3 & 0xff] ^ table1[next0 >> 8 & 0xff] ^ table2[next1 >> 16 & 0xff] ^ table3[next2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        int next0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff] ^ table3[col3 >>> 24]
                                ^ roundKeys[round];
                        int next1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff] ^ table3[col0 >>> 24]
                                ^ roundKeys[round + 1];
                        int next2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff] ^ table3[col1 >>> 24]
                                ^ roundKeys[round + 2];
                        int next3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff] ^ table3[col2 >>> 24]
                                ^ roundKeys[round + 3];
                        int last = round + 4;
                        int out0 = sbox[next0 & 0xff] & 0xff ^ (sbox[next1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next3 >>> 24] << 24;
                        state0 = roundKeys[last + 0] ^ out0;
                        int out1 = sbox[next1 & 0xff] & 0xff ^ (sbox[next2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next0 >>> 24] << 24;
                        state1 = roundKeys[last + 1] ^ out1;
                        int out2 = sbox[next2 & 0xff] & 0xff ^ (sbox[next3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next1 >>> 24] << 24;
                        state2 = roundKeys[last + 2] ^ out2;
                        int out3 = sbox[next3 & 0xff] & 0xff ^ (sbox[next0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next2 >>> 24] << 24;
                        state3 = roundKeys[last + 3] ^ out3;
                    }
                    step = 0;
                } catch (Exception ex) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    chars[index] ^= state0;
                                    break;
                                case 2:
                                    chars[index] = (char) (state1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= state1;
                                    break;
                                case 4:
                                    chars[index] = (char) (state2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= state2;
                                    break;
                                case 6:
                                    chars[index] = (char) (state3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= state3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            continue;
                        }
                    }
                    try {
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return new String(chars);
    }

    private static Object[] encodeTables;

    private static Object[] decodeTables;

    /**
     * Applies the S-box to each of the four bytes of a word for the key schedule. The first
     * attempt always returns for any int input, because every index is masked into 0..255.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallbackPass = 0;
        int result = sbox[14] << 16;
        int firstPass = 0;
        while (firstPass == 0) {
            firstPass = 3;
            int low = word & 0xff;
            try {
                // The lower three bytes are masked to avoid sign extension. The top byte needs no
                // mask because it is shifted left by 24.
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception ex) {
            }
        }
        while (fallbackPass == 0) {
            fallbackPass = 2;
            int masked = word & 0x7f;
            try {
                return sbox[masked] >> 8;
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Performs a rotate right. Java masks shift distances to 5 bits, so a shift by -distance
     * equals a shift by 32 - distance; for a distance of 8, that is a left shift by 24.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    // Builds the lookup tables and expands the key used by compare.
    private static final void initEncodeTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplying by 3 in GF(2^8) with the polynomial 283 (0x11b) steps through all 255
            // nonzero elements. This gives a power table used to find multiplicative inverses.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its S-box entry is set directly. The loop below covers only the
        // 255 nonzero values.
        sbox[0] = 99;
        int tablesPass = 0;
        while (true) {
            if (tablesPass == 0) {
                tablesPass = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        // powers[255 - i] is the inverse of powers[i], because the generator has
                        // order 255.
                        int inverse = powers[255 - index];
                        int doubled = inverse | inverse << 8;
                        // Doubling the byte into 16 bits lets right shifts act as 8-bit rotations
                        // for the S-box affine transform.
                        sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int substituted = sbox[index] & 0xff;
                        int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                        // Packs the MixColumns column (2s, s, s, 3s), with the low byte first. The
                        // & ~0 has no effect.
                        int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
                        table0[index] = column;
                        // Each further table is the same column rotated by one byte, which lets
                        // the round code index by byte position.
                        table1[index] = column << 8 | column >>> -8;
                        table2[index] = column << 16 | column >>> -16;
                        table3[index] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    for (int index = 0; index < 30; index++) {
                        rcon[index] = roundConstant;
                        // Doubles the round constant in GF(2^8). Only the first 10 of the 30
                        // entries are read by the 44-word schedule.
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception ex) {
                    continue;
                }
            }
            byte[] key = new byte[16];
            int keyPass = 0;
            while (true) {
                if (keyPass == 0) {
                    keyPass++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception ex) {
                        continue;
                    } catch (Throwable ex) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw ex;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                // 44 words is the AES-128 schedule: 4 words from the key plus 40 derived words,
                // one group of four for each of 10 rounds.
                int[] roundKeys = new int[44];
                int expandPass = 0;
                expand: while (expandPass == 0) {
                    expandPass += 3;
                    int word = 0;
                    int offset = 0;
                    load: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (offset < 16) {
                                    // Due to operator precedence, this expression parses as ((word
                                    // >> 2) * 4 + word) & 3. It matches word only while word is
                                    // below 4, and that holds for the four key words.
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception ex) {
                                        continue;
                                    }
                                }
                            }
                            int position = 4;
                            while (position < 44) {
                                int previous = (position - 1 >> 2) * 4 + (position - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    // Every fourth word is rotated, substituted and mixed with the
                                    // round constant for its group. For example, position 4 uses
                                    // rcon[0].
                                    if (position % 4 == 0) {
                                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[position / 4 - 1];
                                    }
                                    roundKeys[(position >> 2) * 4 + (position & 3)] = temp ^ roundKeys[(position - 4 >> 2) * 4 + (position - 4 & 3)];
                                    position++;
                                } catch (Exception ex) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                int[] seed = {0, 0, 0, 0};
                Object[] tables = new Object[8];
                tables[0] = sbox;
                tables[1] = table0;
                tables[2] = table1;
                tables[3] = table2;
                tables[4] = table3;
                tables[5] = roundKeys;
                tables[6] = seed;
                // The array is published only after all its slots except 7 are filled.
                // findCallerIndexA then writes slot 7 into the published array.
                encodeTables = tables;
                findCallerIndexA();
                return;
            }
        }
    }

    private static final int subWordAlt(byte[] sbox, int word) {
        int fallbackPass = 0;
        int result = sbox[14] << 16;
        int firstPass = 0;
        while (firstPass == 0) {
            firstPass = 3;
            int low = word & 0xff;
            try {
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Exception ex) {
            }
        }
        while (fallbackPass == 0) {
            fallbackPass = 2;
            int masked = word & 0x7f;
            try {
                return sbox[masked] >> 8;
            } catch (Exception ex) {
            }
        }
        return result;
    }

    private static final int rotateRightAlt(int value, int distance) {
        int unused = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    // Records which stack frame index supplies the key for decrypt.
    private static final void findCallerIndexB() {
        int failed = 0;
        while (true) {
            if (failed != 0) {
                // If walking the stack throws, this falls back to a fixed depth of 3.
                decodeTables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frameCheck: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // If the append fails for a frame, a fixed depth of 4 is
                                    // recorded and the scan continues, so a later match can still
                                    // overwrite it.
                                    decodeTables[7] = 4;
                                    break frameCheck;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception ex) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable ex) {
                            if (builder.toString().hashCode() != 1523479766) {
                                throw ex;
                            }
                            decodeTables[7] = frame;
                            return;
                        }
                        if (appended.toString().hashCode() == 1523479766) {
                            decodeTables[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1523479766) {
                        decodeTables[7] = frame;
                        return;
                    }
                }
            } catch (Exception ex) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    // Records which stack frame index supplies the key for compare.
    private static final void findCallerIndexA() {
        int failed = 0;
        while (true) {
            if (failed != 0) {
                encodeTables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frameCheck: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    encodeTables[7] = 4;
                                    break frameCheck;
                                }
                                try {
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception ex) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable ex) {
                            if (builder.toString().hashCode() != 893557693) {
                                throw ex;
                            }
                            encodeTables[7] = frame;
                            return;
                        }
                        if (appended.toString().hashCode() == 893557693) {
                            encodeTables[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 893557693) {
                        encodeTables[7] = frame;
                        return;
                    }
                }
            } catch (Exception ex) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    // Builds the lookup tables and expands the key used by decrypt.
    private static final void initDecodeTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sbox[0] = 99;
        int tablesPass = 0;
        while (true) {
            if (tablesPass == 0) {
                tablesPass = 2;
                try {
                    for (int index = 0; index < 255; index++) {
                        int inverse = powers[255 - index];
                        int doubled = inverse | inverse << 8;
                        sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                    }
                    for (int index = 0; index < 256; index++) {
                        int substituted = sbox[index] & 0xff;
                        int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                        int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
                        table0[index] = column;
                        table1[index] = column << 8 | column >>> -8;
                        table2[index] = column << 16 | column >>> -16;
                        table3[index] = column >>> -24 | column << 24;
                    }
                    int roundConstant = 1;
                    for (int index = 0; index < 30; index++) {
                        rcon[index] = roundConstant;
                        roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
                    }
                } catch (Exception ex) {
                    continue;
                }
            }
            byte[] key = new byte[16];
            int keyPass = 0;
            while (true) {
                if (keyPass == 0) {
                    keyPass++;
                    try {
                        key[0] = 0;
                        key[1] = 0;
                        key[2] = 0;
                        key[3] = 0;
                        key[4] = 0;
                        key[5] = 0;
                        key[6] = 0;
                        key[7] = 0;
                    } catch (Exception ex) {
                        continue;
                    } catch (Throwable ex) {
                        key[8] = 0;
                        key[9] = 0;
                        key[10] = 0;
                        key[11] = 0;
                        key[12] = 0;
                        key[13] = 0;
                        key[14] = 0;
                        key[15] = 0;
                        throw ex;
                    }
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                } else {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    key[12] = 0;
                    key[13] = 0;
                    key[14] = 0;
                    key[15] = 0;
                }
                int[] roundKeys = new int[44];
                int expandPass = 0;
                expand: while (expandPass == 0) {
                    expandPass += 3;
                    int word = 0;
                    int offset = 0;
                    load: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                if (offset < 16) {
                                    int slot = (word >> 2) * 4 + word & 3;
                                    try {
                                        roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                                | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                        offset += 4;
                                        word++;
                                        break;
                                    } catch (Exception ex) {
                                        continue;
                                    }
                                }
                            }
                            int position = 4;
                            while (position < 44) {
                                int previous = (position - 1 >> 2) * 4 + (position - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    if (position % 4 == 0) {
                                        temp = subWordAlt(sbox, rotateRightAlt(temp, 8)) ^ rcon[position / 4 - 1];
                                    }
                                    roundKeys[(position >> 2) * 4 + (position & 3)] = temp ^ roundKeys[(position - 4 >> 2) * 4 + (position - 4 & 3)];
                                    position++;
                                } catch (Exception ex) {
                                    continue expand;
                                }
                            }
                            break load;
                        }
                    }
                    break;
                }
                int[] seed = {0, 0, 0, 0};
                Object[] tables = new Object[8];
                tables[0] = sbox;
                tables[1] = table0;
                tables[2] = table1;
                tables[3] = table2;
                tables[4] = table3;
                tables[5] = roundKeys;
                tables[6] = seed;
                // The slot-7 frame index is filled in by the next call. Until that call returns,
                // decodeTables is visible without it.
                decodeTables = tables;
                findCallerIndexB();
                return;
            }
        }
    }
}
