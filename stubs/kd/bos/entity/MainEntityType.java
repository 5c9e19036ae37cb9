package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform: the type of a main entity; its app id is the prefix of the entity
 * name before the first "_".
 */
public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        String name = getName();
        int index = name.indexOf('_');
        return index < 0 ? name : name.substring(0, index);
    }
}
