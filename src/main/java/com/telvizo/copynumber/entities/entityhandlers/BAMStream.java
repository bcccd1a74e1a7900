package com.telvizo.copynumber.entities.entityhandlers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;

/**
 * read() and read(byte[],...) pass through raw compressed bytes. Decompressed data comes only from
 * readBlockBytes() and readBlock().
 */
public class BAMStream extends InputStream{

    private static final int           STANDARD_BUFFER_SIZE = 128 * 1024 ;
    /**
     * A virtual offset packs a 48-bit compressed block address above a 16-bit offset into the
     * uncompressed block.
     */
    private static final int           SHIFT_AMOUNT = 16 ;
    private static final int           OFFSET_MASK = 0xffff ;
    private static final long          ADDRESS_MASK = 0xFFFFFFFFFFFFL ;

    private InputStream mStream;
    private byte[] mCurrentBlock = null;

    /**
     * These accessors expose the cursor without reading anything. Keep the offset within
     * 0..current block length: beyond it, available() goes negative and readBlockBytes() returns
     * -1 without loading the next block.
     */
    public int getmCurrentOffset ( ) {
        return mCurrentOffset;
    }

    public void setmCurrentOffset (int mCurrentOffset) {
        this.mCurrentOffset = mCurrentOffset;
    }

    public long getmBlockAddress ( ) {
        return mBlockAddress;
    }

    public void setmBlockAddress (long mBlockAddress) {
        this.mBlockAddress = mBlockAddress;
    }

    public int getmLastBlockLength ( ) {
        return mLastBlockLength;
    }

    public void setmLastBlockLength (int mLastBlockLength) {
        this.mLastBlockLength = mLastBlockLength;
    }

    private int mCurrentOffset = 0;
    private long mBlockAddress = 0;
    private int mLastBlockLength = 0;
    private byte [] mFileBuffer;


    private final Inflater inflater = new Inflater(true);


    public BAMStream (InputStream stream)
    {
        // Wraps in a 128 KB buffer unless the stream is already buffered.
        mStream = toBufferedStream(stream);

    }
        @Override
        public int read () throws IOException
        {
           return  mStream.read () ;
        }


    @Override
    public int read (byte[] buffer, int offset, int length) throws IOException
    {
        // Once closed, this returns 0 rather than -1.
        if ( mStream != null )
        {
            return readBytes ( buffer, offset, length );
        }
        else
        {
            return 0;
        }
    }


    /**
     * Reads up to length raw bytes from the underlying stream, stopping early at its end.
     * @param buffer target buffer
     * @param offset start position in the buffer
     * @param length number of bytes wanted
     * @return number of bytes actually read
     * @throws IOException if the underlying stream fails
     */
    private int readBytes (byte[] buffer, int offset, int length) throws IOException
    {
        int total = 0;
        int bytesRead;
        while ( total < length )
        {
            bytesRead = mStream.read(buffer, offset + total, length - total);
            if ( bytesRead <= 0 )
            {
                break;
            }
            total += bytesRead;
        }
        return total;
    }

    /**
     * returns number of bytes available in the decompressed buffer..
     * basically the returns remaining portion of the decompressed sequence
     */
    @Override
    public int available () throws IOException
    {
        // Refill only when the current block is used up. At end of data readBlock installs an
        // empty block, so this returns 0.
        if ( mCurrentBlock == null || mCurrentOffset == mCurrentBlock.length )
        {
            readBlock();
        }
        if ( mCurrentBlock == null )
        {
            return 0;
        }
        return mCurrentBlock.length - mCurrentOffset;
    }

    @Override
    public void close () throws IOException
    {
        if ( mStream != null )
        {
            mStream.close();
            mStream = null;
        }
        mFileBuffer = null;
        mCurrentBlock = null;

    }

    public static void main (String[] args)
    {

    }

    public static BufferedInputStream toBufferedStream (InputStream stream)
    {
        if ( stream instanceof BufferedInputStream )
        {
            // Returned as is, so an already-buffered stream is not buffered twice.
            return (BufferedInputStream) stream;
        }
        return new BufferedInputStream(stream, STANDARD_BUFFER_SIZE);
    }

    /**
     * Returns the inflated block, or an empty array once no header bytes remain.
     */
    public byte [] readBlock() throws IOException
    {
        int bytesRead;
        if ( mFileBuffer == null )
        {
            // 64 KB buffer for one compressed block
            mFileBuffer = new byte[65536];
        }
        // The BGZF header is 18 bytes, with BSIZE at offset 16.
        bytesRead = readBytes ( mFileBuffer, 0, 18 ); // block header
        if ( bytesRead == 0 )
        {
            // no more blocks: leave an empty current block
            mCurrentOffset = 0;
            mBlockAddress += mLastBlockLength;
            mCurrentBlock = new byte[0];
            return mCurrentBlock;
        }
        if ( bytesRead != 18 )
        {
            throw new IOException("Premature end of file");
        }

        // Block size is BSIZE plus one, at most 65536, which always fits mFileBuffer.
        int blockLength = unpackInt16(mFileBuffer, 16) + 1;
        if ( blockLength < 18 || blockLength > mFileBuffer.length )
        {
            throw new IOException("Unexpected compressed block length: "
                                  + blockLength);
        }
        blockLength -= 18; // Already parsed the header
        bytesRead = readBytes ( mFileBuffer, 18, blockLength );
        if ( bytesRead != blockLength )
        {
            throw new IOException("Premature end of file");
        }
        inflateBlock (mFileBuffer, blockLength + 18 );
        mCurrentOffset = 0;
        // Adding the previous block's length makes mBlockAddress the file offset of the block just
        // read.
        mBlockAddress += mLastBlockLength;

        mLastBlockLength = blockLength + 18;

        return mCurrentBlock;
    }

    /**
     * Reads the next byte from the decompressed BGZF blocks; returns -1 at EOF.
     */
    public int readBlockBytes() throws IOException
    {
        // The mask keeps bytes in 0..255 so -1 is reserved for end of data.
        return available() > 0 ? mCurrentBlock[mCurrentOffset++] & 0xFF : -1;
    }


    /**
     * Decompresses the buffer into the current block.
     * @param buffer  compressed block, header included
     * @param compressedLength  length of the compressed block
     */
    private void inflateBlock (byte[] buffer, int compressedLength) throws IOException
    {
        // ISIZE is the last 4 bytes of the block. A negative value is rejected through
        // NegativeArraySizeException.
        int uncompressedLength = unpackInt32(buffer, compressedLength - 4);
        if ( uncompressedLength > buffer.length )
        {
            throw new RuntimeException ("BGZF file has invalid " +
                    "uncompressedLength: " + uncompressedLength);
        }
        byte[] oldBlock = mCurrentBlock;

        // Cleared during inflation so a failure never leaves the previous block readable.
        mCurrentBlock = null;

        // Garbage collector will reap oldBlock
        if ( oldBlock == null || oldBlock.length != uncompressedLength )
        {
            try
            {
                oldBlock = new byte[uncompressedLength];
            }
            catch (NegativeArraySizeException ex)
            {
                throw new RuntimeException ("BGZF file has invalid " +
                        "uncompressedLength: " + uncompressedLength, ex);
            }
        }

        unzipBlock (oldBlock, buffer, compressedLength);
        mCurrentBlock = oldBlock;
    }

    //Decompress a compressed block
    void unzipBlock(byte[] uncompressedBuf, byte[] compressedBuf, int compressedLength)
    {
        try
        {
            ByteBuffer byteBuffer = ByteBuffer.wrap(compressedBuf, 0, compressedLength);
            byteBuffer.order (ByteOrder.LITTLE_ENDIAN);
            // Validate GZIP header
            if ((byteBuffer.get() != 31) ||
                    (byteBuffer.get() != -117) ||
                    (byteBuffer.get() != 8) ||
                    (byteBuffer.get() != 4))
            {
                throw new Exception ("Invalid GZIP header");
            }

            // Skip MTIME, XFL, and OS fields
            byteBuffer.position (byteBuffer.position() + 6);
            // XLEN must be 6, meaning exactly one extra subfield.
            if (byteBuffer.getShort() != 6)
            {
                throw new Exception ("Invalid GZIP header");
            }

            // Skip subfield identifiers and subfield length
            byteBuffer.position (byteBuffer.position() + 4);
            int totalBlockSizeMinusOne = byteBuffer.getShort() & 0xffff;
            if (totalBlockSizeMinusOne + 1 != compressedLength)
            {
                throw new Exception ("GZIP blocksize disagreement");
            }

            // Subtracts the 18 header bytes and the 8-byte CRC/ISIZE trailer.
            int deflatedBlockSize = compressedLength - 18 - 8;
            byteBuffer.position (byteBuffer.position() + deflatedBlockSize);
            int crcFromBlock = byteBuffer.getInt();
            int uncompressedSize = byteBuffer.getInt();

            inflater.reset();
            inflater.setInput(compressedBuf, 18, deflatedBlockSize);
            int bytesInflated = inflater.inflate (uncompressedBuf, 0, uncompressedSize);

            if (bytesInflated != uncompressedSize)
            {
                throw new Exception ("Did not inflate expected amount");
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException ( ex );
        }
    }

    public int unpackInt16(final byte[] buffer, final int offset) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234.
        return ((buffer[offset] & 0xFF) | ((buffer[offset+1] & 0xFF) << 8));
    }

    public int unpackInt32(final byte[] buffer, final int offset) {
        // The top byte shifted by 24 can set the sign bit, so values of 2^31 and above come back
        // negative.
        return ((buffer[offset] & 0xFF) |
                ((buffer[offset+1] & 0xFF) << 8) |
                ((buffer[offset+2] & 0xFF) << 16) |
                ((buffer[offset+3] & 0xFF) << 24));
    }

    /**
     * Retrieve the block address of the BGZipped block from the virtual address in the BAM format.
     * @param virtualAddress BAM virtual address.
     * @return Block address within the BAM file.
     */
    public static long getBlockAddress(final long virtualAddress) {
        // The mask drops any sign bits the arithmetic shift copies in. Virtual offset (1<<16)|42 =
        // 65578 gives address 1 and offset 42.
        return (virtualAddress >> SHIFT_AMOUNT) & ADDRESS_MASK;
    }

    /**
     * Retrieve the block offset of the BGZipped block from the virtual address in the BAM format.
     * @param virtualAddress BAM virtual address.
     * @return Block offset within the BAM file.
     */
    public static int getBlockOffset(final long virtualAddress) {
        // For 65578 this gives 42.
        return (int)(virtualAddress & OFFSET_MASK);
    }


}
