/*
 * Adds to torrent listener callbacks a notice carrying the server URL once it is ready.
 */
package com.github.zallenix.torrentstreamserver;

import com.github.zallenix.torrentstream.listeners.TorrentListener;

public interface TorrentServerListener extends TorrentListener {

    void onServerReady(String url);
}
