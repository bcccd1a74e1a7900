/*
 * Reads BGZF-compressed data forward only, decompressing one block at a time and serving the
 * inflated bytes through read and available. available is the refill point: when the current block
 * is missing or used up, it calls readBlock. readBlock reads the 18-byte header and the rest of
 * the block, then inflateBlock and unzipBlock check the gzip framing and inflate with the shared
 * Inflater. mCurrentBlock and mCurrentOffset hold the read position, while mBlockAddress and
 * mLastBlockLength track the compressed offset of the current block. Seeking and position queries
 * throw, and close releases the stream, the buffers and the Inflater.
 */
package com.telvizo.copynumber.entities.entityhandlers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;

public class BAMPileupStream extends SeekStream
{
    private InputStream mStream;
    /**
     * Inflated bytes of the current block: an empty array after the last block, and null before
     * the first read or while a block is being inflated.
     */
    private byte[] mCurrentBlock = null;
    /**
     * Index of the next byte to hand out from mCurrentBlock.
     */
    private int mCurrentOffset = 0;
    /**
     * Compressed file offset of the current block, advanced by the previous block's length each
     * time a block is loaded.
     */
    private long mBlockAddress = 0;
    private int mLastBlockLength = 0;
    /**
     * Compressed block bytes, allocated lazily at 64 KB, the largest block readBlock accepts, and
     * reused for every block.
     */
    private byte [] mFileBuffer;
    /**
     * Raw-deflate mode, because unzipBlock checks the gzip header and trailer itself and passes
     * only the deflate data; it is reset before each block.
     */
    private final Inflater inflater = new Inflater(true);


    public BAMPileupStream (SeekStream stream, boolean buffered)
    {
        // When buffered, the source is wrapped by toBufferedStream; otherwise each header and body
        // read goes straight to the SeekStream.
        if ( buffered )
        {
            mStream = toBufferedStream(stream);
        }
        else
        {
            mStream = stream;
        }
    }

    @Override
    public int read (byte[] buffer, int offset, int length) throws IOException
    {
        if ( mStream != null )
        {
            // Copies the inflated block contents, as read() does, block after block; -1 at the end.
            int total = 0;
            while ( total < length && available() > 0 )
            {
                // Copies at most what remains in the current block; available() on the next pass
                // loads another, so a 100-byte request with 30 bytes left copies 30, then
                // continues from the next block.
                int count = Math.min ( length - total, mCurrentBlock.length - mCurrentOffset );
                System.arraycopy ( mCurrentBlock, mCurrentOffset, buffer, offset + total, count );
                mCurrentOffset += count;
                total += count;
            }
            // Returns -1 only when nothing could be copied for a non-empty request; a zero length
            // returns 0.
            return ( total == 0 && length > 0 ) ? -1 : total;
        }
        else
        {
            // After close there is no stream, and 0 is returned rather than -1.
            return 0;
        }
    }

    @Override
    public int read () throws IOException
    {
        // Masks to 0..255 so a data byte 0xFF is not confused with the -1 end marker.
        return available() > 0 ? mCurrentBlock[mCurrentOffset++] & 0xFF : -1;
    }

    @Override
    public int available() throws IOException
    {
        // Counts only the bytes left in the current block, not the rest of the file. At the end,
        // the empty block makes this return 0, and every later call runs readBlock again, which
        // reads nothing.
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
    public long length ()
    {
        return  0;
    }

    @Override
    public long position () throws IOException
    {
        throw new IOException ( "Cannot seek on stream based file" );
    }

    @Override
    public void seek (long position) throws IOException
    {
        throw new IOException ( "Cannot seek on stream based file" );
    }

    @Override
    public void close() throws IOException
    {
        if ( mStream != null )
        {
            mStream.close();
            mStream = null;
        }
        mFileBuffer = null;
        mCurrentBlock = null;
        // Ending the Inflater frees its native resources; it cannot inflate again afterwards.
        inflater.end();
    }

    @Override
    public boolean eof () throws IOException
    {
        return false ;
    }

    @Override
    public String getSource ( )
    {
        return null ;
    }

    /**
     * Reads the next block in the BGZF file.
     */
    private void readBlock() throws IOException
    {
        int bytesRead;
        if ( mFileBuffer == null )
        {
            // 64 KB buffer for one compressed block
            mFileBuffer = new byte[65536];
        }
        // A clean end is exactly zero header bytes; a partial header throws below.
        bytesRead = readBytes ( mFileBuffer, 0, 18 ); // block header
        if ( bytesRead == 0 )
        {
            // no more blocks: leave an empty current block
            mCurrentOffset = 0;
            mBlockAddress += mLastBlockLength;
            mCurrentBlock = new byte[0];
            return;
        }
        if ( bytesRead != 18 )
        {
            throw new IOException("Premature end of file");
        }

        // Bytes 16-17 hold the total block size minus one; 999 gives a 1000-byte block, of which
        // 982 bytes follow the header.
        int blockLength = unpackInt16(mFileBuffer, 16) + 1;
        // Rejects blocks shorter than the header or larger than mFileBuffer.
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
        // Adds the previous block's length before recording this one, so for a 1000-byte first
        // block mBlockAddress is 0 while it is current, then 1000 for the second.
        mBlockAddress += mLastBlockLength;

        mLastBlockLength = blockLength + 18;
    }

    public  byte [] readBlockStream() throws IOException
    {
        // Same steps as readBlock, but returns mFileBuffer, the compressed bytes just read; only
        // its first mLastBlockLength bytes are valid, and the next block overwrites them. The
        // inflated bytes go to mCurrentBlock. At the end it returns the empty current block
        // instead.
        int bytesRead;
        if ( mFileBuffer == null )
        {
            // 64 KB buffer for one compressed block
            mFileBuffer = new byte[65536];
        }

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
        mBlockAddress += mLastBlockLength;

        mLastBlockLength = blockLength + 18;

        return mFileBuffer ;
    }
    private int readBytes (byte[] buffer, int offset, int length) throws IOException
    {
        // Keeps reading until length bytes arrive or the stream returns 0 or -1, so a short count
        // tells readBlock the data ran out; zero means a clean end, anything else short means
        // truncation.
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

    private void inflateBlock (byte[] buffer, int compressedLength) throws IOException
    {
        // The block's last four bytes give the inflated size, which must fit within 65536.
        int uncompressedLength = unpackInt32(buffer, compressedLength - 4);
        if ( uncompressedLength > buffer.length )
        {
            throw new RuntimeException ("BGZF file has invalid " +
                                        "uncompressedLength: " + uncompressedLength);
        }
        // The previous array is reused when the new block inflates to the same size; mCurrentBlock
        // stays null until unzipBlock succeeds, so a failed block leaves no earlier bytes
        // readable.
        byte[] oldBlock = mCurrentBlock;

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

    void unzipBlock(byte[] uncompressedBuf, byte[] compressedBuf, int compressedLength)
    {
        try
        {
            // Little-endian because gzip stores its multi-byte fields that way.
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
            if (byteBuffer.getShort() != 6)
            {
                throw new Exception ("Invalid GZIP header");
            }

            // Skip subfield identifiers and subfield length
            byteBuffer.position (byteBuffer.position() + 4);
            // Rechecks the stored size against the length readBlock used, rejecting a block that
            // disagrees before inflating.
            int totalBlockSizeMinusOne = byteBuffer.getShort() & 0xffff;
            if (totalBlockSizeMinusOne + 1 != compressedLength)
            {
                throw new Exception ("GZIP blocksize disagreement");
            }

            // Deflate data lies between the 18-byte header and the 8-byte trailer of CRC and size;
            // a 1000-byte block holds 974 deflated bytes.
            int deflatedBlockSize = compressedLength - 18 - 8;
            byteBuffer.position (byteBuffer.position() + deflatedBlockSize);
            int crcFromBlock = byteBuffer.getInt();
            int uncompressedSize = byteBuffer.getInt();

            inflater.reset();
            inflater.setInput(compressedBuf, 18, deflatedBlockSize);
            // Inflates into the array inflateBlock sized from the same trailer field, so the
            // target fits exactly.
            int bytesInflated = inflater.inflate (uncompressedBuf, 0, uncompressedSize);

            // A short inflate means corrupt or truncated deflate data.
            if (bytesInflated != uncompressedSize)
            {
                throw new Exception ("Did not inflate expected amount");
            }
        }
        catch (Exception ex)
        {
            // Every failure here, including the header checks, surfaces as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException ( ex );
        }
    }

    public static void main (String[] args)
    {


    }


}
