package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

/**
 * The store of recorded locations.
 */
public interface LocationDAO {
    /**
     * Implemented by SQLiteLocationDAO, whose single shared instance
     * BackgroundGeolocation.getLocationDAO hands out.
     */
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    boolean unlock(LocationModel location);
    boolean unlock(List<LocationModel> locations);
    boolean unlock();
    boolean persist(TSLocation location);
    boolean persist(JSONObject json);
    void prune(int hours);
    boolean destroy(LocationModel location);
    void destroyAll(List<LocationModel> locations);
    boolean clear();
    int count();
    void close();
}
