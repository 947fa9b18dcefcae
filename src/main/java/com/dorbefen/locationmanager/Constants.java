/*
 * Decodes string constants when the nested Text class initializes, feeding each through decryptAlt
 * and then decrypt. Each decoder, on its first call, builds its own static table set: S-box, four
 * round tables, 44 round-key words and a four-word nonce. It then records a stack depth in slot 7
 * of that set. Every call hashes the class and method name of the frame at that depth, XORs the
 * hash into the nonce, and runs the cipher to make a keystream. That keystream is XORed over the
 * characters, with a new 16-byte block every 8 chars. Because the decode is a plain XOR, applying
 * the same keystream twice gives back the input.
 */
package com.dorbefen.locationmanager;

/**
 * Decodes obfuscated strings with an AES-based keystream. The keystream input is
 * derived from the class and method name of a calling stack frame, so the names of
 * the methods on that call path take part in the result.
 */
public class Constants {
    /**
     * Each constant is XORed with two keystreams: decryptAlt's result is passed straight into
     * decrypt. Both calls run inside Text's static initializer, so the frames they hash come from
     * that call path. Moving these calls into another method or class changes which frame sits at
     * the recorded depth and so changes the decoded text.
     */
    public static class Text {
        public static final String firstText = decrypt(decryptAlt(""));
        public static final String secondText = decrypt(decryptAlt(""));
        public static final String textThree = decrypt(decryptAlt(""));
        public static final String fourthText = decrypt(decryptAlt(""));
    }

    /**
     * Holds eight slots filled by initTables: 0 the S-box bytes, 1 to 4 the four round lookup
     * tables, 5 the 44 round-key words, 6 the nonce and 7 a boxed Integer stack depth. It stays
     * null until the first decrypt call, which is what triggers the build.
     */
    private static Object[] cipherTables;
    /**
     * Same eight-slot layout as cipherTables, but it is filled only by initTablesAlt and read only
     * by decryptAlt, so the two decoders never share arrays.
     */
    private static Object[] cipherTablesAlt;

    /**
     * Rotates a 32-bit word right by distance bits and is used only by the key expansion in
     * initTables.
     */
    private static final int rotateRight(int value, int distance) {
        int unusedCount = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int flag = 3;
            // Java masks int shift counts to five bits, so shifting left by -distance is a shift
            // by 32 - distance. Example: rotating 0x11223344 right by 8 gives 0x44112233.
            result = value >>> distance | value << -distance;
        } else {
            Object unusedObject = null;
            int flag = 0;
            if (flag == 0) {
                flag++;
                result = original + mixed;
            } else {
                Object otherObject = null;
            }
        }
        return result;
    }

    /**
     * Passes each of the four bytes of word through the S-box and reassembles them in the same
     * byte positions. Only the key expansion uses it, on words already rotated by rotateRight.
     */
    private static final int subWord(byte[] sbox, int word) {
        int unusedCount = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                int retryState = 0;
                Exception retryError = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception ex) {
                        retryError = ex;
                    }
                }
                Exception finalError = retryError;
                return result;
            }
            try {
                state = 3;
                // Each S-box byte is masked with 0xff before shifting so sign extension cannot
                // spill into higher bytes. The top byte needs no mask, because shifting it left by
                // 24 pushes the sign bits out.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception ex) {
                error = ex;
            }
        }
    }

    /**
     * Builds every table for decrypt and stores them in cipherTables, then records the caller
     * depth. It runs once, on the first decrypt call.
     */
    private static final void initTables() {
        int unusedCount = 0;
        int unusedIndex = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;
        int value = 1;
        // powers[i] ends up as 3 raised to i in the AES field GF(2^8). Each step XORs value with
        // its doubled copy. When bit 7 is set, multiplying by 283 (0x11B, the field polynomial)
        // clears bit 8 again. Example: 1, 3, 5, 15, 17 for i = 0 to 4.
        for (int idx = 0; idx < 256; idx++) {
            powers[idx] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero never appears in powers, so the inverse loop below never writes index 0, and its
        // entry is set here by hand.
        sbox[0] = 99;
        int tableState = 0;
        Exception tableError = null;
        while (true) {
            if (tableState != 0) {
                Exception lastTableError = tableError;
                break;
            }
            try {
                tableState = 2;
                // Since 3 generates all 255 nonzero field elements and 3^255 equals 1, powers[255
                // - idx] is the multiplicative inverse of powers[idx]. Example: idx 0 pairs 1 with
                // powers[255], which is 1.
                for (int idx = 0; idx < 255; idx++) {
                    int inverse = powers[255 - idx];
                    // The inverse byte is copied into bits 8 to 15, so each right shift by 4 to 7
                    // leaves a left rotation of the byte in the low 8 bits. XORing those four
                    // rotations with the inverse and 0x63 is the S-box affine step, and the byte
                    // cast keeps only the low 8 bits.
                    int spread = inverse | inverse << 8;
                    sbox[powers[idx]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int idx = 0; idx < 256; idx++) {
                    // Each column packs the mix-column coefficients 2, 1, 1, 3 times the S-box
                    // output into one word, least significant byte first. Folding S-box and mix
                    // into one lookup per byte is what lets each round be computed from table
                    // reads.
                    int substituted = sbox[idx] & 0xff;
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    table0[idx] = column;
                    // table1 to table3 are table0 rotated left by 8, 16 and 24 bits. An unsigned
                    // right shift by -8 is a shift by 24 after masking, so the pair forms a
                    // rotation.
                    table1[idx] = column << 8 | column >>> -8;
                    table2[idx] = column << 16 | column >>> -16;
                    table3[idx] = column << 24 | column >>> -24;
                }
                // The round constants are successive doublings in the field, reduced by 283 once
                // they pass 0x80. Example: 0x80 doubles to 0x100 ^ 0x11B = 0x1B. Thirty are
                // computed, but the expansion below reads only indexes 0 to 9.
                int roundConstant = 1;
                for (int idx = 0; idx < 30; idx++) {
                    roundConstants[idx] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception ex) {
                tableError = ex;
                continue;
            }
            break;
        }
        // The 16 key bytes are written in two halves. The finally block guarantees bytes 8 to 15
        // are set even when the first half leaves the loop early.
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastKeyError = keyError;
                    Exception previousKeyError = lastKeyError;
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception ex) {
                    keyError = ex;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // With 4 key words there are 4 + 6 = 10 rounds, which need (10 + 1) * 4 = 44 round-key
        // words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception ex) {
                expandError = ex;
                continue;
            }
            // Each pass of this loop loads one key word and then restarts. Once byteIndex reaches
            // 16, all four words are in place and control falls through to the expansion, which
            // ends the loop with break load.
            load: while (true) {
                int loadState = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    // Key bytes are packed little-endian, so key[byteIndex]
                                    // becomes the lowest byte. The top byte is left unmasked
                                    // because the shift by 24 discards its sign bits. For
                                    // wordIndex 0 to 3 the index expression reduces to wordIndex
                                    // itself.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff
                                            | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception ex) {
                                loadError = ex;
                                continue;
                            }
                        } else {
                            Exception lastLoadError = loadError;
                        }
                        // Addition binds tighter than shift, so this is (rounds + 1) << 2 = 44,
                        // one word for each slot of roundKeys.
                        int totalWords = rounds + 1 << 2;
                        for (int k = keyWords; k < totalWords; k++) {
                            int temp = roundKeys[(k - 1 >> 2) * 4 + (k - 1 & 3)];
                            // Every fourth word gets the rotate, substitute and round-constant
                            // step. The constant index k / 4 - 1 runs from 0 at k = 4 to 9 at k =
                            // 40.
                            if (k % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[k / keyWords - 1];
                            } else if (keyWords > 6 && k % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            // The index form (k >> 2) * 4 + (k & 3) equals k. Each new word is
                            // therefore the word four places back XORed with temp, which is the
                            // standard recurrence of the key schedule.
                            roundKeys[(k >> 2) * 4 + (k & 3)] = roundKeys[(k - keyWords >> 2) * 4 + (k - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception ex) {
                    expandError = ex;
                    continue expand;
                }
            }
            break;
        }
        // These four words, each XORed with the caller hash in decrypt, form the first block fed
        // to the cipher for every string.
        int[] nonce = new int[4];
        nonce[0] = 1685968092;
        nonce[1] = -1442395514;
        nonce[2] = -1524287523;
        nonce[3] = -1944147853;
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = nonce;
        // The array must be published before findCallerIndex runs, because that method writes slot
        // 7 of cipherTables directly.
        cipherTables = tables;
        findCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name match the expected hash.
    private static final void findCallerIndex() {
        // The recorded depth is counted in this method's own stack trace, which sits two calls
        // deeper (initTables, then findCallerIndex) than the trace decrypt takes. The same number
        // applied in decrypt therefore names a frame two positions further from the top.
        int unusedCount = 0;
        int unusedIndex = 0;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                // This is reached only when an exception escapes the scan; slot 7 then falls back
                // to depth 3 so decrypt still finds an Integer there.
                cipherTables[7] = 3;
                return;
            }
            try {
                state = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = -423578452;
                // Depth 3 is preset as the default, so slot 7 holds a value even when no frame
                // matches the expected hash.
                cipherTables[7] = 3;
                // The scan starts at 1 and skips index 0. The first match from the top of the
                // stack wins, because the method returns at once.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int frameState = 0;
                    Exception frameError = null;
                    try {
                        while (true) {
                            if (frameState != 0) {
                                Exception lastFrameError = frameError;
                                Exception previousFrameError = lastFrameError;
                                cipherTables[7] = 4;
                                break;
                            }
                            try {
                                frameState = 2;
                                // The hashed text is the class name followed directly by the
                                // method name, with no separator. Renaming either one changes
                                // String.hashCode and so the match.
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception ex) {
                                frameError = ex;
                            }
                        }
                    } finally {
                        // The comparison sits in finally, so it runs even when building the name
                        // threw and left the builder empty or partial.
                        if (builder.toString().hashCode() == expectedHash) {
                            cipherTables[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                error = ex;
                continue;
            }
            return;
        }
    }

    /**
     * Decodes a string by XOR with an AES keystream whose input block is the
     * nonce mixed with the hash of the calling frame's class and method name.
     *
     * @param s (String) source String that needs to be decrypted
     * @return (String) decoded string
     */
    static final String decrypt(String s) {
        // Both decoders work from shared static tables, so the first call to either one pays the
        // whole table build.
        int unusedCount = 0;
        int unusedIndex = 0;
        if (cipherTables == null) {
            initTables();
        }
        // A fresh stack trace is taken on every call, so the hashed frame reflects the current
        // call path, not the one seen during table setup.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherTables[6];
        // The caller hash is XORed into all four nonce words. Different callers therefore start
        // from different input blocks and get different keystreams from the same tables.
        int block0 = callerHash ^ nonce[0];
        int block1 = callerHash ^ nonce[1];
        int block2 = callerHash ^ nonce[2];
        int block3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        // toCharArray returns a new array, so the input string is never changed and the XOR works
        // in place on the copy.
        char[] chars = s.toCharArray();
        int state = 0;
        Exception error = null;
        while (true) {
            if (state == 0) {
                try {
                    // The state is set before the work starts. If an exception is caught, the next
                    // pass takes the else branch and returns whatever characters were already
                    // processed, rather than running the loop again.
                    state = 1;
                    int length = chars.length;
                    int pos = 0;
                    while (pos < length) {
                        // One cipher block yields 128 bits, which is eight 16-bit chars, so a new
                        // block is made at positions 0, 8, 16 and so on. Zero-length input never
                        // enters this loop, so no block is ever encrypted.
                        if (pos % 8 == 0) {
                            // encrypt the current block to refill the keystream
                            int unusedState = 0;
                            int unusedRound = 0;
                            int unusedColumn = 0;
                            int unusedOffset = 0;
                            // This is the initial whitening with round-key words 0 to 3 before the
                            // table rounds begin.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass runs two full rounds, using key words at round and round +
                            // 4. Passes start at round 4, 12, 20 and 28, giving eight rounds, and
                            // the loop exits with round at 36.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[nextRound];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // This is the ninth full round, using round-key words 36 to 39.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // The last round uses only S-box lookups, with no column mixing, and
                            // key words 40 to 43. Its output replaces block0 to block3, so each
                            // refill encrypts the previous output block.
                            int lastRound = round + 4;
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorState = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    // The state is set before the switch, so a caught exception
                                    // still reaches pos++ through the else branch. Each position
                                    // is therefore advanced exactly once.
                                    xorState = 3;
                                    // Each block word gives two chars, high 16 bits first.
                                    // Example: pos 9 gives 9 % 8 = 1, so it uses the low half of
                                    // block0 from the second block.
                                    switch (pos % 8) {
                                        case 0:
                                            // The char cast keeps only the low 16 bits. Sign
                                            // extension from the right shift, and the upper bits
                                            // in the unshifted cases, have no effect on the
                                            // result.
                                            chars[pos] = (char) (block0 >> 16 ^ chars[pos]);
                                            break;
                                        case 1:
                                            chars[pos] = (char) (block0 ^ chars[pos]);
                                            break;
                                        case 2:
                                            chars[pos] = (char) (block1 >> 16 ^ chars[pos]);
                                            break;
                                        case 3:
                                            chars[pos] = (char) (block1 ^ chars[pos]);
                                            break;
                                        case 4:
                                            chars[pos] = (char) (block2 >> 16 ^ chars[pos]);
                                            break;
                                        case 5:
                                            chars[pos] = (char) (block2 ^ chars[pos]);
                                            break;
                                        case 6:
                                            chars[pos] = (char) (block3 >> 16 ^ chars[pos]);
                                            break;
                                        case 7:
                                            chars[pos] = (char) (block3 ^ chars[pos]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception ex) {
                                    xorError = ex;
                                    continue;
                                }
                            } else {
                                Exception lastXorError = xorError;
                            }
                            pos++;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    error = ex;
                    continue;
                }
            } else {
                Exception lastError = error;
            }
            // The result is built from the XORed copy. Calling decrypt again from the same frame
            // with this output would restore the original text.
            return new String(chars);
        }
    }

    /**
     * Rotates right exactly like rotateRight, but is called only from initTablesAlt's key
     * expansion.
     */
    private static final int rotateRightAlt(int value, int distance) {
        int unusedCount = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int flag = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object unusedObject = null;
            int flag = 0;
            if (flag == 0) {
                flag++;
                result = original + mixed;
            } else {
                Object otherObject = null;
            }
        }
        return result;
    }

    /**
     * Performs the same byte-wise S-box substitution as subWord; it is used only while expanding
     * the round keys for cipherTablesAlt.
     */
    private static final int subWordAlt(byte[] sbox, int word) {
        int unusedCount = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                int retryState = 0;
                Exception retryError = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception ex) {
                        retryError = ex;
                    }
                }
                Exception finalError = retryError;
                return result;
            }
            try {
                state = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception ex) {
                error = ex;
            }
        }
    }

    /**
     * Builds a second, separate table set with the same steps as initTables and stores it in
     * cipherTablesAlt. It runs only on the first decryptAlt call.
     */
    private static final void initTablesAlt() {
        int unusedCount = 0;
        int unusedIndex = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;
        int value = 1;
        for (int idx = 0; idx < 256; idx++) {
            powers[idx] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        sbox[0] = 99;
        int tableState = 0;
        Exception tableError = null;
        while (true) {
            if (tableState != 0) {
                Exception lastTableError = tableError;
                break;
            }
            try {
                tableState = 2;
                for (int idx = 0; idx < 255; idx++) {
                    int inverse = powers[255 - idx];
                    int spread = inverse | inverse << 8;
                    sbox[powers[idx]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int idx = 0; idx < 256; idx++) {
                    int substituted = sbox[idx] & 0xff;
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    table0[idx] = column;
                    table1[idx] = column << 8 | column >>> -8;
                    table2[idx] = column << 16 | column >>> -16;
                    table3[idx] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                for (int idx = 0; idx < 30; idx++) {
                    roundConstants[idx] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception ex) {
                tableError = ex;
                continue;
            }
            break;
        }
        // As in initTables, the finally block guarantees the upper eight key bytes are written
        // whatever happens to the first half.
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastKeyError = keyError;
                    Exception previousKeyError = lastKeyError;
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception ex) {
                    keyError = ex;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception ex) {
                expandError = ex;
                continue;
            }
            load: while (true) {
                int loadState = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff
                                            | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception ex) {
                                loadError = ex;
                                continue;
                            }
                        } else {
                            Exception lastLoadError = loadError;
                        }
                        // This again evaluates to (10 + 1) << 2 = 44, matching the length of
                        // roundKeys.
                        int totalWords = rounds + 1 << 2;
                        for (int k = keyWords; k < totalWords; k++) {
                            int temp = roundKeys[(k - 1 >> 2) * 4 + (k - 1 & 3)];
                            if (k % keyWords == 0) {
                                temp = subWordAlt(sbox, rotateRightAlt(temp, 8)) ^ roundConstants[k / keyWords - 1];
                            } else if (keyWords > 6 && k % keyWords == 4) {
                                temp = subWordAlt(sbox, temp);
                            }
                            roundKeys[(k >> 2) * 4 + (k & 3)] = roundKeys[(k - keyWords >> 2) * 4 + (k - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception ex) {
                    expandError = ex;
                    continue expand;
                }
            }
            break;
        }
        // This nonce differs from the one in initTables. With the same caller hash, decryptAlt
        // therefore starts from a different first input block than decrypt.
        int[] nonce = new int[4];
        nonce[0] = -471502594;
        nonce[1] = 1210625562;
        nonce[2] = -1999269705;
        nonce[3] = 231224813;
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = nonce;
        // The array is assigned before findCallerIndexAlt runs, since that method writes slot 7 of
        // cipherTablesAlt.
        cipherTablesAlt = tables;
        findCallerIndexAlt();
    }

    // Stores the stack depth of the frame whose class and method name match the expected hash.
    private static final void findCallerIndexAlt() {
        // Scans the stack in the same way as findCallerIndex but compares against its own expected
        // hash. The depth it stores in cipherTablesAlt is read only by decryptAlt.
        int unusedCount = 0;
        int unusedIndex = 0;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                cipherTablesAlt[7] = 3;
                return;
            }
            try {
                state = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int expectedHash = -1837501519;
                cipherTablesAlt[7] = 3;
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int frameState = 0;
                    Exception frameError = null;
                    try {
                        while (true) {
                            if (frameState != 0) {
                                Exception lastFrameError = frameError;
                                Exception previousFrameError = lastFrameError;
                                cipherTablesAlt[7] = 4;
                                break;
                            }
                            try {
                                frameState = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception ex) {
                                frameError = ex;
                            }
                        }
                    } finally {
                        // As in findCallerIndex, the first frame from the top whose class and
                        // method name hash matches sets the depth. Otherwise the preset 3, or 4
                        // after a failed append, remains.
                        if (builder.toString().hashCode() == expectedHash) {
                            cipherTablesAlt[7] = depth;
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                error = ex;
                continue;
            }
            return;
        }
    }

    /**
     * Second decoder, working like {@link Constants#decrypt} with its own tables.
     *
     * @param s (String) source String that needs to be decrypted
     * @return (String) decoded string
     */
    static final String decryptAlt(String s) {
        int unusedCount = 0;
        int unusedIndex = 0;
        // A null check alone guards the build; cipherTablesAlt becomes non-null only once
        // initTablesAlt has filled slots 0 to 6.
        if (cipherTablesAlt == null) {
            initTablesAlt();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The depth from slot 7 indexes decryptAlt's own fresh stack trace, and that frame's class
        // and method name are hashed into the input block.
        int callerHash = (stackTrace[((Integer) cipherTablesAlt[7]).intValue()].getClassName()
                + stackTrace[((Integer) cipherTablesAlt[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) cipherTablesAlt[6];
        int block0 = callerHash ^ nonce[0];
        int block1 = callerHash ^ nonce[1];
        int block2 = callerHash ^ nonce[2];
        int block3 = callerHash ^ nonce[3];
        int[] roundKeys = (int[]) cipherTablesAlt[5];
        int[] table0 = (int[]) cipherTablesAlt[1];
        int[] table1 = (int[]) cipherTablesAlt[2];
        int[] table2 = (int[]) cipherTablesAlt[3];
        int[] table3 = (int[]) cipherTablesAlt[4];
        byte[] sbox = (byte[]) cipherTablesAlt[0];
        char[] chars = s.toCharArray();
        int state = 0;
        Exception error = null;
        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int pos = 0;
                    while (pos < length) {
                        // A new block is encrypted every eight chars, exactly as in decrypt, but
                        // with cipherTablesAlt's round keys and tables.
                        if (pos % 8 == 0) {
                            // encrypt the current block to refill the keystream
                            int unusedState = 0;
                            int unusedRound = 0;
                            int unusedColumn = 0;
                            int unusedOffset = 0;
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Two rounds per pass, at round 4, 12, 20 and 28, leave round at 36
                            // for the ninth round below.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[nextRound];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // The final S-box round uses key words 40 to 43, and its result
                            // becomes the input to the next refill.
                            int lastRound = round + 4;
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorState = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 3;
                                    // Chars take the high then the low 16 bits of block0 to block3
                                    // in turn, matching decrypt's layout.
                                    switch (pos % 8) {
                                        case 0:
                                            chars[pos] = (char) (block0 >> 16 ^ chars[pos]);
                                            break;
                                        case 1:
                                            chars[pos] = (char) (block0 ^ chars[pos]);
                                            break;
                                        case 2:
                                            chars[pos] = (char) (block1 >> 16 ^ chars[pos]);
                                            break;
                                        case 3:
                                            chars[pos] = (char) (block1 ^ chars[pos]);
                                            break;
                                        case 4:
                                            chars[pos] = (char) (block2 >> 16 ^ chars[pos]);
                                            break;
                                        case 5:
                                            chars[pos] = (char) (block2 ^ chars[pos]);
                                            break;
                                        case 6:
                                            chars[pos] = (char) (block3 >> 16 ^ chars[pos]);
                                            break;
                                        case 7:
                                            chars[pos] = (char) (block3 ^ chars[pos]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception ex) {
                                    xorError = ex;
                                    continue;
                                }
                            } else {
                                Exception lastXorError = xorError;
                            }
                            // Advancing here, outside the try, means a failed XOR at one position
                            // does not stall the loop.
                            pos++;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    error = ex;
                    continue;
                }
            } else {
                Exception lastError = error;
            }
            // This returns the XORed copy. Whatever characters were processed before a caught
            // exception are included unchanged.
            return new String(chars);
        }
    }
}
