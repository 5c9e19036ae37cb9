package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.schedule.api.JobInfo;

/**
 * Stand-in for the platform: the scheduler runs a dispatched job at once, by creating its task
 * class (a full class name) and executing it with the job's parameters.
 */
public class JobClient {

    public static void dispatch(JobInfo job) {
        AbstractTask task = TypesContainer.createInstance(job.getTaskClassname());
        task.execute(RequestContext.get(), job.getParams());
    }
}
