// Stand-in for the platform's kind of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
