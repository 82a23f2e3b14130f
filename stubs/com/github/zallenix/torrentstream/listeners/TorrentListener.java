/*
 * Stand-in for the torrent stream library's TorrentListener, which no registry here serves.
 * Nothing calls its members, so it is empty.
 */
package com.github.zallenix.torrentstream.listeners;

public interface TorrentListener {
}
