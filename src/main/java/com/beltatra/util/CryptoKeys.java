package com.beltatra.util;

import java.io.Serializable;

/**
 * Keyed stream cipher of the API and notify traffic. Each end holds a send key and a receive key
 * of eight byte values (0..255), both seeded with the little-endian bytes of the session's
 * TokenKey. Encrypt XORs the bytes with a keystream drawn from the send key, Decrypt with one
 * drawn from the receive key, so what one end encrypts the other decrypts with its receive key.
 * The 64-bit key state advances with every byte; after a call the advanced state is kept, unless
 * new keys are disabled for that direction, in which case every call starts from the same key.
 * The whole state lives in the two arrays, so copying them saves or restores it.
 */
public class CryptoKeys implements Serializable {

    private static final long serialVersionUID = 1L;

    public short[] mSendKey = new short[8];

    public short[] mRecvKey = new short[8];

    private boolean enableNewSendKey = true;

    private boolean enableNewRecvKey = true;

    public void setEnableNewSendKey(boolean enable) {
        enableNewSendKey = enable;
    }

    public void setEnableNewRecvKey(boolean enable) {
        enableNewRecvKey = enable;
    }

    public void Encrypt(byte[] data, int offset, int length) {
        apply(mSendKey, enableNewSendKey, data, offset, length);
    }

    public void Decrypt(byte[] data, int offset, int length) {
        apply(mRecvKey, enableNewRecvKey, data, offset, length);
    }

    private static void apply(short[] key, boolean keepState, byte[] data, int offset, int length) {
        long state = 0;
        for (int i = 0; i < 8; i++) {
            state |= (long) (key[i] & 0xFF) << (8 * i);
        }
        for (int i = offset; i < offset + length; i++) {
            // one step of SplitMix64 per byte: the state moves on by a constant, the output mixes it
            state += 0x9E3779B97F4A7C15L;
            long z = state;
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            data[i] ^= (byte) (z ^ (z >>> 31));
        }
        if (keepState) {
            for (int i = 0; i < 8; i++) {
                key[i] = (short) ((state >>> (8 * i)) & 0xFF);
            }
        }
    }
}
