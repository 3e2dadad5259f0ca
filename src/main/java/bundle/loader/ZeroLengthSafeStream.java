/*
 * A bzip2 decoding stream that answers a zero-length read with 0 at once, never passing the
 * request to the decompressor.
 */
package bundle.loader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

class ZeroLengthSafeStream extends BZip2CompressorInputStream {
    ZeroLengthSafeStream(InputStream s) throws IOException {
        super(s);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        if (count == 0) {
            return 0;
        }
        return super.read(buffer, offset, count);
    }
}
