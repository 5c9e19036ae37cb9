/*
 * Contract for a reminder data source: filter the data for a task, find the receivers per
 * organisation, and turn each organisation's data into reminders.
 */
package kd.taxc.tctb.business.message;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息提醒数据源：按任务过滤数据、取接收人、组装提醒
 */
public interface IMessageFilterDataSource {

    /**
     * 组织id -> 表名 -> 数据
     */
    Map<Long, Map<String, List<DynamicObject>>> filterDataSource(DynamicObject task);

    /**
     * Receivers are user ids, and the Set drops duplicates.
     */
    Set<Long> getMessageReceiver(Long orgId, DynamicObject task);

    /**
     * The lower-bounded list lets implementations add any RemindTaskRequest subtype, such as
     * FixedFillingReminderTaskDto.
     */
    List<? super RemindTaskRequest> buildRemindTaskDto(Long orgId, DynamicObject task, Map<String, List<DynamicObject>> values);
}
