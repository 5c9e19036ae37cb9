/*
 * Mutable result of deciding whether a tax main page may open. It carries the record and org ids,
 * an open flag, a tip category with its message, and the view status to open with. The accessors
 * do no checks, so the object fields may stay null.
 */
package kd.taxc.tctb.common.vo;

import kd.bos.bill.OperationStatus;

/**
 * 打开纳税主体页面的校验结果
 */
public class OpenTaxMainVo {
    private Long pkId;
    private Long orgId;
    /**
     * This is a primitive, so a result that was never set reads as not open.
     */
    private boolean open;
    private String tipClassify;
    private String tipMessage;
    private OperationStatus viewStatus;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getTipClassify() {
        return tipClassify;
    }

    public void setTipClassify(String tipClassify) {
        this.tipClassify = tipClassify;
    }

    public String getTipMessage() {
        return tipMessage;
    }

    public void setTipMessage(String tipMessage) {
        this.tipMessage = tipMessage;
    }

    public OperationStatus getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(OperationStatus viewStatus) {
        this.viewStatus = viewStatus;
    }
}
