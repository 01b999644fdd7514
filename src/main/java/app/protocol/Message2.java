package app.protocol;

import java.util.ArrayList;
import java.util.List;

public class Message2 {
    public int length;
    public int id;
    public int type;
    public List<Packet> packets;

    public Message2() {
        // A new instance starts with an empty list, not null.
        packets = new ArrayList<>();
    }
}
