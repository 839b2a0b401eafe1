/*
 * Decrypts server data by XOR with a SHA-256 keystream, and reads big-endian longs from byte
 * arrays. Each 32-byte block of output uses a fresh digest of the key, the eight bytes of aad and
 * the block index.
 */
package com.duapps.ad.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 服务器下发数据的解密: 以 key 与 aad 生成的 SHA-256 密钥流异或
 */
public final class DataCipher {

    private DataCipher() {
    }

    /** 从 offset 起读取至多 8 个字节, 大端序 */
    public static long toLong(byte[] bytes, int offset) {
        // Stops early at the end of the array, so bytes {1, 2} at offset 0 give 0x0102.
        long value = 0;
        for (int i = offset; i < bytes.length && i < offset + 8; i++) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    public static byte[] decrypt(byte[] data, byte[] key, long aad) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] out = new byte[data.length];
        byte[] block = null;
        for (int i = 0; i < data.length; i++) {
            // A new 32-byte keystream block starts at every multiple of 32, so the first block is
            // made before its first byte is used.
            if (i % 32 == 0) {
                digest.update(key);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    digest.update((byte) (aad >>> shift));
                }
                // Only the low 8 bits of the block index are hashed; digest() below also resets
                // the MessageDigest for the next block.
                digest.update((byte) (i / 32));
                block = digest.digest();
            }
            out[i] = (byte) (data[i] ^ block[i % 32]);
        }
        return out;
    }
}
