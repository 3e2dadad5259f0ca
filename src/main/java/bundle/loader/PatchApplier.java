/*
 * Rebuilds a new file from an old file and a bsdiff-style patch, streaming the result into the
 * given output. The patch is opened three times through the StreamSource: one stream reads the
 * header and then the control block, the other two skip ahead to the diff and extra blocks, and
 * each is decoded by the PatchFormat's wrap. Every control triple adds diff bytes onto old bytes,
 * copies extra bytes, then moves the old position; apply closes each patch stream it opened
 * whether or not patching fails.
 */
package bundle.loader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

class PatchApplier {
    private final InputStream input;
    private final OutputStream output;
    private final StreamSource source;
    private final PatchFormat format;
    private final ErrorReporter errorReporter;

    /**
     * Patch streams are buffered; oldInput and outputStream stay owned by the caller, being read
     * and flushed here but never closed.
     */
    PatchApplier(InputStream oldInput, OutputStream outputStream, StreamSource patchSource, PatchFormat format, ErrorReporter errorReporter) {
        this.input = new BufferedInputStream(oldInput);
        this.output = new BufferedOutputStream(outputStream);
        this.source = new BufferedStreamSource(patchSource);
        this.format = format;
        this.errorReporter = errorReporter;
    }

    /**
     * Widens a byte to 0..255, e.g. (byte) -16 becomes 240.
     */
    private static long readUnsignedByte(byte value) {
        return value & 255;
    }

    /**
     * Decodes a sign-magnitude little-endian 64-bit value: bytes pos..pos+6 plus the low 7 bits of
     * pos+7 give the magnitude, the top bit of pos+7 the sign, so 05 00 00 00 00 00 00 80 gives
     * -5.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private static long readInt64LE(byte[] data, int pos) {
        int uiPos = pos + 7;
        long result = data[uiPos] & 0x7f;
        result = (result << 8) | readUnsignedByte(data[pos + 6]);
        result = (result << 8) | readUnsignedByte(data[pos + 5]);
        result = (result << 8) | readUnsignedByte(data[pos + 4]);
        result = (result << 8) | readUnsignedByte(data[pos + 3]);
        result = (result << 8) | readUnsignedByte(data[pos + 2]);
        result = (result << 8) | readUnsignedByte(data[pos + 1]);
        result = (result << 8) | readUnsignedByte(data[pos]);
        return (data[uiPos] & 0x80) != 0x80 ? result : -result;
    }

    /**
     * skip may stop short, so it loops; a result of 0 or less is treated as end of stream and
     * throws rather than spinning.
     */
    private void skipFully(long n, InputStream s) throws IOException {
        long remaining = n;
        while (remaining > 0) {
            long maybe = s.skip(remaining);
            if (maybe <= 0) {
                throw new IOException("Failed to seek " + remaining + " bytes");
            }
            remaining -= maybe;
        }
    }

    /**
     * Loops over partial reads until exactly count bytes fill output from index 0; end of stream
     * or a 0 read first throws IOException.
     */
    private void readFully(InputStream in, byte[] output, int count) throws IOException {
        int remaining = count;
        while (remaining > 0) {
            int read = in.read(output, count - remaining, remaining);
            if (read <= 0) {
                throw new IOException("Failed to read " + remaining + " bytes");
            }
            remaining -= read;
        }
    }

    private void applyPatch(List<Closeable> resourcesToClose) throws IOException {
        // read magic header
        InputStream base = source.get();
        // Each raw stream is listed as soon as it opens and later replaced by its wrapper in the
        // same slot, so a failing wrap or skip still leaves it for apply to close.
        resourcesToClose.add(base);
        byte[] buf = new byte[8]; // 64-bit
        readFully(base, buf, buf.length);

        if (!Arrays.equals(buf, format.getMagic().getBytes())) {
            throw new IOException("Invalid header - bad magic");
        }

        // read control block size, diff block size and new file size
        buf = new byte[8 + 8 + 8]; // 64-bit
        readFully(base, buf, buf.length);
        long ctrlBlockSize = readInt64LE(buf, 0);
        long diffBlockSize = readInt64LE(buf, 8);
        long newSize = readInt64LE(buf, 16);
        if (ctrlBlockSize < 0 || diffBlockSize < 0 || newSize < 0) {
            throw new IOException("Corrupt patch - negative file size");
        }

        // open base control stream from the beginning of the patch
        InputStream control = format.wrap(base);
        resourcesToClose.set(resourcesToClose.size() - 1, control);

        // open base diff stream offset by size of control block and header
        InputStream diff = source.get();
        resourcesToClose.add(diff);
        // The header is 32 bytes (8 magic plus three 8-byte sizes) and the control block follows
        // it, so with ctrlBlockSize 100 the diff stream skips 132 bytes; sizes are as stored in
        // the patch, before decoding.
        skipFully(ctrlBlockSize + (8 + 8 + 8 + 8), diff);
        diff = format.wrap(diff);
        resourcesToClose.set(resourcesToClose.size() - 1, diff);

        // open base extra stream offset by size of control, diff block
        InputStream extraStream = source.get();
        resourcesToClose.add(extraStream);
        // The extra block follows the diff block: ctrlBlockSize 100 and diffBlockSize 50 skip 182
        // bytes.
        skipFully(ctrlBlockSize + (8 + 8 + 8 + 8) + diffBlockSize, extraStream);
        extraStream = format.wrap(extraStream);
        resourcesToClose.set(resourcesToClose.size() - 1, extraStream);

        byte[] diffBuffer = new byte[8192];
        byte[] oldData = IOUtils.toByteArray(input);

        int oldPos = 0;
        long newPos = 0;
        while (newPos < newSize) {
            // Each pass reads one 24-byte triple into buf, reused from the header: diff length,
            // extra length, old seek.
            readFully(control, buf, buf.length);
            long ctrlDiffSize = readInt64LE(buf, 0);
            long ctrlExtraSize = readInt64LE(buf, 8);
            long ctrlOldSeek = readInt64LE(buf, 16);

            // E.g. newPos 90 with ctrlDiffSize 20 against newSize 100 is rejected; the extra run
            // is checked the same way below.
            if (newPos + ctrlDiffSize > newSize) {
                throw new IOException("Corrupt patch - would go over size of patch");
            }

            // add old data to ctrlDiffSize bytes from the diff stream
            long diffRemaining = ctrlDiffSize;
            while (diffRemaining > 0) {
                int read = (int) Math.min(diffBuffer.length, diffRemaining);
                readFully(diff, diffBuffer, read);
                // Adds old bytes into diffBuffer in place, turning the diff chunk into new-file
                // bytes before it is written; old and new positions advance together.
                addBytes(diffBuffer, oldData, oldPos, read);

                output.write(diffBuffer, 0, read);
                newPos += read;
                oldPos += read;
                diffRemaining -= read;
            }

            // copy ctrlExtraSize bytes from extra stream
            if (newPos + ctrlExtraSize > newSize) {
                throw new IOException("Corrupt patch - would go over size of patch");
            }
            long extraRemaining = ctrlExtraSize;
            while (extraRemaining > 0) {
                int read = (int) Math.min(diffBuffer.length, extraRemaining);
                readFully(extraStream, diffBuffer, read);

                output.write(diffBuffer, 0, read);
                newPos += read;
                extraRemaining -= read;
            }

            // The signed seek applies after both runs, so it is relative to the end of the diff
            // run and can move backward.
            oldPos += ctrlOldSeek;
        }

        output.flush();
    }

    /**
     * Closes every listed stream even after one fails. The patch error, if any, wins; otherwise
     * the first close failure is thrown and later ones only reach errorReporter. Checked non-IO
     * exceptions are wrapped in RuntimeException.
     */
    private void closeAll(List<Closeable> toClose, Exception pending) throws IOException {
        Exception error = pending;
        for (Closeable closeable : toClose) {
            try {
                closeable.close();
            } catch (Exception e) {
                if (error == null) {
                    error = e;
                } else {
                    errorReporter.report("Failed to close stream", e);
                }
            }
        }

        if (error != null) {
            if (error instanceof IOException) {
                throw (IOException) error;
            } else if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            } else {
                throw new RuntimeException(error);
            }
        }
    }

    /**
     * Eight bytes per pass, then the remaining 0..7 one at a time; byte sums wrap, e.g. diff 100
     * plus old 200 stores 44 (300 mod 256).
     */
    static void addBytes(byte[] aCtrlDiff, byte[] aOldData, int aOldPos, int aCount) {
        int n = aCount;
        int diffPos = 0;
        while (n >= 8) {
            aCtrlDiff[diffPos + 0] += aOldData[aOldPos + 0];
            aCtrlDiff[diffPos + 1] += aOldData[aOldPos + 1];
            aCtrlDiff[diffPos + 2] += aOldData[aOldPos + 2];
            aCtrlDiff[diffPos + 3] += aOldData[aOldPos + 3];
            aCtrlDiff[diffPos + 4] += aOldData[aOldPos + 4];
            aCtrlDiff[diffPos + 5] += aOldData[aOldPos + 5];
            aCtrlDiff[diffPos + 6] += aOldData[aOldPos + 6];
            aCtrlDiff[diffPos + 7] += aOldData[aOldPos + 7];

            aOldPos += 8;
            diffPos += 8;
            n -= 8;
        }

        while (n > 0) {
            aCtrlDiff[diffPos] += aOldData[aOldPos];
            aOldPos++;
            diffPos++;
            n--;
        }
    }

    void apply() throws IOException {
        List<Closeable> resourcesToClose = new ArrayList<>();

        try {
            applyPatch(resourcesToClose);
        } catch (Exception e) {
            closeAll(resourcesToClose, e);
            return;
        }

        closeAll(resourcesToClose, null);
    }

    interface ErrorReporter {
        void report(String message, Throwable error);
    }

    /**
     * Each get must return a new stream at the start of the patch, since applyPatch opens three
     * and skips each to a different block.
     */
    interface StreamSource {
        InputStream get() throws FileNotFoundException;
    }

    /**
     * getMagic must be exactly 8 bytes to match the header check; wrap decodes one block.
     */
    interface PatchFormat {
        InputStream wrap(InputStream s) throws IOException;

        String getMagic();
    }

    static class FileStreamSource implements StreamSource {
        private final File file;

        FileStreamSource(File aFile) {
            file = aFile;
        }

        @Override
        public InputStream get() throws FileNotFoundException {
            return new FileInputStream(file);
        }
    }

    static class IdentityFormat implements PatchFormat {
        @Override
        public InputStream wrap(InputStream s) {
            return s;
        }

        @Override
        public String getMagic() {
            return "IDDIFF01";
        }
    }

    /**
     * Each block is bzip2 data decoded through ZeroLengthSafeStream.
     */
    static class BsDiffFormat implements PatchFormat {
        @Override
        public InputStream wrap(InputStream s) throws IOException {
            return new ZeroLengthSafeStream(s);
        }

        @Override
        public String getMagic() {
            return "BSDIFF40";
        }
    }

    private static class BufferedStreamSource implements StreamSource {
        private final StreamSource delegate;

        BufferedStreamSource(StreamSource aDelegate) {
            delegate = aDelegate;
        }

        @Override
        public InputStream get() throws FileNotFoundException {
            return new BufferedInputStream(delegate.get());
        }
    }
}
