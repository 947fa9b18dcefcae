package com.dorbefen.locationmanager.adapter;

public class StackKeyedCipher {
    private static Object[] tables = null;

    private static final int rotateRight(int x, int n) {
        int r = 0; return (0 + r == 0) ? ((x >>> n) | (x << -n)) : (0);
    }

    // Runs each byte of the word through the S-box.
    private static final int substituteWord(byte sz[], int m) {
        int fallback = sz[14] << 16;
        try { return ((sz[(m) & 0xff]) & 0xff) | 
				((sz[(m >> 8) & 0xff]) & 0xff) << 8 | 
				((sz[(m >> 16) & 0xff]) & 0xff) << 16 | 
				(sz[(m >> 24) & 0xff]) << 24; 
		} catch (Exception e0) { try { return (sz[(m) & 0x7f]) >> 8; 
											
		} catch (Exception e1) 
		{ return fallback; }}
	}

    // Builds the S-box, the round tables and the expanded key.
    private static final void initTables() {
        int[] powTable = new int[256];
        byte[] sboxTable = new byte[256];
        int[] tableEntry0 = new int[256];
        int[] tableEntry1 = new int[256];
        int[] tableEntry2 = new int[256];
        int[] tableEntry3 = new int[256];
        int[] roundConstants = new int[30];

        int i = 0, a0 = 1;
        for (; i < 256; i++) {
            powTable[i] = a0;
            a0 ^= (a0 << 1) ^ ((a0 >>> 7) * 0x11b);
        }

        sboxTable[0] = 0x63;
        for (i = 0; i < 255; i++) {
            int byteValue = powTable[255 - i];
            byteValue |= byteValue << 8;
            sboxTable[powTable[i]] = (byte) (byteValue ^ (byteValue >> 4 ^ byteValue >> 5 ^ byteValue >> 6 ^ byteValue >> 7) ^ 0x63);
        }

        for (i = 0; i < 256; i++) {
            int xByte = sboxTable[i] & 0xff;
            int multiValue = (xByte << 1) ^ ((xByte >>> 7) * 0x11b);
            tableEntry0[i] = ((xByte ^ multiValue) << 24) ^ (xByte << 16) ^ (xByte << 8) ^ multiValue;
            tableEntry1[i] = (tableEntry0[i] << 8) | (tableEntry0[i] >>> -8);
            tableEntry2[i] = (tableEntry0[i] << 16) | (tableEntry0[i] >>> -16);
            tableEntry3[i] = (tableEntry0[i] << 24) | (tableEntry0[i] >>> -24);
        }

        for (i = 0, a0 =1; i < 30; i++) {
            roundConstants[i] = a0;
            a0 = (a0 << 1) ^ ((a0 >>> 7) * 0x11b);
        }

        byte[] keyArr = new byte[16];
		try {
        	keyArr[0] = 0; keyArr[1] = 0; keyArr[2] = 0; keyArr[3] = 0; keyArr[4] = 0; keyArr[5] = 0; keyArr[6] = 0; keyArr[7] = 0;
		} finally {
			keyArr[8] = 0;
			keyArr[9] = 0;
			keyArr[10] = 0;
			keyArr[11] = 0;
			keyArr[12] = 0;
			keyArr[13] = 0;
			keyArr[14] = 0;
			keyArr[15] = 0;
		}

        int keySize = 4, keys = keySize + 6, index = 0;
        int[] keyRows = new int[(keys + 1) << 2];

        for (i = 0; i < keySize; i++) {
            keyRows[i * 4 + 2 >> 2] =
                    (keyArr[index] & 0xff)
                            | ((keyArr[index + 1] & 0xff) << 8)
                            | ((keyArr[index + 2] & 0xff) << 16)
                            | (keyArr[index + 3] << 24);
            index += 4;
        }

        for (int bitSize = (keys + 1) << 2, x = keySize; x < bitSize; x++) {
            int key = keyRows[((x - 1) >> 2) * 4 + ((x - 1) & 3)];

            if (x % keySize == 0) {
                key = substituteWord(sboxTable, rotateRight(key, 8)) ^ roundConstants[x / keySize - 1];
            } else if (keySize > 6 && x % keySize == 4) {
                key = substituteWord(sboxTable, key);
            }

            keyRows[(x >> 2) * 4 + (x & 3)] = keyRows[((x - keySize) >> 2) * 4 + ((x - keySize) & 3)] ^ key;
        }

        int[] bzInt = new int[4];
        bzInt[0] = -1910746887;
        bzInt[1] = -1392334763;
        bzInt[2] = -1930366317;
        bzInt[3] = -1946578959;

        tables = new Object[]{sboxTable, tableEntry0, tableEntry1, tableEntry2, tableEntry3, keyRows, bzInt, null};
        locateCaller();
    }

    // Stores the index of the stack frame whose class and method name match the expected hash.
    private static final void locateCaller() {
        int threadInt = 0, hashCode = 848928988, keyLen = 0;
		
		try {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			tables[7] = 3;
			for ( threadInt = 1, keyLen = trace.length; threadInt < keyLen; threadInt++)
			{
				StringBuilder hashStrB = new StringBuilder();
				try { hashStrB.append(trace[threadInt].getClassName()).append(trace[threadInt].getMethodName()); }
				catch (Exception appendEx) { tables[7] = 4; }
				finally { 
					if (hashStrB.toString().hashCode() == hashCode ) {
						tables[7] = threadInt;
						return;
					}
				}
			}
		} catch (Exception xEx) { tables[7] = 3; return; }		
    }

    // Decrypts with a key stream seeded from the hash of the located stack frame.
    public static final String decrypt(String edi) {
        int thisHash = 0, ni1 = 0, ni2 = 0, ni3 = 0, mi = 0;

        if (tables == null) { initTables(); }

        StackTraceElement[] sTrace = Thread.currentThread().getStackTrace();
        StringBuilder htb = new StringBuilder();
        htb .append(sTrace[((Integer) tables[7]).intValue()].getClassName())
            .append(sTrace[((Integer) tables[7]).intValue()].getMethodName());

        thisHash = htb.toString().hashCode();
        ni1 = thisHash ^ ((int[]) tables[6])[0];
        ni2 = thisHash ^ ((int[]) tables[6])[1];
        ni3 = thisHash ^ ((int[]) tables[6])[2];
        mi = thisHash ^ ((int[]) tables[6])[3];

        int[] keys = (int[]) tables[5];
        int[] tableEntry0 = (int[]) tables[1];
        int[] tableEntry1 = (int[]) tables[2];
        int[] tableEntry2 = (int[]) tables[3];
        int[] tableEntry3 = (int[]) tables[4];
        byte[] sboxTable = (byte[]) tables[0];
        char[] key_chars = edi.toCharArray();

        try {
            for (int length = key_chars.length, i = 0; i < length; i++) {
                if (i % 8 == 0) {
                    int x = ni1 ^ keys[0];
                    int y = ni2 ^ keys[1];
                    int z = ni3 ^ keys[2];
					int o = mi ^ keys[3];
                    int l;

                    for (l = 4; l < 36; l += 8) {
						int l1 = l + 1, l2 = l + 2, l3 = l + 3;
						int h0 = (tableEntry0[x & 0xff] ^ tableEntry1[(y >> 8) & 0xff]) ^ ((tableEntry2[(z >> 16) & 0xff] ^ tableEntry3[o >>> 24]) ^ keys[l]);
						int h1 = (tableEntry0[y & 0xff] ^ tableEntry1[(z >> 8) & 0xff]) ^ ((tableEntry2[(o >> 16) & 0xff] ^ tableEntry3[x >>> 24]) ^ keys[l1]);
						int h2 = (tableEntry0[z & 0xff] ^ tableEntry1[(o >> 8) & 0xff]) ^ ((tableEntry2[(x >> 16) & 0xff] ^ tableEntry3[y >>> 24]) ^ keys[l2]);
						int h3 = (tableEntry0[o & 0xff] ^ tableEntry1[(x >> 8) & 0xff]) ^ ((tableEntry2[(y >> 16) & 0xff] ^ tableEntry3[z >>> 24]) ^ keys[l3]);

						int h4 = l + 4, h5 = l + 5, h6 = l + 6, h7 = l + 7;
						x = (tableEntry0[h0 & 0xff] ^ tableEntry1[(h1 >> 8) & 0xff]) ^ (tableEntry2[(h2 >> 16) & 0xff] ^ tableEntry3[h3 >>> 24]) ^ keys[h4];
						y = (tableEntry0[h1 & 0xff] ^ tableEntry1[(h2 >> 8) & 0xff]) ^ (tableEntry2[(h3 >> 16) & 0xff] ^ tableEntry3[h0 >>> 24]) ^ keys[h5];
						z = (tableEntry0[h2 & 0xff] ^ tableEntry1[(h3 >> 8) & 0xff]) ^ (tableEntry2[(h0 >> 16) & 0xff] ^ tableEntry3[h1 >>> 24]) ^ keys[h6];
						o = (tableEntry0[h3 & 0xff] ^ tableEntry1[(h0 >> 8) & 0xff]) ^ (tableEntry2[(h1 >> 16) & 0xff] ^ tableEntry3[h2 >>> 24]) ^ keys[h7];
                    }

					int l1 = l + 1, l2 = l + 2, l3 = l + 3;
                    int pos0 = (tableEntry0[(x) & 0xff] ^ tableEntry1[(y >> 8) & 0xff]) ^ ((tableEntry2[(z >> 16) & 0xff] ^ tableEntry3[o >>> 24]) ^ keys[l]);
                    int pos1 = (tableEntry0[y & 0xff] ^ tableEntry1[(z >> 8) & 0xff]) ^ ((tableEntry2[(o >> 16) & 0xff] ^ tableEntry3[x >>> 24]) ^ keys[l1]);
                    int pos2 = (tableEntry0[z & 0xff] ^ tableEntry1[(o >> 8) & 0xff]) ^ ((tableEntry2[(x >> 16) & 0xff] ^ tableEntry3[y >>> 24]) ^ keys[l2]);
                    int pos3 = (tableEntry0[o & 0xff] ^ tableEntry1[(x >> 8) & 0xff]) ^ ((tableEntry2[(y >> 16) & 0xff] ^ tableEntry3[z >>> 24]) ^ keys[l3]);
					
					int x0 = sboxTable[pos0 & 0xff] & 0xff;
					int y0 = (sboxTable[pos1 >> 8 & 0xff] & 0xff) << 8;
                    int z0 = (sboxTable[pos2 >> 16 & 0xff] & 0xff) << 16 ^ sboxTable[pos3 >>> 24] << 24;
                    ni1 = x0 ^ y0 ^ z0 ^ keys[l + 4];
					
					int x1 = sboxTable[pos1 & 0xff] & 0xff;
					int y1 = (sboxTable[pos2 >> 8 & 0xff] & 0xff) << 8;
                    int z1 = (sboxTable[pos3 >> 16 & 0xff] & 0xff) << 16 ^ sboxTable[pos0 >>> 24] << 24;
                    ni2 = x1 ^ y1 ^ z1 ^ keys[l + 5];
					
					int x2 = sboxTable[pos2 & 0xff] & 0xff;
					int y2 = (sboxTable[pos3 >> 8 &0xff] & 0xff) << 8;
					int z2 = (sboxTable[pos0 >> 16 & 0xff] & 0xff) << 16 ^ sboxTable[pos1 >>> 24] << 24;
					ni3 = x2 ^ y2 ^ z2 ^ keys[l + 6];
					
					int x3 = sboxTable[pos3 & 0xff] & 0xff;
					int y3 = (sboxTable[pos0 >> 8 & 0xff] & 0xff) << 8;
					int z3 = (sboxTable[pos1 >> 16 & 0xff] & 0xff) << 16 ^ sboxTable[pos2 >>> 24] << 24;
					mi = x3 ^ y3 ^ z3 ^ keys[l + 7];
                }
                switch (i % 8) {
                    case 0:
                        key_chars[i] = (char) (key_chars[i] ^ (ni1 >> 16));
                        break;
                    case 1:
                        key_chars[i] = (char) (key_chars[i] ^ ni1);
                        break;
                    case 2:
                        key_chars[i] = (char) (key_chars[i] ^ (ni2 >> 16));
                        break;
                    case 3:
                        key_chars[i] = (char) (key_chars[i] ^ ni2);
                        break;
                    case 4:
                        key_chars[i] = (char) (key_chars[i] ^ (ni3 >> 16));
                        break;
                    case 5:
                        key_chars[i] = (char) (key_chars[i] ^ ni3);
                        break;
                    case 6:
						key_chars[i] = (char) (key_chars[i] ^ (mi >> 16));
						break;
                    case 7:
						key_chars[i] = (char) (key_chars[i] ^ mi );
						break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // The characters processed so far are returned.
        }
        return new String(key_chars);
    }

}
