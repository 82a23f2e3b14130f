package com.amazon.whisperlink.core.android.explorers;

/**
 * What the instance name of a discovery record tells: the service id and, for an mDNS record, the
 * device uuid, the snapshot hash of its services and its sequence number.
 */
public class AndroidMdnsRecord {
    private final String sid;
    private final String uuid;
    private final String snapshotHash;
    private final int sequence;

    public AndroidMdnsRecord(String sid) {
        this(sid, null, null, -1);
    }

    public AndroidMdnsRecord(String sid, String uuid, String snapshotHash, int sequence) {
        this.sid = sid;
        this.uuid = uuid;
        this.snapshotHash = snapshotHash;
        this.sequence = sequence;
    }

    public String getSid() {
        return sid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSnapshotHash() {
        return snapshotHash;
    }

    public int getSequence() {
        return sequence;
    }
}
