/*
 * Sends application events through one asynchronous Guava event bus that runs its subscribers on a
 * two-thread pool. init must run before the post methods, or their events reach neither DbListener
 * nor UpgradeListener. The static upgrade flag is shared with UpgradeListener, which clears it
 * through upgradeEnd after starting the upgrade script.
 */
package com.eldatra.eventbus;

import com.sylemex.kit.BladeKit;
import com.google.common.eventbus.AsyncEventBus;
import com.eldatra.ZenEnvironment;
import com.eldatra.eventbus.domain.DbEventModel;
import com.eldatra.eventbus.domain.PidModel;
import com.eldatra.eventbus.listener.DbListener;
import com.eldatra.eventbus.listener.UpgradeListener;

import java.util.concurrent.Executors;

public class EventBiz {

	/**
	 * 异步EventBus
	 */
	private static final AsyncEventBus eventBus = new AsyncEventBus(Executors.newFixedThreadPool(2));

	/**
	 * 是否正在升级中
	 */
	private static boolean isUpgrade = false;

	/**
	 * 初始化消息订阅
	 */
	public static void init() {
		eventBus.register(new DbListener());
		eventBus.register(new UpgradeListener());
	}

	/**
	 * 数据库同步
	 */
	public static void dbRsync() {
		DbEventModel dbEvent = new DbEventModel();
		dbEvent.setType("db");
		eventBus.post(dbEvent);
	}

	public static void createPid() {
		PidModel pidModel = new PidModel();
		// UpgradeListener writes no pid file when this value is -1.
		pidModel.setPid(BladeKit.getPID());
		eventBus.post(pidModel);
	}

	/**
	 * 升级操作结束
	 */
	public static void upgradeEnd() {
		isUpgrade = false;
	}

	/**
	 * 标记为升级中
	 */
	public static void upgrade() {
		// Only one update check is posted until upgradeEnd clears the flag; the flag stays set if
		// the listener returns before reaching upgradeEnd.
		if(isUpgrade){
			return;
		}
		isUpgrade = true;
		// UpgradeListener asks the update server for this app
		eventBus.post(ZenEnvironment.getApp());
	}

}
