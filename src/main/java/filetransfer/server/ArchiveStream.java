/*
 * Wraps zip and tar streams behind one read/write interface, so callers can stream a series of
 * named entries whichever format the peer asked for. formatFor maps a MIME type to an
 * ArchiveFormat. ArchiveInput and ArchiveOutput pick the concrete stream in their constructors
 * from that format, and each later call switches on the stored format to cast the wrapped stream
 * back. Writers call startEntry, write the entry's bytes, then closeEntry for each entry, and
 * close at the end; readers call nextEntry until it returns null, draining each entry with read.
 */
package filetransfer.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

abstract class ArchiveStream implements Closeable {
    /**
     * Computed once at class load from the kernel write-buffer limit, which NetUtils clamps to 1
     * MiB..5 MiB; chunkSize is an eighth of it, e.g. 1048576 / 8 = 131072 bytes.
     */
    public static final int bufferSize = NetUtils.getWriteBufferSize();
    public static final int chunkSize = bufferSize / 8;
    /**
     * Fixed at construction; every format-specific method switches on it and casts the wrapped
     * stream to match, so it must agree with the stream the subclass constructor built.
     */
    protected final ArchiveFormat format;

    private ArchiveStream(ArchiveFormat archiveFormat) {
        this.format = archiveFormat;
    }

    /**
     * Holds a ZipEntry or a TarArchiveEntry; the getters treat anything that is not a ZipEntry as
     * a TarArchiveEntry and cast it.
     */
    protected static class ArchiveEntry {
        private Object entry;

        public ArchiveEntry(Object entry) {
            this.entry = entry;
        }

        public String getName() {
            if (this.entry instanceof ZipEntry) {
                return ((ZipEntry) this.entry).getName();
            }
            return ((TarArchiveEntry) this.entry).getName();
        }

        /**
         * For a zip entry read from a stream the size may be unknown, in which case
         * ZipEntry.getSize returns -1.
         */
        public long getSize() {
            if (this.entry instanceof ZipEntry) {
                return ((ZipEntry) this.entry).getSize();
            }
            return ((TarArchiveEntry) this.entry).getSize();
        }
    }

    protected static class ArchiveInput extends ArchiveStream {
        private InputStream stream;

        public ArchiveInput(InputStream inputStream, ArchiveFormat format) {
            super(format);
            InputStream inputs;
            // Every format other than TAR, which here means ZIP, gets the zip reader.
            switch (format) {
                case TAR:
                    inputs = new TarArchiveInputStream(inputStream);
                    break;
                default:
                    inputs = new ZipInputStream(inputStream);
                    break;
            }
            this.stream = inputs;
        }

        /**
         * Moves to the next entry header and positions read at its data; null means the archive
         * has no more entries and is the end signal for callers.
         */
        public ArchiveEntry nextEntry() throws IOException {
            ArchiveEntry archiveEntry = null;
            switch (this.format) {
                case TAR:
                    TarArchiveEntry tarEntry = (TarArchiveEntry) ((ArchiveInputStream) this.stream).getNextEntry();
                    return tarEntry != null ? new ArchiveEntry(tarEntry) : archiveEntry;
                default:
                    ZipEntry zipEntry = ((ZipInputStream) this.stream).getNextEntry();
                    return zipEntry != null ? new ArchiveEntry(zipEntry) : archiveEntry;
            }
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        /**
         * Reads only within the current entry and returns -1 at its end, after which nextEntry
         * must be called to continue.
         */
        public int read(byte[] buffer) throws IOException {
            return this.stream.read(buffer);
        }
    }

    protected static class ArchiveOutput extends ArchiveStream {
        private OutputStream stream;

        public ArchiveOutput(OutputStream outputStream, ArchiveFormat format) {
            super(format);
            OutputStream outputs;
            switch (format) {
                case TAR:
                    TarArchiveOutputStream tarOut = new TarArchiveOutputStream(outputStream);
                    // GNU long-name mode allows entry names over 100 characters, and star
                    // big-number mode allows sizes past the 11-octal-digit header limit of about 8
                    // GiB.
                    tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
                    tarOut.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
                    outputs = tarOut;
                    break;
                default:
                    ZipOutputStream zipOut = new ZipOutputStream(outputStream);
                    // Entries are stored with deflate level 0, so bytes are framed but not
                    // compressed.
                    zipOut.setLevel(java.util.zip.Deflater.NO_COMPRESSION);
                    outputs = zipOut;
                    break;
            }
            this.stream = outputs;
        }

        /**
         * Only tar needs each entry closed explicitly; for zip the next putNextEntry or close
         * finishes the previous entry, so this does nothing.
         */
        public void closeEntry() throws IOException {
            if (this.format == ArchiveFormat.TAR) {
                ((TarArchiveOutputStream) this.stream).closeArchiveEntry();
            }
        }

        @Override
        public void close() throws IOException {
            this.stream.close();
        }

        public void startEntry(String name, long size) throws IOException {
            switch (this.format) {
                case TAR:
                    TarArchiveEntry tarArchive = new TarArchiveEntry(name);
                    // The tar header carries the size up front, so exactly this many bytes must be
                    // written before closeEntry, or commons-compress throws.
                    tarArchive.setSize(size);
                    ((TarArchiveOutputStream) this.stream).putArchiveEntry(tarArchive);
                    return;
                default:
                    ZipEntry zipEntry = new ZipEntry(name);
                    // ZipOutputStream checks this declared size against the bytes actually written
                    // when the entry is finished, and throws a ZipException on a mismatch.
                    zipEntry.setSize(size);
                    ((ZipOutputStream) this.stream).putNextEntry(zipEntry);
                    return;
            }
        }

        public void write(byte[] buffer, int offset, int size) throws IOException {
            this.stream.write(buffer, offset, size);
        }
    }

    public enum ArchiveFormat {
        ZIP("zip"),
        TAR("application/x-tar");
        String mimeType;

        ArchiveFormat(String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            return this.mimeType;
        }
    }

    /**
     * Only the exact tar MIME string selects TAR; null, "zip" or any other value gives ZIP, whose
     * toString is "zip".
     */
    public static ArchiveFormat formatFor(String mimeType) {
        if ("application/x-tar".equals(mimeType)) {
            return ArchiveFormat.TAR;
        }
        return ArchiveFormat.ZIP;
    }
}
