package de.evrizo.im.migrations;

/**
 * One step of a migration code, loaded by DBMigrationHelper from its class name
 * (scripts.&lt;code&gt;&lt;old&gt;to&lt;new&gt;) and created through its no-argument constructor.
 */
public interface IMigrationScript {

	/**
	 * Performs the step on the data base.
	 */
	void run() throws Exception;

	/**
	 * @return the version the migration code has once this step has run
	 */
	int getDBVersion();
}
