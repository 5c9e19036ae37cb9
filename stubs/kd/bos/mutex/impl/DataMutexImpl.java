package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform: data locks are the rows of the store entity bos_datamutex
 * (dataobjid, groupid, entitykey, userid).
 */
public class DataMutexImpl {

    /** The lock's "userid", or null when the object is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        DynamicObject lock = QueryServiceHelper.queryOne("bos_datamutex", "userid", new QFilter[]{
                new QFilter("dataobjid", "=", dataObjId), new QFilter("groupid", "=", groupId),
                new QFilter("entitykey", "=", entityKey)});
        if (lock == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", lock.getString("userid"));
        return info;
    }
}
