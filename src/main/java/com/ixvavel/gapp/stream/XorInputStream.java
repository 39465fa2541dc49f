/*
 * Decodes a file stream by XOR-ing each of its first 100000 bytes with the key bytes repeated in
 * turn, and passes later bytes through unchanged. Both read methods advance the same position
 * counter, so mixed single-byte and bulk reads stay aligned with the key.
 */
package com.ixvavel.gapp.stream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends InputStream {
    private FileInputStream input;
    private int position;
    private byte[] key;

    public XorInputStream(FileInputStream input, String key) {
        this.input = input;
        this.position = 0;
        this.key = key.getBytes();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = input.read(buffer, offset, length);

        // only first 100K contents are encrypted
        if (this.position <= 100000) {
            // At end of stream, result is -1 and the loop does nothing. Bytes past the limit in
            // the same chunk are returned as read.
            for (int i = 0; i < result; i++) {
                if (this.position < 100000) {
                    buffer[offset + i] ^= key[position % key.length];
                    this.position += 1;
                }else{
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    @Override
    public int read() throws IOException {
        int result = input.read();
        if (result >= 0 && this.position < 100000) {
            result = (result ^ key[position % key.length]) & 0xFF;
            this.position += 1;
        }
        return result;
    }
}
