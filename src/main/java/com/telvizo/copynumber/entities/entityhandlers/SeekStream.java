package com.telvizo.copynumber.entities.entityhandlers;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Subclasses supply positioning and raw reads. This class adds little-endian unpacking and virtual
 * offset splitting.
 */
public abstract class SeekStream extends InputStream {
    /**
     * 1 << 17 is 131072 bytes.
     */
    private static final int STANDARD_BUFFER_SIZE = 1 << 17;
    private static final int SHIFT_AMOUNT = 16;
    private static final int OFFSET_MASK = 0xffff;
    private static final long ADDRESS_MASK = 0xFFFFFFFFFFFFL;

    public abstract long length();
    public abstract long position() throws IOException;
    public abstract void seek(final long position) throws IOException;
    public abstract int read(byte[] buffer, int offset, int length) throws IOException;
    public abstract void close() throws IOException;
    public abstract boolean eof() throws IOException;
    public abstract String getSource();

    /**
     * Reads the number of bytes requested into buffer
     * @param buffer the buffer in which to place the bytes
     * @throws IOException
     */
    public void readFully(final byte[] buffer) throws IOException {
        int copyLen;
        // read may return fewer bytes than asked, so the loop continues until the buffer is full.
        // An early end throws EOFException, and an empty buffer returns at once.
        for (int dst = 0; dst < buffer.length; dst += copyLen) {
            copyLen = this.read(buffer, dst, buffer.length - dst);
            if (copyLen < 0) {
                throw new EOFException();
            }
        }
    };

    /**
     * Helper method to convert any InputStream to a BufferedInputStream
     *
     * @param stream the stream to convert
     * @return the original stream if it was already a BufferedInputStream,
     *         otherwise it returns a BufferedInputStream wrapped around the original
     */
    public static BufferedInputStream toBufferedStream(final InputStream stream) {
        if (stream instanceof BufferedInputStream) {
            return (BufferedInputStream) stream;
        }
        return new BufferedInputStream(stream, STANDARD_BUFFER_SIZE);
    }

    public int unpackInt16(final byte[] buffer, final int offset) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234. The & 0xFF stops sign extension of negative
        // bytes.
        return ((buffer[offset] & 0xFF) |
                ((buffer[offset+1] & 0xFF) << 8));
    }

    public int unpackInt32(final byte[] buffer, final int offset) {
        // The top byte shifted by 24 sets the sign bit, so a last byte of 0xFF gives a negative
        // int.
        return ((buffer[offset] & 0xFF) |
                ((buffer[offset+1] & 0xFF) << 8) |
                ((buffer[offset+2] & 0xFF) << 16) |
                ((buffer[offset+3] & 0xFF) << 24));
    }

    /**
     * The upper 48 bits are the block address and the lower 16 bits are the offset inside the
     * block. For example, 0xA0005 gives address 0xA and offset 5. The mask clears bits that the
     * arithmetic shift copies in from a negative value.
     */
    public static long getBlockAddress(final long virtualOffset) {
        return (virtualOffset >> SHIFT_AMOUNT) & ADDRESS_MASK;
    }

    public static int getBlockOffset(final long virtualOffset) {
        return (int) (virtualOffset & OFFSET_MASK);
    }

}
