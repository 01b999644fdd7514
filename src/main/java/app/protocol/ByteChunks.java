/*
 * Wraps a public list of byte arrays; the relay download appends received payloads to it.
 */
package app.protocol;

import java.util.List;

public class ByteChunks {
    public List<byte[]> chunks;
}
