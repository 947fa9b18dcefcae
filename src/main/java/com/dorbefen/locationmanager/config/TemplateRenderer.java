/*
 * Renders a template by copying its text and replacing each "<%=name%>" placeholder with the value
 * mapped to that name. render scans the text one character at a time and hands each opened
 * placeholder to readKey, which reads up to the closing "%>". Error texts and the text that
 * readKey strips from names come from passing a constant first through decryptStringAlt and then
 * through decryptString. Each decoder builds AES-128 tables and a key schedule once into a static
 * Object array, then records a stack frame index in slot 7. Each decoder then XORs the characters
 * with a keystream seeded by the hash of the class and method name at that frame.
 */
package com.dorbefen.locationmanager.config;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

public class TemplateRenderer {
    /**
     * Template text, set only by the constructor and only read by render, so one instance can
     * render many times with different maps.
     */
    private String source;

    /**
     * Shared by all instances and filled lazily on first decode: slot 0 is the S-box, slots 1 to 4
     * the round tables, slot 5 the 44 round-key words, slot 6 four seed words and slot 7 the stack
     * frame index.
     */
    private static Object[] decoderStateF, decoderStateB;

    public TemplateRenderer(String source) {
        this.source = source;
    }

    /**
     * Copies every character to the output except the sequence "<%=", which opens a placeholder;
     * for example "Hi <%=name%>!" with name mapped to "Bo" renders "Hi Bo!". Inserted values are
     * written as they are and never rescanned, so a value containing "<%=" stays literal text.
     */
    public String render(HashMap<String, String> params) throws IOException {
        StringReader r = new StringReader(this.source);
        StringWriter w = new StringWriter();
        while (true) {
            int ch = r.read();
            if ((ch == -1)) {
                break;
            }

            if ((ch != '<')) {
                w.write(ch);
                continue;
            }

            // mark(1) before each lookahead lets reset() push the peeked character back so the
            // next loop pass reads it again.
            r.mark(1);
            int ch2 = r.read();
            // A template ending in a lone '<' keeps that '<' in the output.
            if (ch2 == -1) {
                w.write(ch);
                break;
            }

            // For "<<%=x%>" the first '<' is written here, and the reset makes the second '<'
            // start a new match.
            if ((ch2 != '%')) {
                w.write(ch);
                r.reset();
                continue;
            }

            // Marks again so that a third character other than '=' can be pushed back.
            r.mark(1);
            int ch3 = r.read();

            // A template ending in "<%" keeps both characters.
            if ((ch3 == -1)) {
                w.write(ch);
                w.write(ch2);
                break;
            }

            // In "<%x" the text "<%" is written as plain text and 'x' is read again on the next
            // pass.
            if ((ch3 != '=')) {
                w.write(ch);
                w.write(ch2);
                r.reset();
                continue;
            }

            // Consumes the name and the closing "%>", so scanning resumes just after the
            // placeholder.
            String key = this.readKey(r);

            // A name missing from the map stops rendering with an exception; any output built so
            // far is discarded, and the key is appended to the decoded message.
            if (!params.containsKey(key)) {
                throw new IllegalArgumentException(decryptString(decryptStringAlt("")) + key);
            }

            // If the key is present but mapped to null, Writer.append writes the four characters
            // "null".
            String value = params.get(key);
            w.append(value);
        }

        return w.toString();
    }

    /**
     * Gives the same nested decode that render uses for its message. Both decoders hash the class
     * and method found at a fixed stack depth, so a call made from here can be keyed differently
     * from one made inside render.
     */
    private static String fallbackText(String defaultText) {
        return decryptString(decryptStringAlt(""));
    }

    // Reads a placeholder name up to the closing "%>".
    private static String readKey(Reader r) throws IOException {
        // Builds the name one character at a time until "%>". Any '%' that is not followed by '>'
        // stays part of the name, so "<%=a%b%>" yields "a%b".
        StringBuilder stringBuilder = new StringBuilder();

        while (true) {
            int ch = r.read();

            // Input that ends before "%>" is an unclosed placeholder and throws.
            if ((ch == -1)) {
                throw new IllegalStateException(decryptString(decryptStringAlt("")));
            }

            if ((ch == '%')) {
                r.mark(1);
                int ch2 = r.read();
                // A '%' as the last character also counts as unclosed.
                if (ch2 == -1) {
                    throw new IllegalStateException(decryptString(decryptStringAlt("")));
                }

                if ((ch2 == '>')) {
                    break;
                }

                // Pushes back the character after '%' so it is checked again; with "%%>" the first
                // '%' is kept and the second '%' closes the placeholder.
                r.reset();
            }

            stringBuilder.append((char) ch);
        }

        // Removes every occurrence of the decoded constant from the collected name before render
        // looks it up.
        return stringBuilder.toString().replace(decryptString(decryptStringAlt("")), "");
    }

    /**
     * Rotates right. A shift by -distance uses only the low five bits, so it acts as 32 -
     * distance; for example value 0x11223344 with distance 8 gives 0x00112233 | 0x44000000 =
     * 0x44112233.
     */
    private static final int rotateRight2(int value, int distance) {
        int x = value;
        int n = distance;
        int high = n + x >> 24;

        if (0 == 0) {
            return value >>> distance | value << (-distance);
        } else {
            int step = 0;
            if (step == 0) {
                step++;
                n = x + high;
            }
        }

        return n;
    }

    /**
     * Passes each of the four bytes of word through the S-box and keeps each result in the same
     * byte position. The top byte is left unmasked because shifting it left by 24 discards its
     * sign-extended bits.
     */
    private static final int substituteWordAlt(byte[] sbox, int word) {
        int value = sbox[14] << 16;
        int res = 0;
        Exception exception = null;
        while (true) {
            if (res == 0) {
                try {
                    res = 3;
                    return (sbox[word & 255] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8) | ((sbox[(word >> 16) & 255] & 255) << 16) | (sbox[(word >> 24) & 255] << 24);
                } catch (Exception exception2) {
                    exception = exception2;
                }
            } else {
                int res2 = 0;
                Exception exception4 = null;

                while (res2 == 0) {
                    try {
                        res2 = 2;
                        return sbox[word & 127] >> 8;
                    } catch (Exception exception5) {
                        exception4 = exception5;
                    }
                }

                return value;
            }
        }
    }

    // Builds the AES tables and round keys for the first string decoder.
    private static final void initDecoderF() {

        // expTable holds the powers of 3 in GF(2^8). The S-box is built from it by taking
        // inverses, and the four round tables fold SubBytes and MixColumns into lookups.
        int[] expTable = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];

        int[] roundConstants = new int[30];

        int value = 1;
        int index = 0;

        // Multiplies by 3 in GF(2^8) as value ^ (value * 2), with 283 (0x11B) clearing bit 8
        // whenever bit 7 was set; the table starts 1, 3, 5, 15, and every entry stays below 256.
        while (index < 256) {
            expTable[index] = value;

            value ^= (value << 1) ^ ((value >>> 7) * 283);

            index++;
        }

        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        sbox[0] = 99;

        int attempt = 0;
        Exception exception = null;
        while (true) {
            if (attempt == 0) {

                try {
                    attempt = 2;
                    int byteIndex = 0;

                    while (byteIndex < 255) {
                        // Because expTable[i] * expTable[255 - i] = 3^255 = 1, this is the inverse
                        // of expTable[byteIndex]. For byteIndex 0 the inverse of 1 is 1, and 0x01
                        // ^ 0x1E ^ 0x63 = 0x7C gives sbox[1] = 124.
                        int gfProduct = expTable[255 - byteIndex];
                        // Copying the byte into bits 8 to 15 makes the right shifts by 4 to 7 act
                        // as byte rotations once the cast keeps the low eight bits.
                        gfProduct |= gfProduct << 8;
                        sbox[expTable[byteIndex]] = (byte) (gfProduct ^ (gfProduct >> 4 ^ gfProduct >> 5 ^ gfProduct >> 6 ^ gfProduct >> 7) ^ 0x63);
                        byteIndex++;
                    }

                    int first = 0;

                    while (first < 256) {
                        int masked = sbox[first] & 255;
                        // This is 2 * s in GF(2^8). The 283 term clears bit 8, so the result stays
                        // below 256.
                        int doubled = (masked << 1) ^ ((masked >>> 7) * 283);
                        // Packs the MixColumns column for S-box output s as bytes (2s, s, s, 3s)
                        // from low to high. The & ~0 leaves the value unchanged.
                        int combined = ((masked ^ doubled) << 24 ^ masked << 16 ^ masked << 8 ^ doubled) & ~0;
                        table0[first] = combined;
                        // Shifting by -8, -16 and -24 acts as a shift by 24, 16 and 8, so table1
                        // to table3 are table0 rotated left by one, two and three bytes, one table
                        // for each input byte position.
                        table1[first] = (combined << 8) | (combined >>> (-8));
                        table2[first] = (combined << 16) | (combined >>> (-16));
                        table3[first] = (combined << 24) | (combined >>> (-24));
                        first++;
                    }

                    // Successive doublings 1, 2, 4, ... 128, 27, 54 in GF(2^8); the key expansion
                    // reads only the first ten.
                    int value2 = 1;
                    int k = 0;

                    while (k < 30) {
                        roundConstants[k] = value2;
                        value2 = (value2 << 1) ^ ((value2 >>> 7) * 283);
                        k++;
                    }
                    break;
                } catch (Exception exception2) {
                    exception = exception2;
                }
            } else {
                break;
            }
        }

        // Placeholder key material.
        byte[] keyBytes = new byte[16];

        // Bytes 0 to 7 are set inside the try and bytes 8 to 15 in the finally, so all 16 are
        // written before the expansion reads them.
        int res9 = 0;
        Exception exception9 = null;
        try {
            while (true) {
                if (res9 == 0) {
                    try {
                        res9 = 2;
                        keyBytes[0] = (byte) 0x00;
                        keyBytes[1] = (byte) 0x00;
                        keyBytes[2] = (byte) 0x00;
                        keyBytes[3] = (byte) 0x00;
                        keyBytes[4] = (byte) 0x00;
                        keyBytes[5] = (byte) 0x00;
                        keyBytes[6] = (byte) 0x00;
                        keyBytes[7] = (byte) 0x00;
                        break;
                    } catch (Exception e) {
                        exception9 = e;
                    }
                } else {
                    break;
                }
            }
        } finally {
            keyBytes[8] = (byte) 0x00;
            keyBytes[9] = (byte) 0x00;
            keyBytes[10] = (byte) 0x00;
            keyBytes[11] = (byte) 0x00;
            keyBytes[12] = (byte) 0x00;
            keyBytes[13] = (byte) 0x00;
            keyBytes[14] = (byte) 0x00;
            keyBytes[15] = (byte) 0x00;
        }
        // A 4-word key with 10 rounds needs (10 + 1) * 4 = 44 round-key words.
        int nk = 4;
        int nr = nk + 6;
        int[] keyWords = new int[((nr + 1) * 4)];
        int res4 = 0;
        Exception exception4 = null;
        // Each pass of the load loop packs four key bytes into one word and then returns to the
        // top. Once byteIdx reaches 16, control falls through to the expansion, and break load
        // ends both loops.
        expansion:
        while (true) {
            if (res4 != 0) {
                break;
            }
            int idx;
            int byteIdx;
            try {
                res4 += 3;
                idx = 0;
                byteIdx = 0;
            } catch (Exception exception12) {
                exception4 = exception12;
                continue;
            }
            load:
            while (true) {
                int res5 = 0;
                Exception exception5 = null;
                try {
                    while (true) {
                        if (res5 == 0) {
                            try {
                                res5 += 3;
                                if (byteIdx < 16) {
                                    // Packs bytes little-endian, with byte 0 in the lowest bits.
                                    // For idx 0 to 3 the index expression reduces to idx.
                                    keyWords[((idx >> 2) * 4 + idx) & 3] = (keyBytes[byteIdx] & 255) | ((keyBytes[byteIdx + 1] & 255) << 8) | ((keyBytes[byteIdx + 2] & 255) << 16) | (keyBytes[byteIdx + 3] << 24);
                                    byteIdx += 4;
                                    idx++;
                                    break;
                                }
                            } catch (Exception exception6) {
                                exception5 = exception6;
                                continue;
                            }
                        }

                        // end is 44, so words 4 to 43 are derived here; the index expressions
                        // below reduce to i - 1, i - nk and i.
                        int end = (nr + 1) << 2;

                        for (int i = nk; i < end; i++) {
                            int temp = keyWords[(((i - 1) >> 2) * 4) + ((i - 1) & 3)];
                            if (i % nk == 0) {
                                // Every fourth word takes the previous word rotated by one byte,
                                // passes it through the S-box and XORs in a round constant; word 4
                                // uses roundConstants[0], which is 1.
                                temp = substituteWordAlt(sbox, rotateRight2(temp, 8)) ^ roundConstants[(i / nk) - 1];
                            } else if (nk > 6 && (i % nk) == 4) {
                                temp = substituteWordAlt(sbox, temp);
                            }
                            // Each word is the word four places back XORed with temp.
                            keyWords[(i >> 2) * 4 + (i & 3)] = keyWords[(((i - nk) >> 2) * 4) + ((i - nk) & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception exception13) {
                    exception4 = exception13;
                    continue expansion;
                }
            }
            break;
        }

        // XORed with the caller hash in decryptString to form the first 128-bit cipher input.
        int[] xorKeyWords = new int[]{
                (-1031584521),
                259548285,
                (-1729322787),
                (-2057844740),
        };

        // The array must exist before locateCaller runs, because locateCaller writes its slot 7.
        decoderStateF = new Object[]{
                sbox, table0, table1, table2, table3,
                keyWords,
                xorKeyWords,
                null
        };

        locateCaller();
    }

    // Finds the stack frame whose class and method name key the first decoder.
    private static final void locateCaller() {
        // Walks the current stack from frame 1 and stores in slot 7 the index of the first frame
        // whose class name joined with its method name has the hash 1287004414. If no frame
        // matches, the slot keeps 3. decryptString later applies this index to its own stack
        // trace.
        int state = 0;

        Exception exception = null;
        while (true) {
            if (state != 0) {
                decoderStateF[7] = Integer.valueOf(3);
                return;
            }

            try {
                state = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                decoderStateF[7] = Integer.valueOf(3);
                for (int frame = 1; frame < length; frame++) {
                    int status = 0;
                    Exception exception2 = null;
                    StringBuilder sb = new StringBuilder();
                    try {
                        while (true) {
                            if (status != 0) {
                                // Reached only when the append threw and the loop came round
                                // again; the index then becomes 4.
                                decoderStateF[7] = Integer.valueOf(4);
                                break;
                            }
                            try {
                                status = 2;
                                sb = sb.append(stackTrace[frame].getClassName()).append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception exception4) {
                                exception2 = exception4;
                            }
                        }
                    } finally {
                        // Checked in a finally so that each frame is tested even when building its
                        // name failed; the first match ends the search.
                        if (sb.toString().hashCode() == 1287004414) {
                            decoderStateF[7] = Integer.valueOf(frame);
                            return;
                        }
                    }
                }
            } catch (Exception exception5) {
                exception = exception5;
                continue;
            }
            return;
        }
    }

    // Decodes a string with an AES keystream seeded by the calling frame's class and method name.
    static final String decryptString(String str) {
        // The first call builds the shared state, and later calls reuse it.
        if (decoderStateF == null) {
            initDecoderF();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int valB = ((Integer) decoderStateF[7]).intValue();

        // The key for this call is the String hash of the class and method name at the stored
        // frame depth, so the output depends on which method is at that depth when the call is
        // made.
        int mixHash = (stackTrace[valB].getClassName() + stackTrace[valB].getMethodName()).hashCode();
        int[] xorKeyWords = (int[]) decoderStateF[6];
        // The same hash is XORed into all four seed words.
        int keySeed0 = mixHash ^ xorKeyWords[0];
        int keySeed1 = mixHash ^ xorKeyWords[1];
        int keySeed2 = mixHash ^ xorKeyWords[2];
        int keySeed3 = mixHash ^ xorKeyWords[3];

        int[] roundKeys = (int[]) decoderStateF[5];
        int[] table0 = (int[]) decoderStateF[1];
        int[] table1 = (int[]) decoderStateF[2];
        int[] table2 = (int[]) decoderStateF[3];
        int[] table3 = (int[]) decoderStateF[4];
        byte[] sbox = (byte[]) decoderStateF[0];
        // The characters are decoded in place; a null str throws a NullPointerException here.
        char[] chars = str.toCharArray();
        int state = 0;
        Exception exception = null;

        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int j = 0;
                    while (j < length) {
                        // Every eighth character starts a new block: the 128-bit seed is encrypted
                        // and the result replaces it, so block n uses the seed encrypted n + 1
                        // times.
                        if ((j % 8) == 0) {
                            // Initial AddRoundKey with words 0 to 3.
                            int s0 = keySeed0 ^ roundKeys[0];
                            int s1 = keySeed1 ^ roundKeys[1];
                            int s2 = keySeed2 ^ roundKeys[2];
                            int s3 = keySeed3 ^ roundKeys[3];
                            int round;
                            int next;
                            // round takes the values 4, 12, 20 and 28, and each pass does two
                            // table rounds, so eight rounds use words 4 to 35.
                            for (round = 4; round < 36; round = next + 4) {
                                int t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                s0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[next];
                                s1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[next + 1];
                                s2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[next + 2];
                                s3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[next + 3];
                            }
                            // Ninth full round, using words 36 to 39, with round now 36.
                            int t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                            int t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                            // The last round uses only the S-box, with no MixColumns, and words 40
                            // to 43; its output becomes the new seed.
                            int last = round + 4;
                            keySeed0 = (sbox[t0 & 255] & 255) ^ ((sbox[(t1 >> 8) & 255] & 255) << 8) ^ ((sbox[(t2 >> 16) & 255] & 255) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[last];
                            keySeed1 = (sbox[t1 & 255] & 255) ^ ((sbox[(t2 >> 8) & 255] & 255) << 8) ^ ((sbox[(t3 >> 16) & 255] & 255) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[last + 1];
                            keySeed2 = (sbox[t2 & 255] & 255) ^ ((sbox[(t3 >> 8) & 255] & 255) << 8) ^ ((sbox[(t0 >> 16) & 255] & 255) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[last + 2];
                            keySeed3 = (sbox[t3 & 255] & 255) ^ ((sbox[(t0 >> 8) & 255] & 255) << 8) ^ ((sbox[(t1 >> 16) & 255] & 255) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[last + 3];
                        }
                        int pass = 0;
                        Exception passException = null;
                        while (true) {
                            if (pass == 0) {
                                try {
                                    pass = 3;
                                    // Each seed word gives two characters, the high 16 bits first
                                    // and then the low 16 bits; for example j = 9 takes the low
                                    // half of keySeed0 from the second block. The char cast keeps
                                    // only the low 16 bits.
                                    switch (j % 8) {
                                        case 0:
                                            chars[j] = (char) (keySeed0 >> 16 ^ chars[j]);
                                            break;
                                        case 1:
                                            chars[j] = (char) (keySeed0 ^ chars[j]);
                                            break;
                                        case 2:
                                            chars[j] = (char) (keySeed1 >> 16 ^ chars[j]);
                                            break;
                                        case 3:
                                            chars[j] = (char) (keySeed1 ^ chars[j]);
                                            break;
                                        case 4:
                                            chars[j] = (char) (keySeed2 >> 16 ^ chars[j]);
                                            break;
                                        case 5:
                                            chars[j] = (char) (keySeed2 ^ chars[j]);
                                            break;
                                        case 6:
                                            chars[j] = (char) (keySeed3 >> 16 ^ chars[j]);
                                            break;
                                        case 7:
                                            chars[j] = (char) (keySeed3 ^ chars[j]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception exception2) {
                                    passException = exception2;
                                    continue;
                                }
                            }
                            j++;
                            break;
                        }
                    }
                } catch (Exception exception5) {
                    exception = exception5;
                    continue;
                }
            }

            // Because the keystream is XORed in, applying the same decoder twice with the same
            // frame hash returns the original text.
            return new String(chars);
        }
    }

    /**
     * Rotates right in the same way as rotateRight2 and serves the second decoder's key expansion.
     */
    private static final int rotateRight(int value, int distance) {
        int x = value;
        int n = distance;
        int high = n + x >> 24;

        if (0 == 0) {
            return value >>> distance | value << (-distance);
        } else {
            int step = 0;
            if (step == 0) {
                step++;
                n = x + high;
            }
        }

        return n;
    }

    /**
     * Applies the S-box to each byte of word, as substituteWordAlt does, for the second decoder.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int value = sbox[14] << 16;
        int res = 0;
        Exception exception = null;
        while (true) {
            if (res == 0) {
                try {
                    res = 3;
                    return (sbox[word & 255] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8) | ((sbox[(word >> 16) & 255] & 255) << 16) | (sbox[(word >> 24) & 255] << 24);
                } catch (Exception exception2) {
                    exception = exception2;
                }
            } else {
                int res2 = 0;
                Exception exception4 = null;

                while (res2 == 0) {
                    try {
                        res2 = 2;
                        return sbox[word & 127] >> 8;
                    } catch (Exception exception5) {
                        exception4 = exception5;
                    }
                }

                return value;
            }
        }
    }

    // Builds the AES tables and round keys for the second string decoder.
    private static final void initDecoderB() {

        // Builds the same tables and key schedule as initDecoderF, but into decoderStateB.
        int[] expTable = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];

        int[] roundConstants = new int[30];

        int value = 1;
        int index = 0;

        // Powers of 3 in GF(2^8), as in the first decoder.
        while (index < 256) {
            expTable[index] = value;

            value ^= (value << 1) ^ ((value >>> 7) * 283);

            index++;
        }

        // Zero has no inverse, so its S-box entry is the affine constant.
        sbox[0] = 99;

        int attempt = 0;
        Exception exception = null;
        while (true) {
            if (attempt == 0) {

                try {
                    attempt = 2;
                    int byteIndex = 0;

                    while (byteIndex < 255) {
                        // expTable[255 - byteIndex] is the inverse of expTable[byteIndex];
                        // duplicating the byte lets the right shifts act as rotations.
                        int gfProduct = expTable[255 - byteIndex];
                        gfProduct |= gfProduct << 8;
                        sbox[expTable[byteIndex]] = (byte) (gfProduct ^ (gfProduct >> 4 ^ gfProduct >> 5 ^ gfProduct >> 6 ^ gfProduct >> 7) ^ 0x63);
                        byteIndex++;
                    }

                    int first = 0;

                    while (first < 256) {
                        int masked = sbox[first] & 255;
                        int doubled = (masked << 1) ^ ((masked >>> 7) * 283);
                        // Column bytes (2s, s, s, 3s) from low to high, then rotated by one, two
                        // and three bytes for table1 to table3.
                        int combined = ((masked ^ doubled) << 24 ^ masked << 16 ^ masked << 8 ^ doubled) & ~0;
                        table0[first] = combined;
                        table1[first] = (combined << 8) | (combined >>> (-8));
                        table2[first] = (combined << 16) | (combined >>> (-16));
                        table3[first] = (combined << 24) | (combined >>> (-24));
                        first++;
                    }

                    int value2 = 1;
                    int k = 0;

                    // Round constants, of which the first ten are used.
                    while (k < 30) {
                        roundConstants[k] = value2;
                        value2 = (value2 << 1) ^ ((value2 >>> 7) * 283);
                        k++;
                    }
                    break;
                } catch (Exception exception2) {
                    exception = exception2;
                }
            } else {
                break;
            }
        }

        // Placeholder key material.
        byte[] keyBytes = new byte[16];

        // The first eight key bytes are set in the try and the rest in the finally before
        // expansion.
        int res9 = 0;
        Exception exception9 = null;
        try {
            while (true) {
                if (res9 == 0) {
                    try {
                        res9 = 2;
                        keyBytes[0] = (byte) 0x00;
                        keyBytes[1] = (byte) 0x00;
                        keyBytes[2] = (byte) 0x00;
                        keyBytes[3] = (byte) 0x00;
                        keyBytes[4] = (byte) 0x00;
                        keyBytes[5] = (byte) 0x00;
                        keyBytes[6] = (byte) 0x00;
                        keyBytes[7] = (byte) 0x00;
                        break;
                    } catch (Exception e) {
                        exception9 = e;
                    }
                } else {
                    break;
                }
            }
        } finally {
            keyBytes[8] = (byte) 0x00;
            keyBytes[9] = (byte) 0x00;
            keyBytes[10] = (byte) 0x00;
            keyBytes[11] = (byte) 0x00;
            keyBytes[12] = (byte) 0x00;
            keyBytes[13] = (byte) 0x00;
            keyBytes[14] = (byte) 0x00;
            keyBytes[15] = (byte) 0x00;
        }
        // 4 key words and 10 rounds give 44 schedule words.
        int nk = 4;
        int nr = nk + 6;
        int[] keyWords = new int[((nr + 1) * 4)];
        int res4 = 0;
        Exception exception4 = null;
        expansion:
        while (true) {
            if (res4 != 0) {
                break;
            }
            int idx;
            int byteIdx;
            try {
                res4 += 3;
                idx = 0;
                byteIdx = 0;
            } catch (Exception exception12) {
                exception4 = exception12;
                continue;
            }
            load:
            while (true) {
                int res5 = 0;
                Exception exception5 = null;
                try {
                    while (true) {
                        if (res5 == 0) {
                            try {
                                res5 += 3;
                                if (byteIdx < 16) {
                                    // Each pass of the load loop packs one little-endian word from
                                    // four key bytes until byteIdx reaches 16.
                                    keyWords[((idx >> 2) * 4 + idx) & 3] = (keyBytes[byteIdx] & 255) | ((keyBytes[byteIdx + 1] & 255) << 8) | ((keyBytes[byteIdx + 2] & 255) << 16) | (keyBytes[byteIdx + 3] << 24);
                                    byteIdx += 4;
                                    idx++;
                                    break;
                                }
                            } catch (Exception exception6) {
                                exception5 = exception6;
                                continue;
                            }
                        }

                        int end = (nr + 1) << 2;

                        for (int i = nk; i < end; i++) {
                            int temp = keyWords[(((i - 1) >> 2) * 4) + ((i - 1) & 3)];
                            if (i % nk == 0) {
                                // Every fourth word is rotated, substituted and XORed with a round
                                // constant; each word is then XORed with the word four places
                                // back.
                                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ roundConstants[(i / nk) - 1];
                            } else if (nk > 6 && (i % nk) == 4) {
                                temp = substituteWord(sbox, temp);
                            }
                            keyWords[(i >> 2) * 4 + (i & 3)] = keyWords[(((i - nk) >> 2) * 4) + ((i - nk) & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception exception13) {
                    exception4 = exception13;
                    continue expansion;
                }
            }
            break;
        }

        // Seed words for the second decoder, each XORed with the caller hash.
        int[] xorKeyWords = new int[]{
                (-22316657),
                235563017,
                (-1836904209),
                1602991313,
        };

        // locateCallerAlt must run after this assignment because it writes slot 7.
        decoderStateB = new Object[]{
                sbox, table0, table1, table2, table3,
                keyWords,
                xorKeyWords,
                null
        };

        locateCallerAlt();
    }

    // Finds the stack frame whose class and method name key the second decoder.
    private static final void locateCallerAlt() {
        // Same search as locateCaller, but it matches the hash 1567831117 and writes
        // decoderStateB[7]; the default index is 3, or 4 after a failed append.
        int state = 0;

        Exception exception = null;
        while (true) {
            if (state != 0) {
                decoderStateB[7] = Integer.valueOf(3);
                return;
            }

            try {
                state = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                decoderStateB[7] = Integer.valueOf(3);
                for (int frame = 1; frame < length; frame++) {
                    int status = 0;
                    Exception exception2 = null;
                    StringBuilder sb = new StringBuilder();
                    try {
                        while (true) {
                            if (status != 0) {
                                decoderStateB[7] = Integer.valueOf(4);
                                break;
                            }
                            try {
                                status = 2;
                                sb = sb.append(stackTrace[frame].getClassName()).append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception e2) {
                                exception2 = e2;
                            }
                        }
                    } finally {
                        // The first frame whose name hash matches ends the search.
                        if (sb.toString().hashCode() == 1567831117) {
                            decoderStateB[7] = Integer.valueOf(frame);
                            return;
                        }
                    }
                }
            } catch (Exception e2) {
                exception = e2;
                continue;
            }
            return;
        }
    }

    // Decodes a string with an AES keystream seeded by the calling frame's class and method name.
    static final String decryptStringAlt(String str) {
        // Builds the second decoder's state on first use.
        if (decoderStateB == null) {
            initDecoderB();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int valB = ((Integer) decoderStateB[7]).intValue();

        // Hashes the class and method name at the stored depth of this call's own stack.
        int mixHash = (stackTrace[valB].getClassName() + stackTrace[valB].getMethodName()).hashCode();
        int[] xorKeyWords = (int[]) decoderStateB[6];
        int keySeed0 = mixHash ^ xorKeyWords[0];
        int keySeed1 = mixHash ^ xorKeyWords[1];
        int keySeed2 = mixHash ^ xorKeyWords[2];
        int keySeed3 = mixHash ^ xorKeyWords[3];

        int[] roundKeys = (int[]) decoderStateB[5];
        int[] table0 = (int[]) decoderStateB[1];
        int[] table1 = (int[]) decoderStateB[2];
        int[] table2 = (int[]) decoderStateB[3];
        int[] table3 = (int[]) decoderStateB[4];
        byte[] sbox = (byte[]) decoderStateB[0];
        char[] chars = str.toCharArray();
        int state = 0;
        Exception exception = null;

        while (true) {
            if (state == 0) {
                try {
                    state = 1;
                    int length = chars.length;
                    int j = 0;
                    while (j < length) {
                        // Every eight characters the seed is encrypted with AES-128 (whitening,
                        // nine table rounds and a final S-box round), and the output is used as
                        // the next seed.
                        if ((j % 8) == 0) {
                            int s0 = keySeed0 ^ roundKeys[0];
                            int s1 = keySeed1 ^ roundKeys[1];
                            int s2 = keySeed2 ^ roundKeys[2];
                            int s3 = keySeed3 ^ roundKeys[3];
                            int round;
                            int next;
                            for (round = 4; round < 36; round = next + 4) {
                                int t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                s0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[next];
                                s1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[next + 1];
                                s2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[next + 2];
                                s3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[next + 3];
                            }
                            int t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                            int t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                            int last = round + 4;
                            keySeed0 = (sbox[t0 & 255] & 255) ^ ((sbox[(t1 >> 8) & 255] & 255) << 8) ^ ((sbox[(t2 >> 16) & 255] & 255) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[last];
                            keySeed1 = (sbox[t1 & 255] & 255) ^ ((sbox[(t2 >> 8) & 255] & 255) << 8) ^ ((sbox[(t3 >> 16) & 255] & 255) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[last + 1];
                            keySeed2 = (sbox[t2 & 255] & 255) ^ ((sbox[(t3 >> 8) & 255] & 255) << 8) ^ ((sbox[(t0 >> 16) & 255] & 255) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[last + 2];
                            keySeed3 = (sbox[t3 & 255] & 255) ^ ((sbox[(t0 >> 8) & 255] & 255) << 8) ^ ((sbox[(t1 >> 16) & 255] & 255) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[last + 3];
                        }
                        int pass = 0;
                        Exception passException = null;
                        while (true) {
                            if (pass == 0) {
                                try {
                                    pass = 3;
                                    // Even positions take the high half of a seed word and odd
                                    // positions the low half, moving through keySeed0 to keySeed3.
                                    switch (j % 8) {
                                        case 0:
                                            chars[j] = (char) (keySeed0 >> 16 ^ chars[j]);
                                            break;
                                        case 1:
                                            chars[j] = (char) (keySeed0 ^ chars[j]);
                                            break;
                                        case 2:
                                            chars[j] = (char) (keySeed1 >> 16 ^ chars[j]);
                                            break;
                                        case 3:
                                            chars[j] = (char) (keySeed1 ^ chars[j]);
                                            break;
                                        case 4:
                                            chars[j] = (char) (keySeed2 >> 16 ^ chars[j]);
                                            break;
                                        case 5:
                                            chars[j] = (char) (keySeed2 ^ chars[j]);
                                            break;
                                        case 6:
                                            chars[j] = (char) (keySeed3 >> 16 ^ chars[j]);
                                            break;
                                        case 7:
                                            chars[j] = (char) (keySeed3 ^ chars[j]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception exception2) {
                                    passException = exception2;
                                    continue;
                                }
                            }
                            j++;
                            break;
                        }
                    }
                } catch (Exception exception5) {
                    exception = exception5;
                    continue;
                }
            }

            // XOR makes the operation its own inverse for a fixed frame hash.
            return new String(chars);
        }
    }
}
