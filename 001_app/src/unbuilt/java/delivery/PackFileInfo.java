/*
 * Adds flags, a version and a timestamp to the id and content type that the j_2 base keeps; all
 * three are final and set once in the constructor.
 */
package delivery;

import androidx.datastore.preferences.protobuf.j_2;

public final class PackFileInfo extends j_2 {

    public final int flags;
    public final int version;
    public final long timestamp;

    public PackFileInfo(int id, String contentType, int flags, int version, long timestamp) {
        super(id, contentType);
        this.flags = flags;
        this.version = version;
        this.timestamp = timestamp;
    }
}
