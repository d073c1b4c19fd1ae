/*
 * Same pending buffer, with room for 65536 bytes instead of the default 4096.
 */
package unnamed;

final class LargePendingBuffer extends PendingBuffer {
    public LargePendingBuffer() {
        super(65536);
    }
}
