/*
 * Plain holder for a track's length, id and type and its list of Packet entries.
 */
package app.protocol;

import java.util.ArrayList;
import java.util.List;

public class TrackHeader {
    public int length;
    public int id;
    public int type;
    public List<Packet> packets;

    public TrackHeader() {
        // A new instance starts with an empty list, not null.
        packets = new ArrayList<>();
    }
}
