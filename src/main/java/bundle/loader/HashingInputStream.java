/*
 * Wraps a stream so that every byte read, skipped or drained through it feeds one SHA-256 digest,
 * whose hex form is produced once and then cached. Callers read as usual and then call getHash,
 * which can first drain the rest of the stream. close also drains, so closing early still hashes
 * all input. Mark and reset are refused, since replayed bytes would be digested twice.
 */
package bundle.loader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An input stream which calculates and stores a SHA-256 hash as the stream is consumed.
 */
class HashingInputStream extends FilterInputStream {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    private final MessageDigest digest;
    /**
     * Stays null until getHash runs and is returned unchanged after that, because digest() resets
     * the MessageDigest and a second call would hash nothing.
     */
    private String hash;

    HashingInputStream(InputStream in) {
        super(in);
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to find SHA-256 hash instance", e);
        }
        hash = null;
    }

    private void drain() throws IOException {
        final byte[] buffer = new byte[8192];
        //noinspection StatementWithEmptyBody
        while (read(buffer) != -1) {
        }
    }

    String getHash(boolean drain) throws IOException {
        if (hash != null) {
            return hash;
        }
        // With drain false, the hash covers only the bytes read so far.
        if (drain) {
            drain();
        }
        final byte[] hash = digest.digest();
        final StringBuilder builder = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking turns a signed byte into 0..255; for example byte -85 becomes 171, whose
            // high nibble 10 gives 'a' and whose low nibble 11 gives 'b'.
            final int i = b & 0xFF;
            builder.append(HEX_DIGITS[i >> 4]);
            builder.append(HEX_DIGITS[i & 0x0F]);
        }
        this.hash = builder.toString();
        return this.hash;
    }

    @Override
    public void close() throws IOException {
        // Finishing the hash before closing lets getHash be called after close and still return
        // the full-stream digest.
        if (this.hash == null) {
            getHash(true);
        }
        super.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        throw new RuntimeException("Mark unsupported");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        final int r = super.read();
        if (r != -1) {
            this.digest.update((byte) r);
        }
        return r;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routed through the three-argument read so each chunk is digested exactly once.
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        final int r = super.read(buffer, byteOffset, byteCount);
        // Only the r bytes actually read, starting at byteOffset, are digested; end of stream adds
        // nothing.
        if (r != -1) {
            this.digest.update(buffer, byteOffset, r);
        }
        return r;
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("Reset unsupported");
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // Skipped bytes are read rather than skipped in the wrapped stream so they still count
        // toward the hash; skip(10000) reads 8192 bytes and then 1808, and it returns fewer than
        // requested if the stream ends first.
        final byte[] buffer = new byte[8192];
        long remaining = byteCount;
        while (remaining > 0) {
            int read;
            if (remaining > buffer.length) {
                read = this.read(buffer);
            } else {
                read = this.read(buffer, 0, (int) remaining);
            }
            if (read == -1) {
                break;
            }
            remaining -= read;
        }
        return byteCount - remaining;
    }
}
