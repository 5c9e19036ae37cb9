/*
 * One constant whose id, 1, HostExample writes into taxation-system fields.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 税制体系：中国大陆税制的固定id
 */
public enum TaxationsysMappingEnum {
    CHN(1L);

    private final Long id;

    TaxationsysMappingEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
