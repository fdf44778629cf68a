/*
 * Implements the ChaCha20 stream cipher on a 16-word state built from a 32-byte key and an 8- or
 * 12-byte nonce. crypt XORs data with keystream blocks made by quarterRound, so one call both
 * encrypts and decrypts. The block counter is kept in state and carries over between calls.
 */
package ru.cydatia.sdk;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.Contract;

class ChaCha20Cipher {
    /**
     * Rotates left by y bits; the unsigned >>> brings the high bits back round without sign
     * extension.
     */
    public static int rotl(int x, int y) {
        return x << y | x >>> (32 - y);
    }

    private final int[] state = new int[16];

    @Contract(pure = true)
    public static int littleEndianToInt(@NonNull byte[] bs, int i) {
        // Masking with 0xff stops negative bytes from sign-extending, so bytes 01 02 03 04 give
        // 0x04030201.
        return bs[i] & 0xff
                | ((bs[i + 1] & 0xff) << 8)
                | ((bs[i + 2] & 0xff) << 16)
                | ((bs[i + 3] & 0xff) << 24);
    }

    public static void intToLittleEndian(int n, @NonNull byte[] bs, int off) {
        bs[off] = (byte) (n);
        bs[off + 1] = (byte) (n >>> 8);
        bs[off + 2] = (byte) (n >>> 16);
        bs[off + 3] = (byte) (n >>> 24);
    }

    public static class KeyLengthException extends Exception {
    }

    public static class NonceLengthException extends Exception {
    }

    public static void quarterRound(@NonNull int[] x, int a, int b, int c, int d) {
        x[a] += x[b];
        x[d] = rotl(x[d] ^ x[a], 16);
        x[c] += x[d];
        x[b] = rotl(x[b] ^ x[c], 12);
        x[a] += x[b];
        x[d] = rotl(x[d] ^ x[a], 8);
        x[c] += x[d];
        x[b] = rotl(x[b] ^ x[c], 7);
    }

    public void crypt(byte[] out, byte[] in, int length) {
        int[] x = new int[16];
        byte[] block = new byte[64];
        int i;
        int offsetIn = 0;
        int offsetOut = 0;
        // Each pass copies state into x, so the counter words are the only part of state that ever
        // changes.
        while (length > 0) {
            for (i = 16; i > 0; --i)
                x[i - 1] = state[i - 1];
            for (i = 20; i > 0; i -= 2) {
                quarterRound(x, 0, 4, 8, 12);
                quarterRound(x, 1, 5, 9, 13);
                quarterRound(x, 2, 6, 10, 14);
                quarterRound(x, 3, 7, 11, 15);
                quarterRound(x, 0, 5, 10, 15);
                quarterRound(x, 1, 6, 11, 12);
                quarterRound(x, 2, 7, 8, 13);
                quarterRound(x, 3, 4, 9, 14);
            }
            for (i = 16; i > 0; --i)
                x[i - 1] += state[i - 1];
            for (i = 16; i > 0; --i)
                intToLittleEndian(x[i - 1], block, (i - 1) << 2);
            // Word 12 is incremented once per block and carries into word 13 when it wraps to
            // zero.
            state[12]++;
            if (state[12] == 0)
                state[13]++;
            // A final partial block XORs only length bytes and drops the rest of its keystream:
            // length 100 uses 64 bytes and then 36, advances the counter by two, and the next call
            // starts on a new block.
            if (length <= 64) {
                for (i = length; i > 0; --i)
                    out[offsetOut + i - 1] = (byte) (in[offsetIn + i - 1] ^ block[i - 1]);
                return;
            }
            for (i = 64; i > 0; --i)
                out[offsetOut + i - 1] = (byte) (in[offsetIn + i - 1] ^ block[i - 1]);
            length -= 64;
            offsetIn += 64;
            offsetOut += 64;
        }
    }

    public ChaCha20Cipher(@NonNull byte[] key, byte[] iv, int counter) throws KeyLengthException, NonceLengthException {
        if (key.length != 32)
            throw new KeyLengthException();
        state[0] = 0x61707865;
        state[1] = 0x3320646e;
        state[2] = 0x79622d32;
        state[3] = 0x6b206574;
        state[4] = littleEndianToInt(key, 0);
        state[5] = littleEndianToInt(key, 4);
        state[6] = littleEndianToInt(key, 8);
        state[7] = littleEndianToInt(key, 12);
        state[8] = littleEndianToInt(key, 16);
        state[9] = littleEndianToInt(key, 20);
        state[10] = littleEndianToInt(key, 24);
        state[11] = littleEndianToInt(key, 28);
        // An 8-byte nonce starts the counter at zero and ignores the counter argument, while a
        // 12-byte nonce puts counter in word 12 and the nonce in words 13 to 15.
        if (iv.length == 8) {
            state[12] = 0x0;
            state[13] = 0x0;
            state[14] = littleEndianToInt(iv, 0);
            state[15] = littleEndianToInt(iv, 4);
        } else if (iv.length == 12) {
            state[12] = counter;
            state[13] = littleEndianToInt(iv, 0);
            state[14] = littleEndianToInt(iv, 4);
            state[15] = littleEndianToInt(iv, 8);
        } else {
            throw new NonceLengthException();
        }
    }
}
