package kd.taxc.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.taxc.common.json.JsonUtil;

public class FilterBuilderUtils {

    public static FilterCondition buildFilterCondition(String conditionJson) {
        return JsonUtil.fromJson(conditionJson, FilterCondition.class);
    }

    /**
     * The rows of the condition joined by and, each with its compare type as the operator; a row
     * with several values compares against the list. No rows: "1" = 1.
     */
    public static QFilter buildFilter(String conditionJson, String entityName) {
        QFilter filter = new QFilter("1", "=", 1);
        for (SimpleFilterRow row : buildFilterCondition(conditionJson).getFilterRow()) {
            List<Object> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
            filter.and(row.getFieldName(), row.getCompareType(), values.size() == 1 ? values.get(0) : values);
        }
        return filter;
    }
}
