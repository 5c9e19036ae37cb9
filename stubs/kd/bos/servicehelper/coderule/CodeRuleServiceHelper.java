package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform: bill numbers from one counter per entity, unique in this JVM.
 */
public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The template and orgId are ignored, though the platform's coding rules take them into
     * account.
     */
    public static String[] getBatchNumber(String entityName, DynamicObject template, String orgId, int count) {
        AtomicLong counter = COUNTERS.computeIfAbsent(entityName, k -> new AtomicLong());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%06d", counter.incrementAndGet());
        }
        return numbers;
    }
}
