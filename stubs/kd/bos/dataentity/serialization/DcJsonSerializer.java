package kd.bos.dataentity.serialization;

import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.metadata.domainmodel.DomainModelBinder;

/**
 * Stand-in for the platform: serializes a bean to a map of its properties (Jackson bean mapping).
 */
public class DcJsonSerializer {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public DcJsonSerializer(DomainModelBinder binder) {
    }

    public Map<String, Object> serializeToMap(Object bean, Object base) {
        return MAPPER.convertValue(bean, new TypeReference<Map<String, Object>>() { });
    }
}
