/*
 * Holds the entity name HostExample saves and reloads tax main records under.
 */
package kd.taxc.bdtaxr.common.constant.tctb;

/**
 * 纳税主体
 */
public class TaxcMainConstant {
    public static final String ENTITYNAME = "tctb_tax_main";
}
