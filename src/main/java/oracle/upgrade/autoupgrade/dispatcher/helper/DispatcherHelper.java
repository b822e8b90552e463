/*
 * Carries the database handle, upgrade config, logger, stage name and job id that the drain
 * actions need, as one immutable object. Values go in only through the nested builder: the private
 * constructor copies each builder field once, and the getters return those values unchanged.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.autoupgrade.utils.schema.Database;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

public final class DispatcherHelper extends BackBone {

	private final Database db;
	private final UpgradeConfig uc;
	private final UpgLogger logger;
	private final String stage;
	private final int jobId;

	// Builder

	private DispatcherHelper(DispatcherHelperBuilder builder) {
		this.db = builder.db;
		this.uc = builder.uc;
		this.logger = builder.logger;
		this.stage = builder.stage;
		this.jobId = builder.job;
	}

	/**
	 * Each setter stores one value and returns the same builder so that calls chain. Any value
	 * never set stays null, or 0 for the job, in the built object.
	 */
	public static class DispatcherHelperBuilder {
		private Database db;
		private UpgradeConfig uc;
		private UpgLogger logger;
		private String stage;
		private int job;

		public DispatcherHelperBuilder db(Database db) {
			this.db = db;
			return this;
		}

		public DispatcherHelperBuilder logger(UpgLogger logger) {
			this.logger = logger;
			return this;
		}

		public DispatcherHelperBuilder uc(UpgradeConfig uc) {
			this.uc = uc;
			return this;

		}

		public DispatcherHelperBuilder stage(String stage) {
			this.stage = stage;
			return this;
		}

		public DispatcherHelperBuilder job(int job) {
			this.job = job;
			return this;
		}

		public DispatcherHelper build() {
			return new DispatcherHelper(this);
		}

	}

	public Database getDb() {
		return db;
	}

	public UpgradeConfig getUc() {
		return uc;
	}

	public UpgLogger getLogger() {
		return logger;
	}

	public String getStage() {
		return stage;
	}

	public int getJobId() {
		return jobId;
	}

}
