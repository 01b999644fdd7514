/*
 * Empty class; PacketParser adds one new instance per frame it decodes.
 */
package app.protocol;

public class Packet {
}
