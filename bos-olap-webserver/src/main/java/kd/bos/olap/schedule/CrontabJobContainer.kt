/*
 * Loads cron job rules from a one-line JSON file, upgrades old-format backup rules, and registers
 * each rule with a CrontabJobManager that then owns the live schedule. Add and delete first change
 * the manager, then read all live jobs back from it and rewrite the file, so the file follows the
 * manager's state. Each job stores its type name in its data map, and CrontabJob reads that name
 * when it fires to choose a backup or a cleanup. create returns null when the file is missing, and
 * close stops the manager.
 */
package kd.bos.olap.schedule

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileReader

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.JsonHelper
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.replication.BackupType

import org.quartz.CronTrigger
import org.quartz.Job
import org.quartz.JobExecutionContext
import org.quartz.JobExecutionException

/**
 * Turns display rows back into persisted rules, keeping only name, type and cron rule and dropping
 * the previous and next fire times.
 */
private fun List<CrontabJobRuleShow>.toCrontabJobRuleList(): CrontabJobRuleList = CrontabJobRuleList(map { CrontabJobRule(jobName = it.jobName, type = it.type, rule = it.rule) }.toMutableList())

class CrontabJobContainer(private val ruleListFile: File) : Closeable {
    private val crontabJobManager = CrontabJobManager()

    init {
        //旧任务名读进来升级为新任务名
        val ruleListContent = BufferedReader(FileReader(ruleListFile)).use { it.readLine() }
        val ruleList = dealUpgradeRuleList(ruleListContent)

        //ruleList可能为空白
        ruleList.list.forEach {
            val dataMap = HashMap<String, String>()
            // The type name is stored as a string so that CrontabJob can rebuild the enum with
            // valueOf when the job fires.
            dataMap["type"] = it.type.name
            crontabJobManager.addJob(
                    it.rule,
                    it.jobName,
                    jobClazz,
                    dataMap)
        }
        println("Replication Server config crontabJob success")
    }

    private fun dealUpgradeRuleList(ruleListContent: String?): CrontabJobRuleList {
        // Old-format content is recognised by the old job-name prefix appearing anywhere in the
        // text.
        return if (!ruleListContent.isNullOrEmpty() && ruleListContent.contains("BACKUP_JOB_")) //只有兼容老版本的自动备份内置任务才会包含这个东西
            JsonHelper.mapper.readValue(ruleListContent, AutoBackupRuleList::class.java).upgrade().apply {
                // Writing the upgraded list back stores it in the new format, so later starts take
                // the plain branch.
                if (list.isNotEmpty()) force(this)
            }
        else
            JsonHelper.mapper.readValue(ruleListContent, CrontabJobRuleList::class.java)
    }

    /**
     * 把老版本自动备份规则升级为定时任务规则
     */
    fun AutoBackupRuleList.upgrade(): CrontabJobRuleList {
        val crontabJobList = mutableListOf<CrontabJobRule>()
        // Maps each old rule to a new one, for example "BACKUP_JOB_123" becomes "CRONTAB_JOB_123".
        // valueOf throws if a backup type has no CrontabJobType of the same name.
        for (it in this.list) {
            val realRule = when (it.backupType) {
                //增量改为每天执行，包括周日
                BackupType.Increment -> it.rule.replace("0 0 0 ? * MON,TUE,WED,THU,FRI,SAT", "0 0 0 ? * MON,TUE,WED,THU,FRI,SAT,SUN")
                //周日全量挪到00:30执行，避免与周日的增量同时执行
                BackupType.Total -> it.rule.replace("0 0 0 ? * SUN", "0 30 0 ? * SUN")
                else -> it.rule
            }
            crontabJobList += CrontabJobRule(
                    jobName = it.jobName.replace("BACKUP_JOB_", CrontabJobContainer.JOB_Prefix_NAME),
                    type = CrontabJobType.valueOf(it.backupType.name),
                    rule = realRule)
        }

        // The added cleanup rule fires every 10 minutes and gets a fixed timestamp-style name.
        if (crontabJobList.size == 2) //只有全量、增量两个任务时补上清理任务
            crontabJobList.add(CrontabJobRule(
                    jobName = "${CrontabJobContainer.JOB_Prefix_NAME}1605973824192",
                    type = CrontabJobType.CleanFiles,
                    rule = "0 0/10 * * * ?"))

        return CrontabJobRuleList(crontabJobList)
    }

    @Synchronized
    fun addCrontabJobRule(item: CrontabJobItem) {
        // The limit counts live jobs in the manager, so at most 20 jobs can exist after an add.
        if (count >= 20)
            throw  RuntimeException("rule list count must be less 20")
        //把定时任务建立
        val dataMap = HashMap<String, String>()
        dataMap["type"] = item.type.name
        // The job is scheduled before the file is written, so reading the list back from the
        // manager already includes it.
        crontabJobManager.addJob(item.rule, jobName, jobClazz, dataMap)
        val ruleList = getCrontabJobRuleList() //读
        force(ruleList.toCrontabJobRuleList()) //写
    }

    fun addCrontabJobRule(type: CrontabJobType, crontab: String) {
        addCrontabJobRule(CrontabJobItem(type = type, rule = crontab))
    }

    private fun force(list: CrontabJobRuleList) {
        JsonHelper.mapper.writeValue(ruleListFile, list)
    }

    @Synchronized
    fun deleteCrontabJobRule(jobName: String) {
        //删掉
        crontabJobManager.removeJob(jobName)
        val ruleList = getCrontabJobRuleList() //读
        // The job was already removed from the manager above, so this filter leaves the list
        // unchanged when the removal succeeded.
        ruleList.removeIf { it.jobName == jobName }
        force(ruleList.toCrontabJobRuleList())
    }

    @Synchronized
    fun getCrontabJobRuleList(): MutableList<CrontabJobRuleShow> {
        val map = crontabJobManager.getAllJobs()
        val list = mutableListOf<CrontabJobRuleShow>()
        map.forEach { (t, u) ->
            val cronTrigger = crontabJobManager.getTrigger(t) as CronTrigger
            val type = u.jobDataMap.getString("type")
            // A job that has never fired shows an empty previous time.
            val previousTime = if (cronTrigger.previousFireTime == null) "" else CrontabJobManager.dataFormat.format(cronTrigger.previousFireTime)

            list.add(CrontabJobRuleShow(
                    jobName = u.name, type = CrontabJobType.valueOf(type), rule = cronTrigger.cronExpression, preTime = previousTime, nextTime = CrontabJobManager.dataFormat.format(cronTrigger.nextFireTime)))
        }
        if (list.size > 1)
            // Names built by jobName share a prefix and a millisecond timestamp, so a descending
            // string sort lists the newest of those first.
            list.sortByDescending { it.jobName } //按任务名降序
        return list
    }

    // Queried from the manager on each access, so it never goes stale.
    val count get() = crontabJobManager.getAllJobs().size

    override fun close() {
        crontabJobManager.close()
    }

    class CrontabJob : Job {
        @Throws(JobExecutionException::class)
        override fun execute(context: JobExecutionContext) {
            try {
                val olapServer = HttpOlapServer.current.olapServer
                val dataMap = context.mergedJobDataMap
                val type = dataMap.getString("type")

                var crontabJobType = CrontabJobType.valueOf(type)

                when (crontabJobType) {
                    CrontabJobType.Total, CrontabJobType.Increment -> {
                        // Clears leftover recovery temp files and checks free disk space before
                        // any backup starts.
                        olapServer.cleanRecoveryTmpFiles()
                        olapServer.checkExecuteByFreeSpace()

                        // 全量、增量备份
                        val backupType = BackupType.valueOf(crontabJobType.name)
                        CancellableToken.withCancellable {
                            val tempFolder = object : ITempFolder {
                                override val tempFolder: File
                                    get() = File(HttpOlapServer.current.tempFolderPath)
                            }
                            // The pushed temp folder is popped in finally, so the context is
                            // restored even when the backup throws.
                            OlapContext.push(tempFolder) // 自定义的临时目录
                            try {
                                olapServer.backupOlap(backupType, true) {
                                    if (backupType == BackupType.Total) {
                                        // Old replication backups are cleaned up only after a full
                                        // backup, using the configured number of days.
                                        olapServer.cleanReplicationBackupFiles(HttpOlapServer.current.configItems.cleanReplicationBackupDay)
                                    }
                                }
                            } finally {
                                OlapContext.pop(tempFolder)
                            }
                        }
                    }
                    CrontabJobType.CleanFiles -> {
                        olapServer.cleanRedoFiles()
                    }
                    else -> {
                    }
                }
            } catch (t: Throwable) {
                // Any failure, including an unknown type name, reaches Quartz as a
                // JobExecutionException.
                throw JobExecutionException(t)
            }
        }
    }

    companion object {
        val jobClazz = CrontabJob::class.java
        //老版本自动备份任务名前缀
        private const val OLDJOB_Prefix_NAME = "BACKUP_JOB_"
        private const val JOB_Prefix_NAME = "CRONTAB_JOB_"
        private val jobName
           get() = "$JOB_Prefix_NAME${System.currentTimeMillis()}" //前缀+时间戳
        fun create(path: String): CrontabJobContainer? {
            // The rules live in ruleList.json under the given directory.
            val ruleListFile = File(Paths.get(path, "ruleList.json").toString())
            if (!ruleListFile.exists())
                return null
            return CrontabJobContainer(ruleListFile)
        }
    }
}
