/*
 * Persists server-to-device ids: read them all, add one, delete some, or clear all.
 */
package com.google.android.gtalkservice.rmq;

import java.util.List;

public interface Rmq2Server2DeviceIdStore {
    List<String> getS2dIds();

    void addS2dId(String id);

    void deleteS2dIds(List<String> deletedS2dIds);

    void clearAll();
}
