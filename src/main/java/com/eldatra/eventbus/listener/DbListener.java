/*
 * Handles database-sync events by reconciling the environment's table definitions with the live
 * schema. It uses whichever MySQL or SQLite syncer the environment enables, then calls
 * ZenUserKit.resetRoot.
 */
package com.eldatra.eventbus.listener;

import com.google.common.eventbus.Subscribe;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenUserKit;
import com.eldatra.driver.domain.Table;
import com.eldatra.eventbus.domain.DbEventModel;
import com.eldatra.eventbus.listener.dbRsync.MysqlRsync;
import com.eldatra.eventbus.listener.dbRsync.SqliteRsync;

import java.util.List;

/**
 * 数据库操作
 */
public class DbListener {

	@Subscribe
	public void execute(DbEventModel dbEvent) {
		List<Table> tables = ZenEnvironment.getTables();
		// No table definitions means nothing is synced and resetRoot is skipped.
		if (null == tables) {
			return;
		}
		//根据项目环境变量确定同步工具
		if (ZenEnvironment.isMysqlPrivate()) {
			MysqlRsync rsync = new MysqlRsync();
			rsync.execute(tables);
		}
		// These are separate ifs, so if both flags are set both syncers run.
		if (ZenEnvironment.isSqlitePrivate()) {
			SqliteRsync rsync = new SqliteRsync();
			rsync.execute(tables);
		}

		ZenUserKit.resetRoot();
	}

}
