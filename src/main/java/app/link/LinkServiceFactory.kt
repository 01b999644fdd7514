/*
 * Builds the LinkService, always a ChannelLinkService reporting to the given listener.
 */
package app.link

import app.bluetooth.protocol.Protocol

class LinkServiceFactory {
    companion object {
        fun create(listener: Protocol.Listener): LinkService = ChannelLinkService(listener)
    }
}
