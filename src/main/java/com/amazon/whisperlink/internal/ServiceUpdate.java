package com.amazon.whisperlink.internal;

/**
 * A change of the local services that explorers announce; no explorer reads one yet.
 */
public class ServiceUpdate {
}
