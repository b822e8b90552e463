/*
 * Pairs each constant with a fixed key string that val() returns. The keys cover error limits,
 * required space, heartbeat sleep and retries, CPU, memory and swap thresholds, and abort,
 * duration and wakeup timers for several stages.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

public enum SysParameter {
	
	DB_UPGRADE_FATAL_ERRORS("dbUpgradeFatalErrors"),
		SYSTEM_CHECKS_ORACLE_HOME_REQ_SPACE("systemChecksOracleHomeReqSpace"),
		HEARTBEAT_HEARTBEAT_SLEEP("heartbeatHeartbeatSleep"),
		HEARTBEAT_HEARTBEAT_RETRIES("heartbeatHeartbeatRetries"),
		SYSTEM_CHECKS_ABORT_TIMER("systemChecksAbort_timer"),
		SYSTEM_CHECKS_MIN_CPU_IDLE_PCT("systemChecksMinCpuIdlePct"),
		SYSTEM_CHECKS_MIN_FREE_MEM_PCT("systemChecksMinFreeMemPct"),
		SYSTEM_CHECKS_MIN_FREE_SWAP_PCT("systemChecksMinFreeSwapPct"),
		DB_PRE_CHECK_ABORT_TIMER("dbPreCheckAbortTimer"),
		DB_UPGRADE_DURATION_TIMER("dbUpgradeDurationTimer"),
		DB_UPGRADE_WAKEUP_TIMER("dbUpgradeWakeupTimer"),
		DB_UPGRADE_ABORT_TIMER("dbUpgradeAbortTimer"),
		DB_POST_UPGRADE_ABORT_TIMER("dbPostUpgradeAbortTimer"),
		DB_RESTORE_ABORT_TIMER("dbRestoreAbortTimer"),
		DB_GRP_ABORT_TIMER("dbGrpAbortTimer");

    private final String val;
    
    SysParameter(final String val) {
        this.val = val;
    }
    
    /**
     * Returns the key given to the constant, which differs from name(): DB_GRP_ABORT_TIMER gives
     * "dbGrpAbortTimer".
     */
    public String val() {
        return val;
    }
}
