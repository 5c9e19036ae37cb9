/*
 * Serializable holder for one reminder's task id, org id and remind type. The accessors do no
 * checks, so any field may stay null. The org id is kept as text while the task id is a Long.
 */
package kd.taxc.tctb.business.message;

import java.io.Serializable;

public class RemindTaskRequest implements Serializable {
    /**
     * Fixed at 1, so serialized forms stay compatible while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;
    private Long taskId;
    private String orgId;
    private String remindType;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getRemindType() {
        return remindType;
    }

    public void setRemindType(String remindType) {
        this.remindType = remindType;
    }
}
