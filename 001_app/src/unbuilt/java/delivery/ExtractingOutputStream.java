/*
 * Splits archive entries out of a byte stream as it is written. ChunkBuffer gathers bytes until it
 * can hand out a parsed entry, and that entry's data follows in the stream. Non-directory entries
 * with compression method 0 are written as files under outputDir. Pass-through entries and other
 * entries are forwarded to the ExtractionListener together with their offset within the entry. The
 * remaining and position fields carry state between write calls, so one entry may span many calls
 * and one call may cover several entries.
 */
package delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ExtractingOutputStream extends OutputStream {

    /**
     * Keeps header bytes across write calls until nextEntry can return an entry.
     */
    public final ChunkBuffer buffer = new ChunkBuffer();
    public final File outputDir;
    public final ExtractionListener listener;
    public ArchiveEntry currentEntry;
    public FileOutputStream currentOutput;
    /**
     * remaining counts the data bytes of the current entry still to come. position is the write
     * offset of a pass-through entry. When both are zero, the next bytes are read as a new header.
     */
    public long remaining;
    public long position;

    public ExtractingOutputStream(File file, ExtractionListener extractionListener) {
        this.outputDir = file;
        this.listener = extractionListener;
    }

    private boolean isInsideOutputDir(File file) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the comparison. The
        // trailing separator stops a sibling from matching: base "/data/out" becomes "/data/out/",
        // which "/data/out2/x" does not start with.
        String base = outputDir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public final void write(int value) throws IOException {
        write(new byte[] {(byte) value}, 0, 1);
    }

    @Override
    public final void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    // Parses entry headers from the stream; stored files are written to disk, everything else goes to the listener.
    @Override
    public final void write(byte[] bytes, int offset, int length) throws IOException {
        while (length > 0) {
            int old;
            if (remaining == 0 && position == 0) {
                // A return of -1 ends the call without starting an entry.
                int read = buffer.consume(offset, bytes, length);
                if (read == -1) {
                    return;
                }
                offset += read;
                length -= read;
                currentEntry = buffer.nextEntry();
                if (currentEntry.passThrough) {
                    remaining = 0L;
                    listener.writeHeader(currentEntry.header.length, currentEntry.header);
                    // Pass-through entries have no end here: remaining stays 0 and position starts
                    // after the header. Since position is then nonzero, no header is parsed again
                    // and every later byte goes to this entry.
                    position = currentEntry.header.length;
                } else {
                    if (currentEntry.compressionMethod == 0 && (currentEntry.name == null || !currentEntry.name.endsWith("/"))) {
                        listener.writeFileHeader(currentEntry.header);
                        File created = new File(outputDir, currentEntry.name);
                        // An entry name that resolves outside outputDir is refused before any
                        // directory or file is created.
                        if (!isInsideOutputDir(created)) {
                            throw new IOException("Entry is outside the target directory: " + currentEntry.name);
                        }
                        created.getParentFile().mkdirs();
                        remaining = currentEntry.size;
                        currentOutput = new FileOutputStream(created);
                    } else {
                        listener.writeHeader(currentEntry.header.length, currentEntry.header);
                        remaining = currentEntry.size;
                    }
                }
            }
            // For names ending in "/", no data is routed in this pass.
            if (currentEntry.name == null || !currentEntry.name.endsWith("/")) {
                if (currentEntry.passThrough) {
                    listener.writeData(offset, length, position, bytes);
                    position += length;
                    old = length;
                } else {
                    // Never writes past the entry. With 10 bytes left and 25 given, 10 are written
                    // here and the other 15 go back through the loop to the next header.
                    old = (int) Math.min(length, remaining);
                    if (currentEntry.compressionMethod == 0) {
                        currentOutput.write(bytes, offset, old);
                        remaining -= old;
                        // At zero the file is closed, and the next pass reads a new header.
                        if (remaining == 0L) {
                            currentOutput.close();
                        }
                    } else {
                        // Gives the offset of this data within the entry, header included. With a
                        // header of 30, a size of 100 and 60 bytes remaining, the write starts at
                        // 30 + 100 - 60 = 70.
                        long preamble = currentEntry.header.length + currentEntry.size - remaining;
                        listener.writeData(offset, old, preamble, bytes);
                        remaining -= old;
                    }
                }
                offset += old;
                length -= old;
            }
        }
    }

    // Releases the file of a stored entry left incomplete, as when a write failed.
    @Override
    public final void close() throws IOException {
        if (currentOutput != null) {
            currentOutput.close();
        }
    }
}
