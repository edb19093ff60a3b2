// Stand-in for Brightcove's EventEmitter: the real one carries player and catalog events, but the
// Brightcove SDK (its servers and video playback) can't be had here. Each video view owns one and
// the catalog is given it; the app only passes it along, so it carries nothing.
package com.brightcove.player.event;

public class EventEmitter {
}
