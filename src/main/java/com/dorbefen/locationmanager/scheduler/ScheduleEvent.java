/*
 * Turns strings into new strings by XORing each character with a keystream, using three parallel
 * routines that each keep their substitution box, four lookup tables, expanded round keys, a
 * starting block and a stack-frame index in one static eight-slot Object array. On its first call
 * a routine builds its array, then scans the current call stack for a frame whose joined class and
 * method name hash to a fixed marker, and stores that frame's index. Each call then hashes the
 * frame at that index and mixes the hash into the starting block. It encrypts that block
 * repeatedly with a table-driven cipher and spends each 128-bit result on eight characters. Since
 * the keystream does not depend on the text, running a routine twice from the same calling frames
 * returns the input; the class also wraps one nullable Boolean.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Holds a nullable Boolean flag. The class also carries three independent, lazily built string
 * transforms: decryptPrimary uses primaryTables, decryptSecondary uses secondaryTables and decrypt uses decodeTables.
 */
public class ScheduleEvent {
    /**
     * Stored exactly as passed, null included, and getEnabled hands back the same reference, so
     * callers that unbox it must check for null first.
     */
    private Boolean enabled;
    public ScheduleEvent(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return this.enabled;
    }

    /**
     * Slot layout: 0 sBox, 1 to 4 lookup tables, 5 round keys, 6 initial block, 7 boxed stack
     * depth. It stays null until the first call to decryptPrimary.
     */
    private static Object[] primaryTables;
    /**
     * Uses the same eight-slot layout as primaryTables; it is filled by initSecondaryTables on the
     * first decryptSecondary call and reused afterwards.
     */
    private static Object[] secondaryTables;

    /**
     * Java uses only the low five bits of an int shift count, so value << -distance shifts left by
     * 32 - distance; distance 8 gives value >>> 8 | value << 24, a right rotation by one byte.
     */
    private static final int primaryRotateRight(final int value, final int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Replaces each of the four bytes through sBox, with byte 0 in the low bits. The lower three
     * lookups are masked with 0xFF so a negative byte's sign extension cannot overwrite the higher
     * bytes; the top byte needs no mask because << 24 pushes the extended bits out of the int.
     */
    private static final int primarySubWord(final byte[] sBox, final int word) {
        return sBox[word & 0xFF] & 0xFF | (sBox[word >> 8 & 0xFF] & 0xFF) << 8 | (sBox[word >> 16 & 0xFF] & 0xFF) << 16 | sBox[word >> 24 & 0xFF] << 24;
    }

    /**
     * Builds every table that decryptPrimary needs and then records the stack depth. These two steps must
     * run in this order because findPrimaryCallerIndex writes into primaryTables[7].
     */
    private static final void initPrimaryTables() {
        // powers[i] holds the i-th value of the sequence built below; its first four entries are
        // 1, 3, 5 and 15.
        final int[] powers = new int[256];
        final byte[] sBox = new byte[256];
        final int[] table0 = new int[256];
        final int[] table1 = new int[256];
        final int[] table2 = new int[256];
        final int[] table3 = new int[256];
        final int[] roundConstants = new int[30];
        int power = 1;
        for (int i = 0; i < 256; ++i) {
            powers[i] = power;
            // XORs power with its doubled form; when bit 7 was set, XOR with 283 cancels the carry
            // into bit 8, so the value stays below 256. Trace: 1 -> 1 ^ 2 = 3 -> 3 ^ 6 = 5 -> 5 ^
            // 10 = 15.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Set directly because the loop below writes sBox only at the indices listed in powers[0]
        // to powers[254].
        sBox[0] = 99;
        for (int i = 0; i < 255; ++i) {
            final int inverse = powers[255 - i];
            // Copying the byte into bits 8 to 15 means a right shift by k leaves, in the low eight
            // bits, the byte rotated right by k; the four shifts combine rotations by 4, 5, 6 and
            // 7.
            final int spread = inverse | inverse << 8;
            // The byte cast keeps only the low eight bits of the combined value, discarding the
            // copy in the upper bits.
            sBox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; ++i) {
            // Masked because Java bytes are signed; without 0xFF, entries of 128 or more would
            // come out negative and corrupt the shifts below.
            final int value = sBox[i] & 0xFF;
            // Doubling within a byte: shift left, then XOR 283 if bit 7 was set. For value 128
            // this gives 256 ^ 283 = 27.
            final int doubled = value << 1 ^ (value >>> 7) * 283;
            // Bytes from low to high are doubled, value, value and value ^ doubled. For value 1,
            // doubled is 2 and the column is 0x03010102.
            final int column = (value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled;
            table0[i] = column;
            // Since >>> -8 equals >>> 24, table1 is the column rotated left by 8 bits, table2 by
            // 16 and table3 by 24, so a round needs one lookup per byte position instead of
            // rotating at run time.
            table1[i] = column << 8 | column >>> -8;
            table2[i] = column << 16 | column >>> -16;
            table3[i] = column << 24 | column >>> -24;
        }
        int roundConstant = 1;
        // Successive doublings: 1, 2, 4 and so on up to 128, then 256 ^ 283 = 27. The key
        // expansion reads indices 0 to 9 of the 30 entries, since it uses (i / 4) - 1 for i = 4,
        // 8, ..., 40.
        for (int i = 0; i < 30; ++i) {
            roundConstants[i] = roundConstant;
            roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
        }
        // Cipher key placeholder: supply the 16 key bytes.
        final byte[] key = new byte[16];
        final int keyWords = 4;
        // Ten rounds with four key words need (10 + 1) * 4 = 44 round-key words: one set of four
        // for the initial XOR and one for each round.
        final int rounds = keyWords + 6;
        final int[] roundKeys = new int[(rounds + 1) * 4];
        // Packs the 16 key bytes into four little-endian words, with byte offset in the low bits
        // and offset + 3 in the top; the & 3 keeps the slot within 0 to 3.
        for (int word = 0, offset = 0; offset < 16; offset += 4, ++word) {
            roundKeys[((word >> 2) * 4 + word) & 3] = (key[offset] & 0xFF) | (key[offset + 1] & 0xFF) << 8 | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
        }
        // rounds + 1 << 2 parses as (rounds + 1) << 2 = 44 because + binds tighter than <<. The
        // index form (i >> 2) * 4 + i % 4 equals i for non-negative i, for example 7 gives 4 + 3.
        for (int i = keyWords; i < (rounds + 1 << 2); ++i) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1) % 4];
            // For every fourth word, the previous word is rotated right by one byte, substituted
            // through sBox and XORed with a round constant; i = 4 uses roundConstants[0] and i =
            // 40 uses roundConstants[9].
            if (i % keyWords == 0) {
                temp = primarySubWord(sBox, primaryRotateRight(temp, 8)) ^ roundConstants[(i / keyWords) - 1];
            }
            else if (keyWords > 6 && i % keyWords == 4) {
                temp = primarySubWord(sBox, temp);
            }
            // Each new word is the word four positions back XORed with temp, so word 4 depends on
            // words 0 and 3.
            roundKeys[(i >> 2) * 4 + i % 4] = (roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords) % 4] ^ temp);
        }
        // Slot 7 starts as null and is filled by findPrimaryCallerIndex, with 3 where no frame matches.
        primaryTables = new Object[] { sBox, table0, table1, table2, table3, roundKeys, new int[] { 808358145, 300237970, 253207859, -804165226 }, null };
        // Runs after the array is assigned to primaryTables, because the search stores its result
        // in slot 7 of that array.
        findPrimaryCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to the marker value.
    private static final void findPrimaryCallerIndex() {
        try {
            // This trace is taken two calls deeper than the one in decryptPrimary, inside
            // initPrimaryTables and this method, yet the index found here is later applied to
            // decryptPrimary's own trace.
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final int length = stackTrace.length;
            // Written before the scan so that a scan finishing with no match leaves 3 in place.
            primaryTables[7] = 3;
            // Starts at 1 and skips entry 0.
            for (int i = 1; i < length; ++i) {
                String frameName = "";
                try {
                    // Class and method names are joined with no separator, so a class "a.B" with
                    // method "cd" and a class "a.Bc" with method "d" give the same string and the
                    // same hash.
                    frameName = stackTrace[i].getClassName() + stackTrace[i].getMethodName();
                }
                catch (Exception e) {
                    // An unreadable frame records 4, but the scan continues and a later match
                    // still overwrites it.
                    primaryTables[7] = 4;
                }
                // The test compares String.hashCode only, so the first frame from index 1 upward
                // whose joined name has this hash wins, even if the name differs.
                if (frameName.hashCode() == 893557693) {
                    primaryTables[7] = i;
                    return;
                }
            }
        }
        catch (Exception e) {
            // Any failure while reading the trace resets the index to 3.
            primaryTables[7] = 3;
        }
    }

    static final String decryptPrimary(final String s) {
        // The tables and the frame index are computed on the first call only; later calls reuse
        // both, even when called from a different depth.
        if (primaryTables == null) {
            initPrimaryTables();
        }
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int frame = ((Integer) primaryTables[7]).intValue();
        // If the current trace has no entry at the stored index, this throws
        // ArrayIndexOutOfBoundsException. Adding or removing a call level between the caller and
        // this method changes which frame gets hashed.
        final int frameHash = (stackTrace[frame].getClassName() + stackTrace[frame].getMethodName()).hashCode();
        final int[] initialBlock = (int[]) primaryTables[6];
        // The starting block is the frame hash XORed into each of the four stored words, so the
        // same input gives different output when a different frame sits at that index.
        int block0 = frameHash ^ initialBlock[0];
        int block1 = frameHash ^ initialBlock[1];
        int block2 = frameHash ^ initialBlock[2];
        int block3 = frameHash ^ initialBlock[3];
        final int[] roundKeys = (int[]) primaryTables[5];
        final int[] table0 = (int[]) primaryTables[1];
        final int[] table1 = (int[]) primaryTables[2];
        final int[] table2 = (int[]) primaryTables[3];
        final int[] table3 = (int[]) primaryTables[4];
        final byte[] sBox = (byte[]) primaryTables[0];
        // toCharArray returns a copy, so s itself is left unchanged. A null s throws
        // NullPointerException here, and an empty s returns an empty string without running the
        // cipher.
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        for (int i = 0; i < length; ++i) {
            // One 128-bit block yields eight 16-bit values, so a new block is computed at i = 0,
            // 8, 16 and so on, and characters 8 to 15 use the second block.
            if (i % 8 == 0) {
                // Encrypt the running block to produce the key stream for the next 8 characters.
                int state0 = block0 ^ roundKeys[0];
                int state1 = block1 ^ roundKeys[1];
                int state2 = block2 ^ roundKeys[2];
                int state3 = block3 ^ roundKeys[3];
                int round;
                int nextRound;
                // Each pass does two rounds; round takes the values 4, 12, 20 and 28 and the loop
                // exits at 36, so keys 4 to 35 are used here.
                for (round = 4; round < 36; round = nextRound + 4) {
                    // Each output word takes byte 0 from its own word, byte 1 from the next, byte
                    // 2 from the one after that and byte 3 from the one after that, wrapping
                    // around from 3 to 0.
                    final int mid0 = table0[state0 & 0xFF] ^ table1[state1 >> 8 & 0xFF] ^ table2[state2 >> 16 & 0xFF] ^ table3[state3 >>> 24] ^ roundKeys[round];
                    final int mid1 = table0[state1 & 0xFF] ^ table1[state2 >> 8 & 0xFF] ^ table2[state3 >> 16 & 0xFF] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                    final int mid2 = table0[state2 & 0xFF] ^ table1[state3 >> 8 & 0xFF] ^ table2[state0 >> 16 & 0xFF] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                    final int mid3 = table0[state3 & 0xFF] ^ table1[state0 >> 8 & 0xFF] ^ table2[state1 >> 16 & 0xFF] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                    nextRound = round + 4;
                    state0 = table0[mid0 & 0xFF] ^ table1[mid1 >> 8 & 0xFF] ^ table2[mid2 >> 16 & 0xFF] ^ table3[mid3 >>> 24] ^ roundKeys[nextRound];
                    state1 = table0[mid1 & 0xFF] ^ table1[mid2 >> 8 & 0xFF] ^ table2[mid3 >> 16 & 0xFF] ^ table3[mid0 >>> 24] ^ roundKeys[nextRound + 1];
                    state2 = table0[mid2 & 0xFF] ^ table1[mid3 >> 8 & 0xFF] ^ table2[mid0 >> 16 & 0xFF] ^ table3[mid1 >>> 24] ^ roundKeys[nextRound + 2];
                    state3 = table0[mid3 & 0xFF] ^ table1[mid0 >> 8 & 0xFF] ^ table2[mid1 >> 16 & 0xFF] ^ table3[mid2 >>> 24] ^ roundKeys[nextRound + 3];
                }
                // One more table round, using keys 36 to 39 because round ends at 36.
                final int last0 = table0[state0 & 0xFF] ^ table1[state1 >> 8 & 0xFF] ^ table2[state2 >> 16 & 0xFF] ^ table3[state3 >>> 24] ^ roundKeys[round];
                final int last1 = table0[state1 & 0xFF] ^ table1[state2 >> 8 & 0xFF] ^ table2[state3 >> 16 & 0xFF] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                final int last2 = table0[state2 & 0xFF] ^ table1[state3 >> 8 & 0xFF] ^ table2[state0 >> 16 & 0xFF] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                final int last3 = table0[state3 & 0xFF] ^ table1[state0 >> 8 & 0xFF] ^ table2[state1 >> 16 & 0xFF] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                // finalRound is 40. The last round uses sBox without the mixing tables and keys 40
                // to 43, so all 44 round-key words are consumed.
                final int finalRound = round + 4;
                // The cipher output replaces the running block, so each keystream block is the
                // encryption of the block before it.
                block0 = sBox[last0 & 0xFF] & 0xFF ^ (sBox[last1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[last2 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[last3 >>> 24] << 24 ^ roundKeys[finalRound];
                block1 = sBox[last1 & 0xFF] & 0xFF ^ (sBox[last2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[last3 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[last0 >>> 24] << 24 ^ roundKeys[finalRound + 1];
                block2 = sBox[last2 & 0xFF] & 0xFF ^ (sBox[last3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[last0 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[last1 >>> 24] << 24 ^ roundKeys[finalRound + 2];
                block3 = sBox[last3 & 0xFF] & 0xFF ^ (sBox[last0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[last1 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[last2 >>> 24] << 24 ^ roundKeys[finalRound + 3];
            }
            // i % 8 selects the word and its half: even positions take the high 16 bits through >>
            // 16 and odd positions the low 16 bits through the char cast. For example i = 5 takes
            // the low half of block2.
            switch (i % 8) {
                case 0: {
                    // XOR with a keystream that ignores the text, so applying the same transform
                    // again from the same frames restores the original character.
                    charArray[i] = (char) (block0 >> 16 ^ charArray[i]);
                    break;
                }
                case 1: {
                    charArray[i] = (char) (block0 ^ charArray[i]);
                    break;
                }
                case 2: {
                    charArray[i] = (char) (block1 >> 16 ^ charArray[i]);
                    break;
                }
                case 3: {
                    charArray[i] = (char) (block1 ^ charArray[i]);
                    break;
                }
                case 4: {
                    charArray[i] = (char) (block2 >> 16 ^ charArray[i]);
                    break;
                }
                case 5: {
                    charArray[i] = (char) (block2 ^ charArray[i]);
                    break;
                }
                case 6: {
                    charArray[i] = (char) (block3 >> 16 ^ charArray[i]);
                    break;
                }
                case 7: {
                    charArray[i] = (char) (block3 ^ charArray[i]);
                    break;
                }
            }
        }
        // Builds the result from the modified copy.
        return new String(charArray);
    }

    /**
     * Same computation as primaryRotateRight; distance 8 gives value >>> 8 | value << 24.
     */
    private static final int secondaryRotateRight(final int value, final int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Same byte-by-byte substitution as primarySubWord, read only by the key expansion in
     * initSecondaryTables.
     */
    private static final int secondarySubWord(final byte[] sBox, final int word) {
        return sBox[word & 0xFF] & 0xFF | (sBox[word >> 8 & 0xFF] & 0xFF) << 8 | (sBox[word >> 16 & 0xFF] & 0xFF) << 16 | sBox[word >> 24 & 0xFF] << 24;
    }

    /**
     * Same construction as initPrimaryTables but with a different initial block and marker. The results are
     * written to secondaryTables.
     */
    private static final void initSecondaryTables() {
        // Repeats the table and key construction of initPrimaryTables in separate arrays, so
        // changing one builder leaves the other routine's output unchanged.
        final int[] powers = new int[256];
        final byte[] sBox = new byte[256];
        final int[] table0 = new int[256];
        final int[] table1 = new int[256];
        final int[] table2 = new int[256];
        final int[] table3 = new int[256];
        final int[] roundConstants = new int[30];
        int power = 1;
        for (int i = 0; i < 256; ++i) {
            powers[i] = power;
            // Same step as in initPrimaryTables: XOR with the doubled value and fold bit 8 back
            // with 283.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sBox[0] = 99;
        for (int i = 0; i < 255; ++i) {
            final int inverse = powers[255 - i];
            final int spread = inverse | inverse << 8;
            sBox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
        }
        for (int i = 0; i < 256; ++i) {
            final int value = sBox[i] & 0xFF;
            final int doubled = value << 1 ^ (value >>> 7) * 283;
            // Bytes from low to high are doubled, value, value and value ^ doubled, as in the
            // primary tables.
            final int column = (value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled;
            table0[i] = column;
            table1[i] = column << 8 | column >>> -8;
            table2[i] = column << 16 | column >>> -16;
            table3[i] = column << 24 | column >>> -24;
        }
        int roundConstant = 1;
        for (int i = 0; i < 30; ++i) {
            roundConstants[i] = roundConstant;
            roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
        }
        // Cipher key placeholder: supply the 16 key bytes.
        final byte[] key = new byte[16];
        final int keyWords = 4;
        final int rounds = keyWords + 6;
        final int[] roundKeys = new int[(rounds + 1) * 4];
        for (int word = 0, offset = 0; offset < 16; offset += 4, ++word) {
            roundKeys[((word >> 2) * 4 + word) & 3] = (key[offset] & 0xFF) | (key[offset + 1] & 0xFF) << 8 | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
        }
        // Bound is (10 + 1) << 2 = 44, filling roundKeys[4] to roundKeys[43] in order.
        for (int i = keyWords; i < (rounds + 1 << 2); ++i) {
            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1) % 4];
            // Every fourth word is rotated, substituted and XORed with roundConstants[i / 4 - 1].
            if (i % keyWords == 0) {
                temp = secondarySubWord(sBox, secondaryRotateRight(temp, 8)) ^ roundConstants[(i / keyWords) - 1];
            }
            else if (keyWords > 6 && i % keyWords == 4) {
                temp = secondarySubWord(sBox, temp);
            }
            roundKeys[(i >> 2) * 4 + i % 4] = (roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords) % 4] ^ temp);
        }
        // Slot 7 stays null until findSecondaryCallerIndex fills it, with 3 where no frame matches.
        secondaryTables = new Object[] { sBox, table0, table1, table2, table3, roundKeys, new int[] { -1920847770, -1282121735, 79186939, -622647948 }, null };
        // Must follow the assignment to secondaryTables; called earlier on the first run, the
        // write to slot 7 would fail with NullPointerException.
        findSecondaryCallerIndex();
    }

    // Stores the stack depth of the frame whose class and method name hash to the marker value.
    private static final void findSecondaryCallerIndex() {
        try {
            // As in the primary search, this trace is two calls deeper than the one
            // decryptSecondary later indexes into.
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final int length = stackTrace.length;
            secondaryTables[7] = 3;
            for (int i = 1; i < length; ++i) {
                String frameName = "";
                try {
                    frameName = stackTrace[i].getClassName() + stackTrace[i].getMethodName();
                }
                catch (Exception e) {
                    secondaryTables[7] = 4;
                }
                // This marker is also the one findCallerIndexB looks for, so decryptSecondary and
                // decrypt can end up hashing frames at the same index.
                if (frameName.hashCode() == 1523479766) {
                    secondaryTables[7] = i;
                    return;
                }
            }
        }
        catch (Exception e) {
            secondaryTables[7] = 3;
        }
    }

    /**
     * Same transform as decryptPrimary, run over secondaryTables. Output from one of these methods cannot
     * be reversed with the other, because their initial blocks differ.
     */
    static final String decryptSecondary(final String s) {
        if (secondaryTables == null) {
            // Built on the first call only; the cached frame index from that first call is reused
            // by later callers.
            initSecondaryTables();
        }
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int frame = ((Integer) secondaryTables[7]).intValue();
        // Throws ArrayIndexOutOfBoundsException when the current trace is shorter than the stored
        // index allows.
        final int frameHash = (stackTrace[frame].getClassName() + stackTrace[frame].getMethodName()).hashCode();
        final int[] initialBlock = (int[]) secondaryTables[6];
        // The running block starts from the frame hash XORed with the four words in slot 6.
        int block0 = frameHash ^ initialBlock[0];
        int block1 = frameHash ^ initialBlock[1];
        int block2 = frameHash ^ initialBlock[2];
        int block3 = frameHash ^ initialBlock[3];
        final int[] roundKeys = (int[]) secondaryTables[5];
        final int[] table0 = (int[]) secondaryTables[1];
        final int[] table1 = (int[]) secondaryTables[2];
        final int[] table2 = (int[]) secondaryTables[3];
        final int[] table3 = (int[]) secondaryTables[4];
        final byte[] sBox = (byte[]) secondaryTables[0];
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        for (int i = 0; i < length; ++i) {
            // A new 128-bit keystream block is produced every eight characters.
            if (i % 8 == 0) {
                // Encrypt the running block to produce the key stream for the next 8 characters.
                int state0 = block0 ^ roundKeys[0];
                int state1 = block1 ^ roundKeys[1];
                int state2 = block2 ^ roundKeys[2];
                int state3 = block3 ^ roundKeys[3];
                int round;
                int nextRound;
                // Two rounds per pass, with round at 4, 12, 20 and 28, exiting at 36.
                for (round = 4; round < 36; round = nextRound + 4) {
                    final int mid0 = table0[state0 & 0xFF] ^ table1[state1 >> 8 & 0xFF] ^ table2[state2 >> 16 & 0xFF] ^ table3[state3 >>> 24] ^ roundKeys[round];
                    final int mid1 = table0[state1 & 0xFF] ^ table1[state2 >> 8 & 0xFF] ^ table2[state3 >> 16 & 0xFF] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                    final int mid2 = table0[state2 & 0xFF] ^ table1[state3 >> 8 & 0xFF] ^ table2[state0 >> 16 & 0xFF] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                    final int mid3 = table0[state3 & 0xFF] ^ table1[state0 >> 8 & 0xFF] ^ table2[state1 >> 16 & 0xFF] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                    nextRound = round + 4;
                    state0 = table0[mid0 & 0xFF] ^ table1[mid1 >> 8 & 0xFF] ^ table2[mid2 >> 16 & 0xFF] ^ table3[mid3 >>> 24] ^ roundKeys[nextRound];
                    state1 = table0[mid1 & 0xFF] ^ table1[mid2 >> 8 & 0xFF] ^ table2[mid3 >> 16 & 0xFF] ^ table3[mid0 >>> 24] ^ roundKeys[nextRound + 1];
                    state2 = table0[mid2 & 0xFF] ^ table1[mid3 >> 8 & 0xFF] ^ table2[mid0 >> 16 & 0xFF] ^ table3[mid1 >>> 24] ^ roundKeys[nextRound + 2];
                    state3 = table0[mid3 & 0xFF] ^ table1[mid0 >> 8 & 0xFF] ^ table2[mid1 >> 16 & 0xFF] ^ table3[mid2 >>> 24] ^ roundKeys[nextRound + 3];
                }
                final int last0 = table0[state0 & 0xFF] ^ table1[state1 >> 8 & 0xFF] ^ table2[state2 >> 16 & 0xFF] ^ table3[state3 >>> 24] ^ roundKeys[round];
                final int last1 = table0[state1 & 0xFF] ^ table1[state2 >> 8 & 0xFF] ^ table2[state3 >> 16 & 0xFF] ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                final int last2 = table0[state2 & 0xFF] ^ table1[state3 >> 8 & 0xFF] ^ table2[state0 >> 16 & 0xFF] ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                final int last3 = table0[state3 & 0xFF] ^ table1[state0 >> 8 & 0xFF] ^ table2[state1 >> 16 & 0xFF] ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                // Keys 40 to 43 finish the block in an sBox-only round, and the output becomes the
                // next running block.
                final int finalRound = round + 4;
                block0 = sBox[last0 & 0xFF] & 0xFF ^ (sBox[last1 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[last2 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[last3 >>> 24] << 24 ^ roundKeys[finalRound];
                block1 = sBox[last1 & 0xFF] & 0xFF ^ (sBox[last2 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[last3 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[last0 >>> 24] << 24 ^ roundKeys[finalRound + 1];
                block2 = sBox[last2 & 0xFF] & 0xFF ^ (sBox[last3 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[last0 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[last1 >>> 24] << 24 ^ roundKeys[finalRound + 2];
                block3 = sBox[last3 & 0xFF] & 0xFF ^ (sBox[last0 >> 8 & 0xFF] & 0xFF) << 8 ^ (sBox[last1 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[last2 >>> 24] << 24 ^ roundKeys[finalRound + 3];
            }
            // Even positions use the high half of a block word and odd positions the low half, in
            // word order block0 to block3.
            switch (i % 8) {
                case 0: {
                    charArray[i] = (char) (block0 >> 16 ^ charArray[i]);
                    break;
                }
                case 1: {
                    charArray[i] = (char) (block0 ^ charArray[i]);
                    break;
                }
                case 2: {
                    charArray[i] = (char) (block1 >> 16 ^ charArray[i]);
                    break;
                }
                case 3: {
                    charArray[i] = (char) (block1 ^ charArray[i]);
                    break;
                }
                case 4: {
                    charArray[i] = (char) (block2 >> 16 ^ charArray[i]);
                    break;
                }
                case 5: {
                    charArray[i] = (char) (block2 ^ charArray[i]);
                    break;
                }
                case 6: {
                    charArray[i] = (char) (block3 >> 16 ^ charArray[i]);
                    break;
                }
                case 7: {
                    charArray[i] = (char) (block3 ^ charArray[i]);
                    break;
                }
            }
        }
        // Returns a new string; the argument is left unchanged.
        return new String(charArray);
    }

    // Same keystream decoding as decryptPrimary, using the second set of tables.
    static final String decrypt(String value) {
        if (decodeTables == null) {
            initDecodeTables();
        }
        // The same caller-dependent keying applies as in decryptPrimary. The frame index comes from
        // decodeTables slot 7.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Slot 7 is read twice here and gives the same index both times; a trace shorter than that
        // index throws ArrayIndexOutOfBoundsException.
        int callerHash = (stackTrace[((Integer) decodeTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) decodeTables[7]).intValue()].getMethodName()).hashCode();
        // Slot 6 of decodeTables holds the four words XORed with the caller hash.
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
        // Works on a copy of value's characters; a null value throws NullPointerException here.
        char[] chars = value.toCharArray();
        // pass starts at 0 and becomes 1 after the first pass, so the body runs once; the normal
        // exit is the labelled break taken when index reaches length.
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception ex) {
                continue;
            }
            // Handles one character per pass, refreshing the keystream block whenever index is a
            // multiple of 8.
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
                        // round grows by 4 in the header and by 4 more in the body, so it takes 4,
                        // 12, 20 and 28 and exits at 36, like the loop in decryptPrimary.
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
                            // Computed in two steps but equal to the usual sum of four lookups and
                            // the round key.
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
                        // last is 40, so the sBox-only round below uses keys 40 to 43.
                        int last = round + 4;
                        int out0 = sbox[next0 & 0xff] & 0xff ^ (sbox[next1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next3 >>> 24] << 24;
                        // The cipher output replaces state0, so the next block starts from this
                        // one.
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
                // With step at 0 the character is XORed once and step is set to 3; the code below
                // then moves index forward by one and returns to the outer loop.
                while (true) {
                    if (step == 0) {
                        step = 3;
                        try {
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    // Compound ^= casts back to char, keeping the low 16 bits, the
                                    // same effect as the explicit casts on the even cases.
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
                        // Advances to the next character; when index reaches length the outer
                        // check ends the labelled loop.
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

    /**
     * Same eight-slot layout as primaryTables; initDecodeTables assigns it and findCallerIndexB
     * then writes slot 7.
     */
    private static Object[] decodeTables;

    /**
     * The first loop returns the substituted word. The value preset from sbox[14] and the second
     * loop matter only if that lookup throws, and a null sbox throws at the sbox[14] read before
     * either loop.
     */
    private static final int subWordAlt(byte[] sbox, int word) {
        int fallbackPass = 0;
        int result = sbox[14] << 16;
        int firstPass = 0;
        while (firstPass == 0) {
            firstPass = 3;
            int low = word & 0xff;
            try {
                // The lower three bytes are masked so sign extension cannot spill upward; the top
                // byte's extended bits fall off when shifted by 24.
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
                // A byte widened to int and shifted right by 8 leaves only sign bits, so this
                // returns 0 or -1.
                return sbox[masked] >> 8;
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Same rotation as primaryRotateRight; with distance 8 the result is value >>> 8 | value <<
     * 24.
     */
    private static final int rotateRightAlt(int value, int distance) {
        int unused = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    // Records which stack frame index supplies the key for decrypt.
    private static final void findCallerIndexB() {
        int failed = 0;
        while (true) {
            // Reached after the scan threw; records 3 and stops.
            if (failed != 0) {
                decodeTables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Default before scanning, kept when no frame matches.
                decodeTables[7] = 3;
                // Scans from index 1 upward and skips entry 0, as the other searches do.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frameCheck: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                // After a failed append, records 4 and leaves the block, so the
                                // partial builder contents are hashed below.
                                if (appendFailed != 0) {
                                    decodeTables[7] = 4;
                                    break frameCheck;
                                }
                                try {
                                    // StringBuilder.append returns the same builder, so appended
                                    // and builder refer to one object.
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
                        // Compares the full joined name with the marker; on a match the index is
                        // stored and the search ends.
                        if (appended.toString().hashCode() == 1523479766) {
                            decodeTables[7] = frame;
                            return;
                        }
                        // No match, so the code moves on to the next frame without running the
                        // check below.
                        continue;
                    }
                    // Reached only after an append failed; the builder holds whatever was appended
                    // before the failure.
                    if (builder.toString().hashCode() == 1523479766) {
                        decodeTables[7] = frame;
                        return;
                    }
                }
            } catch (Exception ex) {
                // Marks the failure; the next loop pass stores 3 and returns.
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
            // Same power sequence as in initPrimaryTables: 1, 3, 5, 15 and onward.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sbox[0] = 99;
        int tablesPass = 0;
        // The tables are built on the first pass only; if building throws, the loop continues with
        // tablesPass at 2, skipping the rebuild and going on to the key with partly filled tables.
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
                        // Same column as in initPrimaryTables; & ~0 keeps every bit, so it does
                        // not change the value.
                        int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
                        table0[index] = column;
                        table1[index] = column << 8 | column >>> -8;
                        table2[index] = column << 16 | column >>> -16;
                        // Written with the operands swapped, but this is still a left rotation by
                        // 24 bits.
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
            // Each of the 16 key bytes is assigned on every path below before the expansion reads
            // them.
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
                // 44 words, matching the (10 + 1) * 4 round-key words the cipher in decrypt reads.
                int[] roundKeys = new int[44];
                int expandPass = 0;
                // Runs once: expandPass becomes 3, so continue expand after an exception ends the
                // loop and leaves roundKeys partly filled.
                expand: while (expandPass == 0) {
                    expandPass += 3;
                    int word = 0;
                    int offset = 0;
                    load: while (true) {
                        int step = 0;
                        while (true) {
                            if (step == 0) {
                                step += 3;
                                // Loads one key word per pass, then breaks back to load with step
                                // reset to 0; offsets 0, 4, 8 and 12 load four words, and at 16
                                // control falls through to the expansion.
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
                                // For non-negative position, & 3 equals % 4, so previous is simply
                                // position - 1.
                                int previous = (position - 1 >> 2) * 4 + (position - 1 & 3);
                                try {
                                    int temp = roundKeys[previous];
                                    // Every fourth word is rotated, substituted through subWordAlt
                                    // and XORed with rcon[position / 4 - 1]; position 4 uses
                                    // rcon[0] and position 40 uses rcon[9].
                                    if (position % 4 == 0) {
                                        temp = subWordAlt(sbox, rotateRightAlt(temp, 8)) ^ rcon[position / 4 - 1];
                                    }
                                    roundKeys[(position >> 2) * 4 + (position & 3)] = temp ^ roundKeys[(position - 4 >> 2) * 4 + (position - 4 & 3)];
                                    position++;
                                } catch (Exception ex) {
                                    continue expand;
                                }
                            }
                            // Leaves the load loop once all 44 words are written.
                            break load;
                        }
                    }
                    break;
                }
                // Stored in slot 6 and XORed with the caller hash at the start of each decrypt
                // call.
                int[] seed = {0, 0, 0, 0};
                Object[] tables = new Object[8];
                tables[0] = sbox;
                tables[1] = table0;
                tables[2] = table1;
                tables[3] = table2;
                tables[4] = table3;
                tables[5] = roundKeys;
                tables[6] = seed;
                // Assigned before findCallerIndexB runs, because that method writes slot 7 of
                // decodeTables.
                decodeTables = tables;
                findCallerIndexB();
                return;
            }
        }
    }
}
