/*
 * Collects output in a fixed byte array with write and read positions, plus a bit accumulator that
 * packs values low bit first and spills to the array 16 bits at a time. Byte writes go straight
 * into the array, ahead of any bits still held, so flushBits is needed first when bits are
 * pending. readBytes hands bytes out and rewinds both positions once drained.
 */
package unnamed;

class PendingBuffer {
    private byte[] buffer;
    int writePos;
    int readPos;
    private int bitBuf;
    int bitCount;

    public PendingBuffer() {
        this(4096);
    }

    public PendingBuffer(final int bufferSize) {
        this.buffer = new byte[bufferSize];
    }

    public final void writeShort(final int s) {
        this.buffer[this.writePos++] = (byte) s;
        this.buffer[this.writePos++] = (byte) (s >> 8);
    }

    public final void writeBytes(final byte[] b, final int off, final int len) {
        System.arraycopy(b, off, this.buffer, this.writePos, len);
        this.writePos += len;
    }

    /**
     * Pads to a byte boundary: 1 to 8 pending bits become one byte, 9 to 15 become two.
     */
    public final void flushBits() {
        if (this.bitCount > 0) {
            this.buffer[this.writePos++] = (byte) this.bitBuf;
            if (this.bitCount > 8) {
                this.buffer[this.writePos++] = (byte) (this.bitBuf >>> 8);
            }
        }
        this.bitBuf = 0;
        this.bitCount = 0;
    }

    /**
     * b must fit in count bits. With 14 bits held, writing 5 more gives 19, so 16 are stored as
     * two bytes, low first, and 3 stay.
     */
    public final void writeBits(final int b, final int count) {
        this.bitBuf |= b << this.bitCount;
        this.bitCount += count;
        if (this.bitCount >= 16) {
            this.buffer[this.writePos++] = (byte) this.bitBuf;
            this.buffer[this.writePos++] = (byte) (this.bitBuf >>> 8);
            this.bitBuf >>>= 16;
            this.bitCount -= 16;
        }
    }

    public final void writeShortBigEndian(final int s) {
        this.buffer[this.writePos++] = (byte) (s >> 8);
        this.buffer[this.writePos++] = (byte) s;
    }

    /**
     * Bits still in the accumulator are not counted.
     */
    public final boolean isEmpty() {
        return this.writePos == 0;
    }

    /**
     * Only a full byte of pending bits is moved out first. Asking for more than is available
     * copies all of it and resets both positions to 0. With readPos 4 and writePos 10, len 8
     * returns 6 and rewinds, while len 6 returns 6 and leaves readPos at 10.
     */
    public final int readBytes(final byte[] b, final int off, final int len) {
        if (this.bitCount >= 8) {
            this.buffer[this.writePos++] = (byte) this.bitBuf;
            this.bitBuf >>>= 8;
            this.bitCount -= 8;
        }
        int len2 = len;
        if (len > this.writePos - this.readPos) {
            len2 = this.writePos - this.readPos;
            System.arraycopy(this.buffer, this.readPos, b, off, len2);
            this.readPos = 0;
            this.writePos = 0;
        } else {
            System.arraycopy(this.buffer, this.readPos, b, off, len);
            this.readPos += len;
        }
        return len2;
    }
}
