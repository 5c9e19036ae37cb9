package kd.bos.schedule.api;

/**
 * Stand-in for the platform: the kinds of scheduled job.
 */
public enum JobType {
    REALTIME
}
