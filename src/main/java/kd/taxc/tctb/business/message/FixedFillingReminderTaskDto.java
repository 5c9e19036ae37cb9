/*
 * Carries one fixed-filling reminder: the record number, tax type, name, organisation and the two
 * period-bound fields. Every field is a String with a plain getter and setter, and nothing is
 * checked, so null and any format are stored as given. It adds these fields to RemindTaskRequest,
 * so it can go into the list IMessageFilterDataSource.buildRemindTaskDto returns.
 */
package kd.taxc.tctb.business.message;

/**
 * 固定填报提醒
 */
public class FixedFillingReminderTaskDto extends RemindTaskRequest {
    /**
     * Fixed so that the serialized form does not depend on compiler-generated ids.
     */
    private static final long serialVersionUID = 1L;
    private String number;
    private String taxtype;
    private String name;
    private String org;
    /**
     * Held as text; nothing here parses or checks the date format.
     */
    private String skssqq;
    private String skssqz;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }
}
