/*
 * Compresses written bytes through a DeflaterCore and forwards its output to the wrapped
 * OutputStream through one 4096-byte scratch array. Each write passes the bytes to the core with
 * setInput and then drains output until the core asks for more input. flush and close first tell
 * the core to flush or finish, then drain.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class DeflaterOutputStream extends OutputStream {
    private OutputStream out;
    private byte[] buffer;
    private DeflaterCore deflater;

    /**
     * Repeatedly deflates into the scratch array and writes each chunk out. If deflate returns 0
     * while the core still does not need input, the input could not be consumed, and an Error is
     * thrown.
     */
    private void drainBuffer() throws IOException {
        int len;
        while (!this.deflater.needsInput() && (len = this.deflater.deflate(this.buffer, 0, this.buffer.length)) > 0) {
            this.out.write(this.buffer, 0, len);
        }
        if (!this.deflater.needsInput()) {
            throw new Error("Can\'t deflate all input?");
        }
    }

    public DeflaterOutputStream(final OutputStream stream, final DeflaterCore deflater) {
        this(stream, deflater, 4096);
    }

    private DeflaterOutputStream(final OutputStream stream, final DeflaterCore deflater, final int bufSize) {
        this.out = stream;
        this.buffer = new byte[4096];
        this.deflater = deflater;
    }

    public final void flush() throws IOException {
        this.deflater.flush();
        this.drainBuffer();
        this.out.flush();
    }

    public final void close() throws IOException {
        this.deflater.finish();
        int len;
        // Unlike drainBuffer, this loop runs until the core reports finished, so the output that
        // finish() produces reaches the stream before it is closed.
        while (!this.deflater.finished() && (len = this.deflater.deflate(this.buffer, 0, this.buffer.length)) > 0) {
            this.out.write(this.buffer, 0, len);
        }
        if (!this.deflater.finished()) {
            throw new Error("Can\'t deflate all input?");
        }
        this.out.flush();
        this.out.close();
    }

    public final void write(final int b) throws IOException {
        final byte[] buf;
        (buf = new byte[1])[0] = (byte) b;
        this.write(buf, 0, 1);
    }

    public final void write(final byte[] buffer) throws IOException {
        this.write(buffer, 0, buffer.length);
    }

    public final void write(final byte[] buffer, final int off, final int len) throws IOException {
        this.deflater.setInput(buffer, off, len);
        this.drainBuffer();
    }
}
