/*
 * Interface handed to hostService or hostDeclaredService, told when its service starts and stops.
 */
package com.amazon.whisperplay.hosting;

public interface ServiceListener {

    void serviceStarted();

    void serviceStopped();
}
