package com.amazon.whisperplay;

import java.util.ArrayList;
import java.util.List;

/**
 * This class identifies the difference between two given ServiceEndpoint
 * snapshots. Endpoints only in the new snapshot are added, or changed when the
 * old snapshot has an endpoint with the same uuid and service id. Endpoints
 * only in the old snapshot with no such match in the new one are removed.
 */
public class ServiceEndpointDiff {
    private List<ServiceEndpoint> addedList;
    private List<ServiceEndpoint> removedList;
    private List<ServiceEndpoint> changedList;

    /**
     * @param oldSnapshot
     *            The older snapshot.
     * @param newSnapshot
     *            The newer snapshot.
     * @exception IllegalArgumentException
     *                if oldSnapshot or newSnapshot is null
     */
    public ServiceEndpointDiff(List<ServiceEndpoint> oldSnapshot,
            List<ServiceEndpoint> newSnapshot) {
        addedList = new ArrayList<ServiceEndpoint>();
        removedList = new ArrayList<ServiceEndpoint>();
        changedList = new ArrayList<ServiceEndpoint>();

        if (oldSnapshot == null) {
            throw new IllegalArgumentException("old snapshot cannot be null");
        }

        if (newSnapshot == null) {
            throw new IllegalArgumentException("new snapshot cannot be null");
        }

        List<ServiceEndpoint> addedTmpList;
        List<ServiceEndpoint> removedTmpList;

        // remove common items
        addedTmpList = removeDuplicate(newSnapshot, oldSnapshot);
        removedTmpList = removeDuplicate(oldSnapshot, newSnapshot);

        // Items only in the new snapshot are either changed or added
        for (ServiceEndpoint endpoint : addedTmpList) {
            int index = getIndex(oldSnapshot, endpoint);
            if (index >= 0) {
                changedList.add(endpoint);
            } else {
                addedList.add(endpoint);
            }
        }

        // Items only in the old snapshot with no match in the new one are removed
        for (ServiceEndpoint endpoint : removedTmpList) {
            int index = getIndex(newSnapshot, endpoint);
            if (index < 0) {
                removedList.add(endpoint);
            }
        }
    }

    public List<ServiceEndpoint> getAdded() {
        return addedList;
    }

    public List<ServiceEndpoint> getRemoved() {
        return removedList;
    }

    public List<ServiceEndpoint> getChanged() {
        return changedList;
    }

    private List<ServiceEndpoint> removeDuplicate(List<ServiceEndpoint> list1,
            List<ServiceEndpoint> list2) {
        List<ServiceEndpoint> tmpList = new ArrayList<ServiceEndpoint>(list1);

        tmpList.removeAll(list2);
        return tmpList;
    }

    private int getIndex(List<ServiceEndpoint> list, ServiceEndpoint endpoint) {
        String endpointUuid = endpoint.getUuid();
        String endpointServiceId = endpoint.getServiceId();

        for (int i = 0, size = list.size(); i < size; i++) {
            ServiceEndpoint tmpEndpoint = list.get(i);

            if (endpointUuid.equals(tmpEndpoint.getUuid()) && endpointServiceId.equals(tmpEndpoint.getServiceId())) {
                return i;
            }
        }
        return -1;
    }
}
