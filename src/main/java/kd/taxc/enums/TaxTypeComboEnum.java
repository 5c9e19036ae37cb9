/*
 * Describes each tax type for the version records: its code, the form its version history is
 * stored on, the fields loaded from that form, the card fields compared item by item, and the
 * display control. The first three types share the normal form, its entry field paths and the
 * category entry, and each has a list of beans naming its compared fields. The other four have
 * their own forms and field lists, no compared fields and their own controls.
 */
package kd.taxc.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.taxc.common.util.DateUtils;

/**
 * 税种：编码、版本记录表单、表单字段、逐项比较的卡片字段和展示控件
 */
public enum TaxTypeComboEnum {
    ZZS("zzs", TaxTypeComboEnum.NORMAL_FORM, TaxTypeComboEnum.NORMAL_FIELDS, Arrays.asList(
            TaxTypeComboEnum.enable(), TaxTypeComboEnum.deadline(),
            new TaxVerInfoBean("taxenddate", "生效日期", () -> (TaxVerInfoFormat) (data, value) -> DateUtils.format((Date) value))),
            TaxTypeComboEnum.CATEGORY),
    QYSDS("qysds", TaxTypeComboEnum.NORMAL_FORM, TaxTypeComboEnum.NORMAL_FIELDS, Arrays.asList(
            TaxTypeComboEnum.enable(), TaxTypeComboEnum.deadline()), TaxTypeComboEnum.CATEGORY),
    /**
     * The added fjsf fields have null suppliers, so their values have no code-to-name mapping or
     * format.
     */
    FJSF("fjsf", TaxTypeComboEnum.NORMAL_FORM, TaxTypeComboEnum.NORMAL_FIELDS, Arrays.asList(
            TaxTypeComboEnum.enable(), new TaxVerInfoBean("orgplace", "纳税地点", null),
            new TaxVerInfoBean("cswhjssenable", "城市维护建设税", null), new TaxVerInfoBean("jyffjenable", "教育费附加", null),
            new TaxVerInfoBean("dfjyffjenable", "地方教育附加", null)), TaxTypeComboEnum.CATEGORY),
    /**
     * Each of these has its own form and display control, and its compared-field list is empty.
     */
    YHS("yhs", "tctb_tax_ver_yhs", "enable,entryentity", Collections.emptyList(), "yhsentity"),
    QTSF("qtsf", "tctb_tax_ver_qtsf", "enable,entryentity", Collections.emptyList(), "qtsfentity"),
    XFS("xfs", "tctb_tax_ver_xfs", "enable,entryentity", Collections.emptyList(), "xfsentity"),
    HJBHS("hjbhs", "tctb_tax_ver_hjbhs", "enable,hjbhs_acsb,hjbhs_cshygc,hjbhs_cxwsjzclcs,hjbhs_shljjzclcs,hjbhs_pollutanttype,entryentity",
            Collections.emptyList(), "hjbhsentity");

    /**
     * The constants above refer to these fields through the enum name because enum constants are
     * created before static fields. This works because the fields are compile-time String
     * constants, so their values are inlined.
     */
    private static final String NORMAL_FORM = "tctb_tax_ver_normal";
    private static final String NORMAL_FIELDS = "entryentity,entryentity.modifycontexttitle,entryentity.modifycontexttitleysjbs,"
            + "entryentity.modifycontexbefore,entryentity.modifycontexafter,entryentity.modifycontexbeforecode,entryentity.modifycontexaftercode";
    private static final String CATEGORY = "categoryentryentity";

    private final String code;
    private final String formId;
    private final String fields;
    private final List<TaxVerInfoBean> fieldInfo;
    private final String displayControl;

    TaxTypeComboEnum(String code, String formId, String fields, List<TaxVerInfoBean> fieldInfo, String displayControl) {
        this.code = code;
        this.formId = formId;
        this.fields = fields;
        this.fieldInfo = fieldInfo;
        this.displayControl = displayControl;
    }

    /**
     * Called once per constant that uses it, so every tax type gets its own bean instance.
     */
    private static TaxVerInfoBean enable() {
        return new TaxVerInfoBean("enable", "是否启用", names("1", "启用", "0", "未启用"));
    }

    private static TaxVerInfoBean deadline() {
        return new TaxVerInfoBean("deadline", "纳税期限", names("aysb", "按月申报", "ajsb", "按季申报", "acsb", "按次申报"));
    }

    /**
     * The map is built once per call and the supplier returns that same map every time. For
     * example, names("1", "a", "0", "b") maps "1" to "a" and "0" to "b", and an odd count fails on
     * the missing name.
     */
    private static Supplier<?> names(String... codeAndNames) {
        Map<String, String> map = new HashMap<>(codeAndNames.length);
        for (int i = 0; i < codeAndNames.length; i += 2) {
            map.put(codeAndNames[i], codeAndNames[i + 1]);
        }
        return () -> map;
    }

    public String getCode() {
        return code;
    }

    public String getFormId() {
        return formId;
    }

    public String getFields() {
        return fields;
    }

    public List<TaxVerInfoBean> getFieldInfo() {
        return fieldInfo;
    }

    public String getDisplayControl() {
        return displayControl;
    }
}
