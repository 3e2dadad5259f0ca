/*
 * Treats a downloaded stream as a ZIP archive and unpacks it into the destination directory,
 * returning the hash from a HashingInputStream placed under the zip reader. Each entry goes to
 * ZipEntryExtractor, which keeps the path inside the target, creates directories and writes the
 * file. Any failure stops extraction and propagates; files already written stay in place.
 */
package bundle.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipDownloadTask extends BundleDownloadTask {
    ZipDownloadTask(DownloadListener listener, DownloadState state, File targetDir) {
        super(listener, state, targetDir);
    }

    static String extractZip(InputStream input, DownloadListener listener, File targetDir) throws IOException {
        listener.log("AlBlDownloadTask", "Extracting zip bundle to " + targetDir.getAbsolutePath());

        HashingInputStream hashStream = new HashingInputStream(input);
        String hash;
        try {
            ZipInputStream zip = new ZipInputStream(hashStream);
            try {
                ZipEntry entry;
                // Entries share one ZipInputStream positioned at the current entry, so they are
                // extracted strictly in order.
                while((entry = zip.getNextEntry()) != null) {
                    new ZipEntryExtractor(targetDir, listener, entry, zip).run();
                }
            } finally {
                zip.close();
            }
        } catch (Throwable e) {
            hashStream.getHash(true);
            hashStream.close();
            throw e;
        }
        hash = hashStream.getHash(true);
        hashStream.close();
        listener.log("AlBlDownloadTask", "Extracted zip bundle with hash " + hash);
        return hash;
    }

    @Override
    protected String getType() {
        return "ZIP file";
    }

    @Override
    protected String processStream(InputStream input) throws IOException {
        return extractZip(input, listener, dst);
    }

    private static class ZipEntryExtractor implements Runnable {
        private final File targetDir;
        private final DownloadListener reporter;
        private final ZipEntry entry;
        private final InputStream zipStream;


        private ZipEntryExtractor(File aTargetDir, DownloadListener aReporter, ZipEntry aEntry, InputStream aZipStream) {
            targetDir = aTargetDir;
            reporter = aReporter;
            entry = aEntry;
            zipStream = aZipStream;
        }

        @Override
        public void run() {
            // Entry names come from the archive and may hold '..' or absolute parts, so the
            // resolved file is checked before anything is created.
            File file = new File(targetDir, entry.getName());
            if (!isWithin(targetDir, file)) {
                throw new RuntimeException("Zip entry is outside of the target directory: " + entry.getName());
            }
            File parent;
            if(entry.isDirectory()) {
                parent = file;
            } else {
                parent = file.getParentFile();
            }

            if (parent == null) {
                throw new RuntimeException("Failed to determine directory: " + entry.toString());
            }

            // Checking isDirectory first lets repeated or already existing directories pass, since
            // mkdirs returns false for them.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new RuntimeException("Failed to ensure directory: " + parent.getAbsolutePath());
            }

            if (entry.isDirectory()) {
                return;
            }

            reporter.log("AlBlDownloadTask", "Writing file " + entry.getName());

            try {
                FileOutputStream os = new FileOutputStream(file);
                try {
                    // zipStream is not closed here: it is the shared archive stream the caller's
                    // loop continues with.
                    copy(zipStream, os);
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                // run cannot throw checked exceptions, so IOException is wrapped; extractZip's
                // Throwable catch still rethrows it.
                throw new RuntimeException(e);
            }
        }

        /**
         * Canonical paths resolve '..' and symbolic links. The separator suffix blocks sibling
         * prefixes: with base /t/b, /t/bx/f fails while /t/b/f and /t/b itself pass.
         */
        private static boolean isWithin(File dir, File file) {
            try {
                String base = dir.getCanonicalPath();
                String path = file.getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return path.equals(base) || path.startsWith(prefix);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
