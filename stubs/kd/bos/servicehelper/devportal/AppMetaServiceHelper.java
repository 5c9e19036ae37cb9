package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform: the metadata of a bos_devportal_bizapp row, or null when none.
 */
public class AppMetaServiceHelper {

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean fromCache) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name", new QFilter[]{new QFilter("id", "=", appId)});
        return app == null ? null : new AppMetadata(app.getString("name"));
    }
}
