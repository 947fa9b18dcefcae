/*
 * Holds an HTTP status code and response body, and classifies the status as success for 200, 201
 * and 204. The same class carries two package-private string transforms, decrypt and decryptAlt,
 * each backed by its own lazily built static Object[] of AES-128 tables and round keys. On its
 * first call a transform builds its S-box, four T-tables and key schedule, then walks the current
 * stack to choose a frame index. Each call hashes the class and method name found at that index,
 * folds the hash into a 128-bit starting block, and XORs the string's chars with a key stream made
 * by encrypting that block again and again.
 */
package com.dorbefen.locationmanager.http;

import java.net.HttpURLConnection;

public class HttpResponse {
    /**
     * Defaults to the empty string so that callers reading the body never see null, even when the
     * constructor is passed null.
     */
    public String responseText = "";
    public int status;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        // A null body keeps the "" default instead of overwriting it; any non-null value,
        // including "", is stored as given.
        if (responseText != null) {
            this.responseText = responseText;
        }
    }

    /**
     * Returns a boxed Boolean that is true only for 200, 201 and 204; every other code, including
     * other 2xx codes such as 202, falls out of the switch to false.
     */
    public Boolean isSuccess() {
        switch (this.status) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_NO_CONTENT: {
                return true;
            }
        }
        return false;
    }

    // State for decrypt(): S-box, four T-tables, round keys, seed and the index of the caller's stack frame
    private static Object[] queue;

    // Rotates a word right by the given distance
    private static final int rotateRight(int value, int distance) {
        // Java masks int shift distances to five bits, so "<< -distance" shifts left by 32 -
        // distance; for distance 8 this is a left shift of 24, which makes a true 32-bit rotation.
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of a word
    private static final int subWord(byte[] sbox, int word) {
        try {
            // Each byte of the word goes through the S-box in its own lane; the top byte needs no
            // 0xff mask because shifting left by 24 discards the sign-extended bits.
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            return sbox[word & 0x7f] >> 8;
        }
    }

    /**
     * Builds the S-box, T-tables and round keys once, then stores them in queue. decrypt() calls
     * this only while queue is null.
     */
    private static final void initQueue() {
        {
            // powers and roundConstants only serve to build the other tables; after this block
            // returns, only the S-box, the four T-tables and the round keys are kept.
            int[] powers = new int[256];
            byte[] sbox = new byte[256];
            int[] table0 = new int[256];
            int[] table1 = new int[256];
            int[] table2 = new int[256];
            int[] table3 = new int[256];
            int[] roundConstants = new int[30];
            // Powers of 3 in GF(2^8)
            int power = 1;
            for (int i = 0; i < 256; ++i) {
                powers[i] = power;
                // Multiplies by 3 in GF(2^8): power << 1 doubles it, and when bit 7 was set, XOR
                // with 283 (0x11B) clears bit 8 and reduces the result. Traced from 1: 1 becomes
                // 3, then 5, then 15. Since 3 generates the field, powers[255] returns to 1.
                power ^= power << 1 ^ (power >>> 7) * 283;
            }
            // Zero has no multiplicative inverse, so its entry is set directly to 0x63, the value
            // the affine step gives for an input of 0.
            sbox[0] = 99;
            for (int i = 0; i < 255; ++i) {
                // powers[i] * powers[255 - i] = 3^255 = 1, so this is the inverse of powers[i];
                // for i = 0 both equal 1.
                int inverse = powers[255 - i];
                // Copying the byte into bits 8..15 makes each right shift below act as an 8-bit
                // rotation once the result is cut to a byte.
                int doubled = inverse | inverse << 8;
                // Applies the affine transform to the inverse and then casts to the low byte.
                // Worked example for input 1: doubled = 0x101, the shifted terms XOR to 0x1E,
                // 0x101 ^ 0x1E ^ 0x63 = 0x17C, and the byte stored in sbox[1] is 0x7C. Because
                // powers[0..254] are the 255 distinct nonzero bytes, every entry except sbox[0] is
                // written once.
                sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; ++i) {
                int substituted = sbox[i] & 0xFF;
                // Doubles the S-box output in GF(2^8) with the same reduction by 283 as above, so
                // the value stays within 0..255.
                int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                // Packs the MixColumns column for one substituted byte s with the lowest byte
                // first: 2s, s, s, 3s (3s is written as s ^ 2s). The rounds in decrypt then need
                // only lookups and XORs.
                int column = (substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2;
                table0[i] = column;
                // ">>> -8" is ">>> 24", so table1 through table3 are the same column rotated left
                // by 8, 16 and 24 bits, one per byte position of the state.
                table1[i] = column << 8 | column >>> -8;
                table2[i] = column << 16 | column >>> -16;
                table3[i] = column << 24 | column >>> -24;
            }
            int roundConstant = 1;
            for (int i = 0; i < 30; ++i) {
                roundConstants[i] = roundConstant;
                // Each constant is the one before it doubled in GF(2^8), giving 1, 2, 4, 8 and so
                // on; the schedule reads entries i / keyWords - 1, which is 0 through 9 for i from
                // 4 to 40.
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
            // Placeholder key
            byte[] key = new byte[16];
            int keyWords = 4;
            // Four key words give 10 rounds, which needs 11 round keys of four words each: 44
            // ints.
            int rounds = keyWords + 6;
            int[] roundKeys = new int[(rounds + 1) * 4];
            for (int word = 0, offset = 0; offset < 16; offset += 4, ++word) {
                // Packs the key bytes little-endian, key[offset] in the lowest byte, matching the
                // byte order the T-tables and decrypt use.
                roundKeys[word] = key[offset] & 255 | (key[offset + 1] & 255) << 8 | (key[offset + 2] & 255) << 16 | key[offset + 3] << 24;
            }
            // Addition binds tighter than shift, so this is (10 + 1) << 2 = 44, equal to
            // roundKeys.length.
            int totalWords = rounds + 1 << 2;
            for (int i = keyWords; i < totalWords; ++i) {
                int temp = roundKeys[i - 1];
                if (i % keyWords == 0) {
                    // Because words are little-endian, rotating right by 8 moves byte 1 into byte
                    // 0, which is the standard RotWord; after SubWord the round constant goes into
                    // the lowest byte.
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    temp = subWord(sbox, temp);
                }
                // Every new word XORs in the word four places back, so words 0..3 must be filled
                // before this loop runs.
                roundKeys[i] = roundKeys[i - keyWords] ^ temp;
            }
            // Placeholder seed
            int[] seed = new int[4];
            // Slot 7 stays null until findQueueCaller fills it, and decrypt() unboxes it as an int.
            queue = new Object[]{sbox, table0, table1, table2, table3, roundKeys, seed, null};
            // queue has to be assigned before this call, because findQueueCaller writes its frame
            // index into slot 7 of that same array.
            findQueueCaller();
        }
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void findQueueCaller() {
        // Where the stack walk throws or no frame matches, slot 7 falls back to frame index 3.
        try {
            // At this point the trace begins with getStackTrace, this method, initQueue and
            // decrypt, so the frame indices found here are counted in that deeper stack.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            int expectedHash = -1920892817;
            // Sets the default before scanning, so a scan that finds no matching frame leaves 3.
            queue[7] = 3;
            // Starts at 1, which skips frame 0.
            for (int index = 1; index < length; ++index) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    // A failed append leaves 4 in the slot, but the finally block still checks the
                    // hash of whatever the builder holds, and a later match still overwrites the
                    // value.
                    queue[7] = 4;
                } finally {
                    // Stops at the first frame whose class name plus method name has this hash, so
                    // when several frames match, the lowest index wins.
                    if (builder.toString().hashCode() == expectedHash) {
                        queue[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            queue[7] = 3;
        }
    }

    /**
     * Transforms each char by XOR with a key stream, so the output has the same length as s, and a
     * second pass with the same caller frame restores the input. A null s throws at toCharArray;
     * an empty s returns "", but the caller hash is still computed.
     */
    static final String decrypt(String s) {
        if (queue == null) {
            initQueue();
        }
        // The stored index is applied to this method's own stack trace, so the frame read here
        // depends on how deep the call to decrypt is.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[(int) queue[7]];
        int callerHash = (caller.getClassName() + caller.getMethodName()).hashCode();
        // The starting block is the seed with the same caller hash XORed into each of its four
        // words, so two different callers give two different key streams for the same input.
        int block0 = callerHash ^ ((int[]) queue[6])[0];
        int block1 = callerHash ^ ((int[]) queue[6])[1];
        int block2 = callerHash ^ ((int[]) queue[6])[2];
        int block3 = callerHash ^ ((int[]) queue[6])[3];
        int[] roundKeys = (int[]) queue[5];
        int[] table0 = (int[]) queue[1];
        int[] table1 = (int[]) queue[2];
        int[] table2 = (int[]) queue[3];
        int[] table3 = (int[]) queue[4];
        byte[] sbox = (byte[]) queue[0];
        char[] chars = s.toCharArray();
        int index = 0;
        for (int length = chars.length; index < length; ++index) {
            // A new 16-byte block is made at indices 0, 8, 16 and so on; each block gives 8 chars
            // of 16 bits, and the block just used becomes the input for the next.
            if (index % 8 == 0) {
                // Encrypt the previous block to get the key stream for the next eight chars
                int state0 = block0 ^ roundKeys[0];
                int state1 = block1 ^ roundKeys[1];
                int state2 = block2 ^ roundKeys[2];
                int state3 = block3 ^ roundKeys[3];
                // Round keys 0..3 were XORed in above. Each pass of the loop runs two T-table
                // rounds and uses 8 key words, so 4 passes cover words 4..35, which is 8 rounds.
                int round = 4;
                while (round < 36) {
                    int next0 = table0[state0 & 255] ^ table1[state1 >> 8 & 255] ^ table2[state2 >> 16 & 255] ^ table3[state3 >>> 24] ^ roundKeys[round++];
                    int next1 = table0[state1 & 255] ^ table1[state2 >> 8 & 255] ^ table2[state3 >> 16 & 255] ^ table3[state0 >>> 24] ^ roundKeys[round++];
                    int next2 = table0[state2 & 255] ^ table1[state3 >> 8 & 255] ^ table2[state0 >> 16 & 255] ^ table3[state1 >>> 24] ^ roundKeys[round++];
                    int next3 = table0[state3 & 255] ^ table1[state0 >> 8 & 255] ^ table2[state1 >> 16 & 255] ^ table3[state2 >>> 24] ^ roundKeys[round++];
                    state0 = table0[next0 & 255] ^ table1[next1 >> 8 & 255] ^ table2[next2 >> 16 & 255] ^ table3[next3 >>> 24] ^ roundKeys[round++];
                    state1 = table0[next1 & 255] ^ table1[next2 >> 8 & 255] ^ table2[next3 >> 16 & 255] ^ table3[next0 >>> 24] ^ roundKeys[round++];
                    state2 = table0[next2 & 255] ^ table1[next3 >> 8 & 255] ^ table2[next0 >> 16 & 255] ^ table3[next1 >>> 24] ^ roundKeys[round++];
                    state3 = table0[next3 & 255] ^ table1[next0 >> 8 & 255] ^ table2[next1 >> 16 & 255] ^ table3[next2 >>> 24] ^ roundKeys[round++];
                }
                // The ninth full round uses key words 36..39; the four lines below make the tenth
                // round, which has S-box lookups but no MixColumns, and use words 40..43, so round
                // reaches 44 and stops.
                int next0 = table0[state0 & 255] ^ table1[state1 >> 8 & 255] ^ table2[state2 >> 16 & 255] ^ table3[state3 >>> 24] ^ roundKeys[round++];
                int next1 = table0[state1 & 255] ^ table1[state2 >> 8 & 255] ^ table2[state3 >> 16 & 255] ^ table3[state0 >>> 24] ^ roundKeys[round++];
                int next2 = table0[state2 & 255] ^ table1[state3 >> 8 & 255] ^ table2[state0 >> 16 & 255] ^ table3[state1 >>> 24] ^ roundKeys[round++];
                int next3 = table0[state3 & 255] ^ table1[state0 >> 8 & 255] ^ table2[state1 >> 16 & 255] ^ table3[state2 >>> 24] ^ roundKeys[round++];
                block0 = (sbox[next0 & 255] & 255 ^ (sbox[next1 >> 8 & 255] & 255) << 8 ^ (sbox[next2 >> 16 & 255] & 255) << 16 ^ sbox[next3 >>> 24] << 24) ^ roundKeys[round++];
                block1 = (sbox[next1 & 255] & 255 ^ (sbox[next2 >> 8 & 255] & 255) << 8 ^ (sbox[next3 >> 16 & 255] & 255) << 16 ^ sbox[next0 >>> 24] << 24) ^ roundKeys[round++];
                block2 = (sbox[next2 & 255] & 255 ^ (sbox[next3 >> 8 & 255] & 255) << 8 ^ (sbox[next0 >> 16 & 255] & 255) << 16 ^ sbox[next1 >>> 24] << 24) ^ roundKeys[round++];
                block3 = (sbox[next3 & 255] & 255 ^ (sbox[next0 >> 8 & 255] & 255) << 8 ^ (sbox[next1 >> 16 & 255] & 255) << 16 ^ sbox[next2 >>> 24] << 24) ^ roundKeys[round++];
            }
            // Even positions take the high 16 bits of a block word and odd positions take the low
            // 16 bits. For example, index 9 gives 9 % 8 = 1 and uses the low half of block0 from
            // the second block.
            switch (index % 8) {
                case 0: {
                    // The char is promoted to int for the XOR and the cast back keeps only the low
                    // 16 bits, which drops the upper half of the shifted word.
                    chars[index] = (char) (chars[index] ^ block0 >> 16);
                    break;
                }
                case 1: {
                    chars[index] = (char) (chars[index] ^ block0 >> 0);
                    break;
                }
                case 2: {
                    chars[index] = (char) (chars[index] ^ block1 >> 16);
                    break;
                }
                case 3: {
                    chars[index] = (char) (chars[index] ^ block1 >> 0);
                    break;
                }
                case 4: {
                    chars[index] = (char) (chars[index] ^ block2 >> 16);
                    break;
                }
                case 5: {
                    chars[index] = (char) (chars[index] ^ block2 >> 0);
                    break;
                }
                case 6: {
                    chars[index] = (char) (chars[index] ^ block3 >> 16);
                    break;
                }
                case 7: {
                    chars[index] = (char) (chars[index] ^ block3 >> 0);
                    break;
                }
            }
        }
        // Builds the result from the edited copy; the string passed in is left unchanged.
        String result = new String(chars);
        return result;
    }

    // Rotates a word right by the given distance
    private static final int rotateRightAlt(int value, int distance) {
        // Same rotation as rotateRight, used only for the decryptAlt key schedule.
        return value >>> distance | value << -distance;
    }

    // Applies the S-box to each byte of a word
    private static final int subWordAlt(byte[] sbox, int word) {
        // Same lookup as subWord, kept separate so that initTag does not depend on the decrypt
        // helpers.
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                    | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            return sbox[word & 0x7f] >> 8;
        }
    }

    // State for decryptAlt(): S-box, four T-tables, round keys, seed and the index of the caller's stack frame
    private static Object[] TAG;

    /**
     * Same construction as initQueue, stored in TAG for decryptAlt(). The two differ only in the
     * expected caller hash.
     */
    private static final void initTag() {
        {
            int[] powers = new int[256];
            byte[] sbox = new byte[256];
            int[] table0 = new int[256];
            int[] table1 = new int[256];
            int[] table2 = new int[256];
            int[] table3 = new int[256];
            int[] roundConstants = new int[30];
            // Powers of 3 in GF(2^8)
            int power = 1;
            for (int i = 0; i < 256; ++i) {
                powers[i] = power;
                power ^= power << 1 ^ (power >>> 7) * 283;
            }
            sbox[0] = 99;
            for (int i = 0; i < 255; ++i) {
                int inverse = powers[255 - i];
                int doubled = inverse | inverse << 8;
                sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int i = 0; i < 256; ++i) {
                int substituted = sbox[i] & 0xFF;
                int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                int column = (substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2;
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
            // Placeholder key
            byte[] key = new byte[16];
            int keyWords = 4;
            int rounds = keyWords + 6;
            int[] roundKeys = new int[(rounds + 1) * 4];
            for (int word = 0, offset = 0; offset < 16; offset += 4, ++word) {
                roundKeys[word] = key[offset] & 255 | (key[offset + 1] & 255) << 8 | (key[offset + 2] & 255) << 16 | key[offset + 3] << 24;
            }
            int totalWords = rounds + 1 << 2;
            for (int i = keyWords; i < totalWords; ++i) {
                int temp = roundKeys[i - 1];
                if (i % keyWords == 0) {
                    // Same key schedule step as in initQueue, with identical tables and key bytes,
                    // so TAG ends up holding the same round keys as queue.
                    temp = subWordAlt(sbox, rotateRightAlt(temp, 8)) ^ roundConstants[i / keyWords - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    temp = subWordAlt(sbox, temp);
                }
                roundKeys[i] = roundKeys[i - keyWords] ^ temp;
            }
            // Placeholder seed
            int[] seed = new int[4];
            // As in initQueue, TAG is assigned before findTagCaller so that the search can write
            // slot 7, which decryptAlt then unboxes as an int.
            TAG = new Object[]{sbox, table0, table1, table2, table3, roundKeys, seed, null};
            findTagCaller();
        }
    }

    // Stores the index of the stack frame whose class and method name hash to the expected value
    private static final void findTagCaller() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            // The only value that differs from findQueueCaller, so decryptAlt can choose a
            // different frame from the one decrypt uses.
            int expectedHash = 1060312531;
            TAG[7] = 3;
            for (int index = 1; index < length; ++index) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
                } catch (Exception e) {
                    TAG[7] = 4;
                } finally {
                    // As in findQueueCaller, the first frame whose hash matches wins, and the hash
                    // is checked even after a failed append.
                    if (builder.toString().hashCode() == expectedHash) {
                        TAG[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            TAG[7] = 3;
        }
    }

    /**
     * Same transform as decrypt(), keyed by TAG and by the caller frame chosen in findTagCaller.
     */
    static final String decryptAlt(String s) {
        if (TAG == null) {
            initTag();
        }
        // Reads the frame at TAG's own index; queue and TAG are built and searched independently,
        // so calling one transform never initializes the other.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[(int) TAG[7]];
        int callerHash = (caller.getClassName() + caller.getMethodName()).hashCode();
        int block0 = callerHash ^ ((int[]) TAG[6])[0];
        int block1 = callerHash ^ ((int[]) TAG[6])[1];
        int block2 = callerHash ^ ((int[]) TAG[6])[2];
        int block3 = callerHash ^ ((int[]) TAG[6])[3];
        int[] roundKeys = (int[]) TAG[5];
        int[] table0 = (int[]) TAG[1];
        int[] table1 = (int[]) TAG[2];
        int[] table2 = (int[]) TAG[3];
        int[] table3 = (int[]) TAG[4];
        byte[] sbox = (byte[]) TAG[0];
        // From here on the code follows decrypt step for step: 16-bit halves of each encrypted
        // block are XORed into the chars, eight per block.
        char[] chars = s.toCharArray();
        int index = 0;
        // For input of length n, the block is encrypted ceil(n / 8) times; for n = 0 it is never
        // encrypted and the empty string comes back.
        for (int length = chars.length; index < length; ++index) {
            if (index % 8 == 0) {
                // Encrypt the previous block to get the key stream for the next eight chars
                int state0 = block0 ^ roundKeys[0];
                int state1 = block1 ^ roundKeys[1];
                int state2 = block2 ^ roundKeys[2];
                int state3 = block3 ^ roundKeys[3];
                int round = 4;
                while (round < 36) {
                    int next0 = table0[state0 & 255] ^ table1[state1 >> 8 & 255] ^ table2[state2 >> 16 & 255] ^ table3[state3 >>> 24] ^ roundKeys[round++];
                    int next1 = table0[state1 & 255] ^ table1[state2 >> 8 & 255] ^ table2[state3 >> 16 & 255] ^ table3[state0 >>> 24] ^ roundKeys[round++];
                    int next2 = table0[state2 & 255] ^ table1[state3 >> 8 & 255] ^ table2[state0 >> 16 & 255] ^ table3[state1 >>> 24] ^ roundKeys[round++];
                    int next3 = table0[state3 & 255] ^ table1[state0 >> 8 & 255] ^ table2[state1 >> 16 & 255] ^ table3[state2 >>> 24] ^ roundKeys[round++];
                    state0 = table0[next0 & 255] ^ table1[next1 >> 8 & 255] ^ table2[next2 >> 16 & 255] ^ table3[next3 >>> 24] ^ roundKeys[round++];
                    state1 = table0[next1 & 255] ^ table1[next2 >> 8 & 255] ^ table2[next3 >> 16 & 255] ^ table3[next0 >>> 24] ^ roundKeys[round++];
                    state2 = table0[next2 & 255] ^ table1[next3 >> 8 & 255] ^ table2[next0 >> 16 & 255] ^ table3[next1 >>> 24] ^ roundKeys[round++];
                    state3 = table0[next3 & 255] ^ table1[next0 >> 8 & 255] ^ table2[next1 >> 16 & 255] ^ table3[next2 >>> 24] ^ roundKeys[round++];
                }
                int next0 = table0[state0 & 255] ^ table1[state1 >> 8 & 255] ^ table2[state2 >> 16 & 255] ^ table3[state3 >>> 24] ^ roundKeys[round++];
                int next1 = table0[state1 & 255] ^ table1[state2 >> 8 & 255] ^ table2[state3 >> 16 & 255] ^ table3[state0 >>> 24] ^ roundKeys[round++];
                int next2 = table0[state2 & 255] ^ table1[state3 >> 8 & 255] ^ table2[state0 >> 16 & 255] ^ table3[state1 >>> 24] ^ roundKeys[round++];
                int next3 = table0[state3 & 255] ^ table1[state0 >> 8 & 255] ^ table2[state1 >> 16 & 255] ^ table3[state2 >>> 24] ^ roundKeys[round++];
                block0 = (sbox[next0 & 255] & 255 ^ (sbox[next1 >> 8 & 255] & 255) << 8 ^ (sbox[next2 >> 16 & 255] & 255) << 16 ^ sbox[next3 >>> 24] << 24) ^ roundKeys[round++];
                block1 = (sbox[next1 & 255] & 255 ^ (sbox[next2 >> 8 & 255] & 255) << 8 ^ (sbox[next3 >> 16 & 255] & 255) << 16 ^ sbox[next0 >>> 24] << 24) ^ roundKeys[round++];
                block2 = (sbox[next2 & 255] & 255 ^ (sbox[next3 >> 8 & 255] & 255) << 8 ^ (sbox[next0 >> 16 & 255] & 255) << 16 ^ sbox[next1 >>> 24] << 24) ^ roundKeys[round++];
                block3 = (sbox[next3 & 255] & 255 ^ (sbox[next0 >> 8 & 255] & 255) << 8 ^ (sbox[next1 >> 16 & 255] & 255) << 16 ^ sbox[next2 >>> 24] << 24) ^ roundKeys[round++];
            }
            switch (index % 8) {
                case 0: {
                    chars[index] = (char) (chars[index] ^ block0 >> 16);
                    break;
                }
                case 1: {
                    chars[index] = (char) (chars[index] ^ block0 >> 0);
                    break;
                }
                case 2: {
                    chars[index] = (char) (chars[index] ^ block1 >> 16);
                    break;
                }
                case 3: {
                    chars[index] = (char) (chars[index] ^ block1 >> 0);
                    break;
                }
                case 4: {
                    chars[index] = (char) (chars[index] ^ block2 >> 16);
                    break;
                }
                case 5: {
                    chars[index] = (char) (chars[index] ^ block2 >> 0);
                    break;
                }
                case 6: {
                    chars[index] = (char) (chars[index] ^ block3 >> 16);
                    break;
                }
                case 7: {
                    chars[index] = (char) (chars[index] ^ block3 >> 0);
                    break;
                }
            }
        }
        // Returns a new string of the same length; the caller's string is not changed.
        String result = new String(chars);
        return result;
    }

}
