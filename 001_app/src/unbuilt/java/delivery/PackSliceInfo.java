/*
 * Record of one slice: the j_2 base keeps the id and content type, and the final fields hold
 * flags, size, mode, timestamp, version, path, length and an input stream.
 */
package delivery;

import android.os.ParcelFileDescriptor;

import androidx.datastore.preferences.protobuf.j_2;

public final class PackSliceInfo extends j_2 {

    public final int flags;
    public final long size;
    public final int mode;
    public final long timestamp;
    public final int version;
    public final String path;
    public final long length;
    /**
     * Closing an AutoCloseInputStream also closes its ParcelFileDescriptor, so whoever reads this
     * stream should close it when done.
     */
    public final ParcelFileDescriptor.AutoCloseInputStream stream;

    public PackSliceInfo(
            int id, String contentType, int flags, long size,
            int mode, long timestamp, int version, String path, long length,
            ParcelFileDescriptor.AutoCloseInputStream stream) {
        super(id, contentType);
        this.flags = flags;
        this.size = size;
        this.mode = mode;
        this.timestamp = timestamp;
        this.version = version;
        this.path = path;
        this.length = length;
        this.stream = stream;
    }
}
