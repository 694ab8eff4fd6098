/*
 * Runs cron-triggered Quartz jobs, all under one fixed job group and one fixed trigger group. The
 * scheduler starts when the manager is constructed. addJob pairs each job name with a trigger
 * named after it. removeJob and getAllJobs rebuild their keys from that same naming, so a job can
 * only be found or removed by the name it was added with. Adding, removing and listing are
 * synchronized on the manager, and close shuts the scheduler down.
 */
package kd.bos.olap.schedule

import java.io.Closeable
import java.text.SimpleDateFormat
import java.util.HashMap
import org.quartz.CronScheduleBuilder
import org.quartz.CronTrigger
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobKey
import org.quartz.Scheduler
import org.quartz.SchedulerException
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.TriggerKey
import org.quartz.impl.JobDetailImpl
import org.quartz.impl.StdSchedulerFactory
import org.quartz.impl.matchers.GroupMatcher
import org.quartz.impl.triggers.CronTriggerImpl
import org.slf4j.LoggerFactory

class CrontabJobManager : Closeable {
    private val logger = LoggerFactory.getLogger(this::class.java.simpleName)
    private val scheduler: Scheduler = StdSchedulerFactory().scheduler

    companion object {
        private const val JOB_GROUP_NAME = "CRONTAB_JOB_GROUP"
        private const val TRIGGER_GROUP_NAME = "CRONTAB_TRIGGER_GROUP"
        val dataFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    }

    init {
        // Quartz will not start a scheduler that has been shut down, so start is only called while
        // it is neither running nor shut down.
        if (!scheduler.isStarted && !scheduler.isShutdown) {
            scheduler.start()
        }
    }

    @Synchronized
    fun addJob(cron: String, jobName: String, jobClass: Class<out Job>, params: HashMap<String, String>? = null) {
        val jobBuilder = JobBuilder.newJob(jobClass).withIdentity(jobName, JOB_GROUP_NAME)
        // A null map adds no job data; otherwise each pair lands in the job's data map for the Job
        // to read when it fires.
        params?.forEach { (key, value) -> jobBuilder.usingJobData(key, value) }
        val jobDetail = jobBuilder.build()
        // The trigger key is the job name plus "_trigger": job "cube1" gets trigger
        // "cube1_trigger" in TRIGGER_GROUP_NAME. An invalid cron string makes cronSchedule throw
        // before anything is scheduled.
        val trigger = TriggerBuilder.newTrigger().withIdentity(jobName + "_trigger", TRIGGER_GROUP_NAME)
            .startNow().withSchedule(
                CronScheduleBuilder.cronSchedule(cron)
                    .withMisfireHandlingInstructionDoNothing()
            )
            .build() as CronTrigger
        (trigger as CronTriggerImpl).misfireInstruction = CronTrigger.MISFIRE_INSTRUCTION_DO_NOTHING


        // Quartz rejects a job or trigger whose key already exists, so a name must be removed
        // before it is added again.
        scheduler.scheduleJob(jobDetail, trigger)
    }

    @Synchronized
    fun removeJob(jobName: String) {
        val triggerKey = TriggerKey.triggerKey(jobName + "_trigger", TRIGGER_GROUP_NAME)
        // Rebuilds the same "_trigger" key that addJob used, then pauses and unschedules the
        // trigger before deleting the job in JOB_GROUP_NAME.
        scheduler.pauseTrigger(triggerKey)
        scheduler.unscheduleJob(triggerKey)
        scheduler.deleteJob(JobKey.jobKey(jobName, JOB_GROUP_NAME))
    }

    @Synchronized
    fun getAllJobs(): HashMap<TriggerKey, JobDetailImpl> {
        val map = HashMap<TriggerKey, JobDetailImpl>()
        // Only triggers in TRIGGER_GROUP_NAME are read. The casts below expect cron triggers and
        // JobDetailImpl details, which is what addJob creates.
        val triggerSets = scheduler.getTriggerKeys(GroupMatcher.groupEquals(TRIGGER_GROUP_NAME))
        for (trigger in triggerSets) {
            val cronTrigger = scheduler.getTrigger(trigger) as CronTrigger
            val jobKey = cronTrigger.jobKey
            val jobDetail = scheduler.getJobDetail(jobKey) as JobDetailImpl
            map[trigger] = jobDetail
        }
        // Keyed by trigger key, so callers can pass each key to getTrigger to read fire times.
        return map
    }

    /**
     * Not synchronized; this reads the scheduler's trigger directly.
     */
    fun getTrigger(triggerKey: TriggerKey): Trigger {
        return scheduler.getTrigger(triggerKey)
    }

    override fun close() {
        try {
            if (scheduler.isStarted || !scheduler.isShutdown) {
                // Passing true waits for executing jobs to finish before returning.
                scheduler.shutdown(true)
            }
        } catch (e: SchedulerException) {
            logger.error(e.message, *e.stackTrace)
        }
    }
}
