/*
 * Holds the text and resource keys of a translatable enum description.
 */
package kd.taxc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言描述
 */
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String getDescription() {
        // The text is loaded on every call rather than stored, so each call goes through
        // ResManager with the stored description, resourceId and systemType.
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
