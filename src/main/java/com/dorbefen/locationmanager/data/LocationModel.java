/*
 * Wraps one stored location record: its id, uuid, timestamp, and the location text parsed into a
 * JSON object or array. It forwards unlock and destroy requests for itself to the LocationDAO it
 * was built with. The constructor's error text comes from two static decoders. Each XORs a string
 * with an AES-128 keystream, builds its own tables on first call, and seeds that keystream from
 * the hash of one stack frame's class and method name. So a decoded text depends on which class
 * and method sit at the stored stack depth when the decoder runs, and moving a call site changes
 * its output.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
    /**
     * Public and mutable; getId returns this same field.
     */
    public Integer id = null;
    private String uuid;
    private String timestamp;
    /**
     * Holds a JSONObject when the text starts with '{' and a JSONArray when it starts with '['. It
     * stays null when parsing fails, so callers must check both null and the runtime type.
     */
    public Object json = null;
    /**
     * Set by destroy before the DAO call, so it reads true even when dao.destroy reports failure.
     */
    public boolean destroyed = false;
    /**
     * Every unlock and destroy call goes through this; a null dao makes both throw
     * NullPointerException.
     */
    private LocationDAO dao = null;

    /**
     * location must be non-null and non-empty, because charAt(0) throws on either and only
     * JSONException is caught here. A JSON parse failure is logged and leaves json null instead of
     * failing construction.
     */
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String location) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;

        try {
            char prefix = location.charAt(0);
            if (prefix == '{') {
                json = new JSONObject(location);

            } else if (prefix == '[') {
                json = new JSONArray(location);

            } else {
                // Any other first character, such as a space before '{', is treated as a parse
                // failure and joins the same catch path.
                throw new JSONException(decryptWithAesTables(decryptWithAesTablesAlt("")));
            }

        } catch (JSONException e) {
            // The decoded prefix is joined with the parser's message and logged through TSLog, and
            // the stack trace is also printed.
            TSLog.logger.error(TSLog.error(decryptWithAesTables(decryptWithAesTablesAlt("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Boolean unlock() {
        // Returns whatever the DAO reports; this object holds no lock state of its own.
        return dao.unlock(this);
    }

    public Boolean destroy() {
        // Flagged first so the record already reads as destroyed while the DAO handles it.
        destroyed = true;
        return dao.destroy(this);
    }

    public Integer getId() {
        return id;
    }
    public Object getJson() {
        return json;
    }

    public String getUUID() { return uuid; }

    public String getTimestamp() { return timestamp; }

    /**
     * Filled on the first decryptWithAesTables call. Slot 0 holds the S-box, 1 to 4 the round
     * tables, 5 the 44 expanded key words, 6 the four seed words, and 7 the stack depth used to
     * pick the calling frame.
     */
    private static Object[] aesTables = null;

    private static final int rotateRight(final int val, final int bits) {
        // Java masks shift counts to five bits, so << -bits acts as << (32 - bits); with bits 8,
        // 0x11223344 becomes 0x44112233.
        return (val >>> bits) | val << -bits;
    }

    // Substitutes each byte of the word through the S-box.
    private static final int subWord(final byte[] sbox, final int word) {
        // The top byte needs no mask, since shifting it left 24 drops its sign-extended bits.
        return sbox[word & 0xFF] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16 | sbox[word >> 24 & 0xFF] << 24;
    }

    /**
     * Builds the AES-128 encryption tables and expanded key, stores them with the seed words into
     * aesTables, then records the frame depth. Nothing guards concurrent first calls, so each such
     * caller would rebuild and replace the array.
     */
    private static final void initAesTables() {
        final int[] powTbl = new int[256];
        final byte[] sbox = new byte[256];
        final int[] te1 = new int[256];
        final int[] te2 = new int[256];
        final int[] te3 = new int[256];
        final int[] te4 = new int[256];
        final int[] rcon = new int[30];
        int x = 1;
        // powTbl[i] is 3 to the power i in GF(2^8) under the AES polynomial 283 (0x11B): 1, 3, 5,
        // 15 and so on. x ^= 2x multiplies by 3, and the 283 term clears bit 8.
        for (int i = 0; i < 256; i++) {
            powTbl[i] = x;
            int gf2 = x >>> 7;
            x ^= (x << 1) ^ (gf2 * 283);
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        sbox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            // powTbl[255 - i] is the inverse of powTbl[i], since the powers repeat every 255.
            // Copying the byte into bits 8 to 15 lets the right shifts act as the byte rotations
            // of the affine transform, and the cast keeps the low 8 bits.
            x = powTbl[255 - i];
            x |= x << 8;
            x ^= (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
            sbox[powTbl[i]] = (byte)(x ^ 0x63);
        }
        for (int i = 0; i < 256; ++i) {
            final int dd = sbox[i] & 0xFF;
            // mul2 is the S-box output times 2 in GF(2^8); for dd 0x80 it is 0x100 ^ 0x11B = 0x1B.
            final int mul2 = dd << 1 ^ (dd >>> 7) * 283;
            // Packs the MixColumns column with 2·dd in the low byte, dd in the next two bytes, and
            // 3·dd in the high byte, matching the little-endian byte order of state words; & ~0
            // leaves the value unchanged.
            final int tval = ((mul2 ^ dd) << 24 ^ dd << 16 ^ dd << 8 ^ mul2) & ~0;
            te1[i] = tval;
            // te2 to te4 are te1 rotated left by 8, 16 and 24 bits, so one lookup per byte
            // position replaces a runtime rotate.
            te2[i] = tval << 8 | tval >>> -8;
            te3[i] = tval << 16 | tval >>> -16;
            te4[i] = tval << 24 | tval >>> -24;
        }
        x = 1;
        // rcon holds successive powers of 2 in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B. Only the
        // first 10 are read for a 16-byte key.
        for (int i = 0; i < 30; ++i) {
            rcon[i] = x;
            x = x << 1 ^ (x >>> 7) * 283;
        }
        final byte[] keyBytes = new byte[16]; // key placeholder
        // Sixteen key bytes give nk = 4 words and 4 * (4 + 6 + 1) = 44 expanded words for 10
        // rounds.
        final int nk = keyBytes.length >> 2;
        final int[] ew = new int[(nk + 6 + 1) * 4];
        for (int i = 0, j = 0; j < 16; j += 4, ++i) {
            // i >> 2 << 2 | i & 0x3 equals i for non-negative i (5 gives 4 | 1 = 5), so key words
            // are stored in order, each packed little-endian from four bytes.
            ew[i >> 2 << 2 | i & 0x3] = (keyBytes[j] & 0xFF) | (keyBytes[j + 1] & 0xFF) << 8 | (keyBytes[j + 2] & 0xFF) << 16 | keyBytes[j + 3] << 24;
        }
        for (int k = nk, n = (nk + 6 + 1) << 2; k < n; k++) {
            final int prev = k - 1;
            int t = ew[prev >> 2 << 2 | prev & 0x3];
            // Every fourth word gets RotWord, SubWord and the round constant; the rotate goes
            // right because bytes are packed little-endian. The nk > 6 branch is never taken with
            // nk = 4.
            if (k % nk == 0) {
                t = subWord(sbox, rotateRight(t, 8)) ^ rcon[k / nk - 1];
            } else if (nk > 6 && k % nk == 4) {
                t = subWord(sbox, t);
            }
            final int g = k - nk;
            // Each new word XORs the word nk places back; for example, word 7 = word 3 ^ the
            // transformed word 6.
            ew[k >> 2 << 2 | k & 0x3] = ew[g >> 2 << 2 | g & 0x3] ^ t;
        }
        int[] seed = new int[4];
        seed[0] = 2121621616;
        seed[1] = -1054473778;
        seed[2] = 435916221;
        seed[3] = 1395575871;
        Object[] obj = new Object[8];
        obj[0] = sbox;
        obj[1] = te1;
        obj[2] = te2;
        obj[3] = te3;
        obj[4] = te4;
        obj[5] = ew;
        obj[6] = seed;
        // Published with every slot except 7 set; findCallerIndex fills slot 7 before
        // decryptWithAesTables reads it.
        aesTables = obj;

        findCallerIndex();
    }

    // Stores the depth of the stack frame whose class and method name match the expected hash.
    private static final void findCallerIndex() {
        try {
            final StackTraceElement[] e = Thread.currentThread().getStackTrace();
            aesTables[7] = 3;
            for (int length = e.length, i = 1; i < length; ++i) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(e[i].getClassName()).append(e[i].getMethodName());
                } catch (Exception ex) {
                    aesTables[7] = 4;
                }
                finally {
                    // The check sits in finally, so it still runs when building the name threw,
                    // testing whatever sb held by then.
                    if (sb.toString().hashCode() == -317856029) {
                        aesTables[7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception ex) {
            aesTables[7] = 3;
        }
    }

    // Decodes a string with an AES keystream seeded by the calling frame's class and method name.
    static final String decryptWithAesTables(final String s) {
        // Tables and frame depth are built once; later calls reuse them.
        if (LocationModel.aesTables == null) {
            initAesTables();
        }
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The chosen frame's class and method name hash to one int XORed into all four seed words,
        // so the same input decodes differently under a different caller.
        final int n = (stackTrace[((Integer) aesTables[7]).intValue()].getClassName()
                + stackTrace[((Integer) aesTables[7]).intValue()].getMethodName()).hashCode();
        final int[] seed = (int[]) LocationModel.aesTables[6];
        int s0 = n ^ seed[0];
        int s1 = n ^ seed[1];
        int s2 = n ^ seed[2];
        int s3 = n ^ seed[3];
        final int[] aesKey = (int[]) LocationModel.aesTables[5];
        final int[] te1 = (int[]) LocationModel.aesTables[1];
        final int[] te2 = (int[]) LocationModel.aesTables[2];
        final int[] te3 = (int[]) LocationModel.aesTables[3];
        final int[] te4 = (int[]) LocationModel.aesTables[4];
        final byte[] sbox = (byte[]) LocationModel.aesTables[0];
        // Works on a copy, so the input string is not modified. An empty input yields an empty
        // result.
        final char[] charArray = s.toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            // A new 128-bit keystream block is made every 8 chars, each char taking one 16-bit
            // half of a state word. Each block is the AES-128 encryption of the previous one,
            // starting from the seeded state, so the same caller and input always give the same
            // stream.
            if (i % 8 == 0) {
                // Initial AddRoundKey with expanded words 0 to 3.
                int a = s0 ^ aesKey[0];
                int b = s1 ^ aesKey[1];
                int c = s2 ^ aesKey[2];
                int d = s3 ^ aesKey[3];
                int k;
                // Each pass does two full rounds, with k = 4, 12, 20, 28, covering rounds 1 to 8;
                // the loop exits with k at 36.
                for (k = 4; k < 36; k += 8) {
                    final int a1 = te1[a & 0xFF] ^ te2[b >> 8 & 0xFF] ^ te3[c >> 16 & 0xFF] ^ te4[d >>> 24] ^ aesKey[k];
                    final int b1 = te1[b & 0xFF] ^ te2[c >> 8 & 0xFF] ^ te3[d >> 16 & 0xFF] ^ te4[a >>> 24] ^ aesKey[k + 1];
                    final int c1 = te1[c & 0xFF] ^ te2[d >> 8 & 0xFF] ^ te3[a >> 16 & 0xFF] ^ te4[b >>> 24] ^ aesKey[k + 2];
                    final int d1 = te1[d & 0xFF] ^ te2[a >> 8 & 0xFF] ^ te3[b >> 16 & 0xFF] ^ te4[c >>> 24] ^ aesKey[k + 3];
                    a = te1[a1 & 0xFF] ^ te2[b1 >> 8 & 0xFF] ^ te3[c1 >> 16 & 0xFF] ^ te4[d1 >>> 24] ^ aesKey[k + 4];
                    b = te1[b1 & 0xFF] ^ te2[c1 >> 8 & 0xFF] ^ te3[d1 >> 16 & 0xFF] ^ te4[a1 >>> 24] ^ aesKey[k + 5];
                    c = te1[c1 & 0xFF] ^ te2[d1 >> 8 & 0xFF] ^ te3[a1 >> 16 & 0xFF] ^ te4[b1 >>> 24] ^ aesKey[k + 6];
                    d = te1[d1 & 0xFF] ^ te2[a1 >> 8 & 0xFF] ^ te3[b1 >> 16 & 0xFF] ^ te4[c1 >>> 24] ^ aesKey[k + 7];
                }
                // Round 9, using words 36 to 39.
                final int a1 = te1[a & 0xFF] ^ te2[b >> 8 & 0xFF] ^ te3[c >> 16 & 0xFF] ^ te4[d >>> 24] ^ aesKey[k];
                final int b1 = te1[b & 0xFF] ^ te2[c >> 8 & 0xFF] ^ te3[d >> 16 & 0xFF] ^ te4[a >>> 24] ^ aesKey[k + 1];
                final int c1 = te1[c & 0xFF] ^ te2[d >> 8 & 0xFF] ^ te3[a >> 16 & 0xFF] ^ te4[b >>> 24] ^ aesKey[k + 2];
                final int d1 = te1[d & 0xFF] ^ te2[a >> 8 & 0xFF] ^ te3[b >> 16 & 0xFF] ^ te4[c >>> 24] ^ aesKey[k + 3];
                // The final round skips MixColumns, so it uses the S-box alone with words 40 to
                // 43. The result overwrites s0 to s3 and feeds the next block.
                final int last = k + 4;
                s0 = sbox[a1 & 0xFF] & 0xFF ^ (sbox[b1 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sbox[c1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[d1 >>> 24] << 24 ^ aesKey[last];
                s1 = sbox[b1 & 0xFF] & 0xFF ^ (sbox[c1 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sbox[d1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[a1 >>> 24] << 24 ^ aesKey[last + 1];
                s2 = sbox[c1 & 0xFF] & 0xFF ^ (sbox[d1 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sbox[a1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[b1 >>> 24] << 24 ^ aesKey[last + 2];
                s3 = sbox[d1 & 0xFF] & 0xFF ^ (sbox[a1 >> 8 & 0xFF] & 0xFF) << 8
                        ^ (sbox[b1 >> 16 & 0xFF] & 0xFF) << 16 ^ sbox[c1 >>> 24] << 24 ^ aesKey[last + 3];
            }
            // Even positions take the high 16 bits of a word and odd positions the low 16, so
            // chars 0 and 1 use s0 and chars 2 and 3 use s1. XOR is its own inverse, so this
            // routine both encodes and decodes.
            switch (i % 8) {
                case 0: {
                    charArray[i] ^= (char)(s0 >> 16);
                    break;
                }
                case 1: {
                    charArray[i] ^= (char)s0;
                    break;
                }
                case 2: {
                    charArray[i] ^= (char)(s1 >> 16);
                    break;
                }
                case 3: {
                    charArray[i] ^= (char)s1;
                    break;
                }
                case 4: {
                    charArray[i] ^= (char)(s2 >> 16);
                    break;
                }
                case 5: {
                    charArray[i] ^= (char)s2;
                    break;
                }
                case 6: {
                    charArray[i] ^= (char)(s3 >> 16);
                    break;
                }
                case 7: {
                    charArray[i] ^= (char)s3;
                    break;
                }
            }
        }
        return new String(charArray);
    }

    /**
     * Same as rotateRight; used only by the second table set.
     */
    private static final int rotateRightAlt(final int n, final int n2) {
        return n >>> n2 | n << -n2;
    }

    // Substitutes each byte of the word through the S-box.
    private static final int subWordAlt(final byte[] array, final int n) {
        return array[n & 0xFF] & 0xFF | (array[n >> 8 & 0xFF] & 0xFF) << 8 | (array[n >> 16 & 0xFF] & 0xFF) << 16 | array[n >> 24 & 0xFF] << 24;
    }


    /**
     * Same slot layout as aesTables, but with its own seed words and its own frame depth in slot
     * 7; built by initAesTablesAlt.
     */
    private static Object[] aesTablesAlt = null;

    /**
     * Repeats initAesTables with its own seed words and shares no arrays with the first set.
     */
    private static final void initAesTablesAlt() {
        int x = 1;
        int[] powTbl = new int[256];
        byte[] sbox = new byte[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] te4 = new int[256];
        int[] rcon = new int[30];

        int i;
        for(i = 0; i < 256; ++i) {
            powTbl[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 283);
        }

        sbox[0] = 99;

        int y;
        for(i = 0; i < 255; ++i) {
            y = powTbl[255 - i];
            y |= (y << 8);
            // Here 0x63 is XORed in before the cast, giving the same byte as the first build.
            y = (y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7) ^ 0x63);
            sbox[powTbl[i]] = (byte)y;
        }

        for(i = 0; i < 256; ++i) {
            y = sbox[i] & 0xff;
            int mul2 = (y << 1) ^ ((y >>> 7) * 283);
            int tval = ((y ^ mul2) << 24) ^ (y << 16) ^ (y << 8) ^ mul2;
            // Masking with 0xffffffff keeps all 32 bits, so the value is unchanged.
            tval &= 0xffffffff;
            te1[i] = tval;
            te2[i] = (tval << 8) | (tval >>> -8);
            te3[i] = (tval << 16) | (tval >>> -16);
            te4[i] = (tval << 24) | (tval >>> -24);
        }

        x = 1;

        for(i = 0; i < 30; ++i) {
            rcon[i] = x;
            x = (x << 1) ^ ((x >>> 7) * 283);
        }


        byte[] keyBytes = new byte[16]; // key placeholder

        int nk = keyBytes.length >> 2;
        // nr = 10 rounds and 44 words, the sizes the decoding loop's fixed bounds rely on.
        int nr = nk + 6;
        int total = 4 * (nr + 1);
        int[] roundKeys = new int[total];
        int j = 0;

        int prev;

        // The loop ends on j, which steps 4 bytes at a time while i counts words 0 to 3.
        for(i = 0; j < 16; i++) {
            roundKeys[i >> 2 << 2 | i & 3] =
                    keyBytes[j] & 0xff |
                            (keyBytes[j + 1] & 0xff) << 8 |
                            (keyBytes[j + 2] & 0xff) << 16 |
                            keyBytes[j + 3] << 24;
            j += 4;
        }

        for(i = nk; i < total; ++i) {
            prev = i - 1;
            y = roundKeys[prev >> 2 << 2 | prev & 3];

            if (i % nk == 0) {
                y = rotateRightAlt(y, 8);
                y = subWordAlt(sbox, y) ^ rcon[i / nk - 1];

            } else if ((nk > 6) && (i % nk == 4)) {
                y = subWordAlt(sbox, y);
            }

            // (i - nk) >> 2 << 2 | (i - nk) & 3 reduces to i - nk, so this is the same recurrence
            // as the first expansion.
            roundKeys[i >> 2 << 2 | i & 3] = roundKeys[(i - nk) >> 2 << 2 | (i - nk) & 3] ^ y;
        }

        // Slot 7 stays null until findCallerIndexAlt sets it; reading it earlier would throw on
        // unboxing.
        aesTablesAlt = new Object[]{sbox, te1, te2, te3, te4, roundKeys, new int[]{35468889, -1834197199, 1627440376, -1912811535}, null};
        findCallerIndexAlt();
    }

    // Stores the depth of the stack frame whose class and method name match the expected hash.
    private static final void findCallerIndexAlt() {
        try {
            final StackTraceElement[] e = Thread.currentThread().getStackTrace();
            aesTablesAlt[7] = 3;
            for (int length = e.length, i = 1; i < length; ++i) {
                StringBuilder sb = new StringBuilder();
                try {
                    sb = sb.append(e[i].getClassName()).append(e[i].getMethodName());
                } catch (Exception ex) {
                    aesTablesAlt[7] = 4;
                }
                finally {
                    // Matched against its own constant, so this decoder may pick a different stack
                    // depth from the first one.
                    if (sb.toString().hashCode() == -980018309) {
                        aesTablesAlt[7] = i;
                        return;
                    }
                }
            }
        }
        catch (Exception ex) {
            aesTablesAlt[7] = 3;
        }
    }

    // Decodes a string with an AES keystream seeded by the calling frame's class and method name.
    static final String decryptWithAesTablesAlt(String s) {
        if (aesTablesAlt == null) {
            initAesTablesAlt();
        }

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Reads class and method name from the frame at the stored depth; a depth past the stack's
        // end throws ArrayIndexOutOfBoundsException.
        String caller = stackTrace[((Integer) aesTablesAlt[7]).intValue()].getClassName() + stackTrace[((Integer) aesTablesAlt[7]).intValue()].getMethodName();
        int callerHash = caller.hashCode();

        int s0 = callerHash ^ ((int[])aesTablesAlt[6])[0];
        int s1 = callerHash ^ ((int[])aesTablesAlt[6])[1];
        int s2 = callerHash ^ ((int[])aesTablesAlt[6])[2];
        int s3 = callerHash ^ ((int[])aesTablesAlt[6])[3];
        int[] roundKeys = (int[])aesTablesAlt[5];
        int[] te1 = (int[])aesTablesAlt[1];
        int[] te2 = (int[])aesTablesAlt[2];
        int[] te3 = (int[])aesTablesAlt[3];
        int[] te4 = (int[])aesTablesAlt[4];
        byte[] sbox = (byte[])aesTablesAlt[0];

        char[] chars = s.toCharArray();
        int length = chars.length;

        // Same keystream scheme as decryptWithAesTables: a fresh AES-128 block every 8 chars, fed
        // back as the next input.
        for(int i = 0; i < length; ++i) {
            if (i % 8 == 0) {
                int a = s0 ^ roundKeys[0];
                int b = s1 ^ roundKeys[1];
                int c = s2 ^ roundKeys[2];
                int d = s3 ^ roundKeys[3];

                int k;
                for(k = 4; k < 36; k += 8) {
                    int a1 = te1[a & 255] ^ te2[b >> 8 & 255] ^ te3[c >> 16 & 255] ^ te4[d >>> 24] ^ roundKeys[k];
                    int b1 = te1[b & 255] ^ te2[c >> 8 & 255] ^ te3[d >> 16 & 255] ^ te4[a >>> 24] ^ roundKeys[k + 1];
                    int c1 = te1[c & 255] ^ te2[d >> 8 & 255] ^ te3[a >> 16 & 255] ^ te4[b >>> 24] ^ roundKeys[k + 2];
                    int d1 = te1[d & 255] ^ te2[a >> 8 & 255] ^ te3[b >> 16 & 255] ^ te4[c >>> 24] ^ roundKeys[k + 3];
                    a = te1[a1 & 255] ^ te2[b1 >> 8 & 255] ^ te3[c1 >> 16 & 255] ^ te4[d1 >>> 24] ^ roundKeys[k + 4];
                    b = te1[b1 & 255] ^ te2[c1 >> 8 & 255] ^ te3[d1 >> 16 & 255] ^ te4[a1 >>> 24] ^ roundKeys[k + 5];
                    c = te1[c1 & 255] ^ te2[d1 >> 8 & 255] ^ te3[a1 >> 16 & 255] ^ te4[b1 >>> 24] ^ roundKeys[k + 6];
                    d = te1[d1 & 255] ^ te2[a1 >> 8 & 255] ^ te3[b1 >> 16 & 255] ^ te4[c1 >>> 24] ^ roundKeys[k + 7];
                }

                int a1 = te1[a & 255] ^ te2[b >> 8 & 255] ^ te3[c >> 16 & 255] ^ te4[d >>> 24] ^ roundKeys[k];
                int b1 = te1[b & 255] ^ te2[c >> 8 & 255] ^ te3[d >> 16 & 255] ^ te4[a >>> 24] ^ roundKeys[k + 1];
                int c1 = te1[c & 255] ^ te2[d >> 8 & 255] ^ te3[a >> 16 & 255] ^ te4[b >>> 24] ^ roundKeys[k + 2];
                int d1 = te1[d & 255] ^ te2[a >> 8 & 255] ^ te3[b >> 16 & 255] ^ te4[c >>> 24] ^ roundKeys[k + 3];
                int last = k + 4;
                s0 = (sbox[a1 & 255] & 255) ^ ((sbox[b1 >> 8 & 255] & 255) << 8) ^ ((sbox[c1 >> 16 & 255] & 255) << 16) ^ (sbox[d1 >>> 24] << 24) ^ roundKeys[last + 0];
                s1 = (sbox[b1 & 255] & 255) ^ ((sbox[c1 >> 8 & 255] & 255) << 8) ^ ((sbox[d1 >> 16 & 255] & 255) << 16) ^ (sbox[a1 >>> 24] << 24) ^ roundKeys[last + 1];
                s2 = (sbox[c1 & 255] & 255) ^ ((sbox[d1 >> 8 & 255] & 255) << 8) ^ ((sbox[a1 >> 16 & 255] & 255) << 16) ^ (sbox[b1 >>> 24] << 24) ^ roundKeys[last + 2];
                s3 = (sbox[d1 & 255] & 255) ^ ((sbox[a1 >> 8 & 255] & 255) << 8) ^ ((sbox[b1 >> 16 & 255] & 255) << 16) ^ (sbox[c1 >>> 24] << 24) ^ roundKeys[last + 3];
            }

            switch(i % 8) {
                case 0:
                    // Writes back the XOR cast to char, which matches the ^= form of the first
                    // decoder.
                    chars[i] = (char)(s0 >> 16 ^ chars[i]);
                    break;
                case 1:
                    chars[i] = (char)(s0 ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char)(s1 >> 16 ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char)(s1 ^ chars[i]);
                    break;
                case 4:
                    chars[i] = (char)(s2 >> 16 ^ chars[i]);
                    break;
                case 5:
                    chars[i] = (char)(s2 ^ chars[i]);
                    break;
                case 6:
                    chars[i] = (char)(s3 >> 16 ^ chars[i]);
                    break;
                case 7:
                    chars[i] = (char)(s3 ^ chars[i]);
                    break;
            }
        }

        return new String(chars);
    }
}
