/*
 * Boots and tears down the application. start reads the multi flag, initialises events, loads
 * configuration, starts the Blade web server on the given port and registers the logger and
 * storage engines as beans. It then loads the database layer and, when configured, the message
 * consumer. The engines are static singletons shared with every caller through the getters. reload
 * repeats the configuration and database steps, distory closes the connections they open, and
 * checkVersion asks a remote update service whether a newer version exists.
 */
package com.eldatra;

import com.sylemex.Blade;
import com.sylemex.kit.HttpKit;
import com.google.common.base.Strings;
import com.zaxxer.hikari.HikariDataSource;
import com.eldatra.dal.DBHelper;
import com.eldatra.dal.UserMapper;
import com.eldatra.driver.MessageCustomer;
import com.eldatra.driver.ZenLoggerEngine;
import com.eldatra.driver.ZenStorageEngine;
import com.eldatra.driver.mongodb.MClient;
import com.eldatra.eventbus.EventBiz;
import com.eldatra.executor.DoExecutor;

public class Zen {

	private static final ZenStorageEngine zenStorageEngine = new ZenStorageEngine();

	private static final ZenLoggerEngine zenLoggerEngine = new ZenLoggerEngine();

	private static final DoExecutor doAction = new DoExecutor();

	private static final MessageCustomer messageCustomer = new MessageCustomer();

	private static Blade instance;

	public static ZenStorageEngine getStorageEngine() {
		return zenStorageEngine;
	}

	public static ZenLoggerEngine getLoggerEngine() {
		return zenLoggerEngine;
	}

	public static DoExecutor getDoAction() {
		return doAction;
	}

	public static Blade start(String[] args, String appName, Integer port, Class<?> mainCls) {
		if(args.length > 0 && args[0].equals("multi")) ZenEnvironment.setMulti(true);
		EventBiz.init();
		ZenEnvironment.loadConfig(appName);
		instance = Blade.of().listen("0.0.0.0", port).appName(appName).start(mainCls);
		instance.ioc().addBean(zenLoggerEngine);
		instance.ioc().addBean(zenStorageEngine);
		EventBiz.createPid();
		// In no-setup mode the database layer and message consumer are skipped, so the storage
		// engine is left uninitialised.
		if(ZenEnvironment.isNoSetup()) return instance;
		loadDB();
		// platform messages (ONS) are consumed when the setting ons names a name server
		if(!Strings.isNullOrEmpty(ZenEnvironment.get("ons"))) messageCustomer.start();
		return instance;
	}

	public static void reload(){
		ZenEnvironment.loadConfig(ZenEnvironment.getAppName());
		loadDB();
	}
	private static void loadDB(){
		zenStorageEngine.init();
		ZenUserKit.load();
		UserMapper.load();
		if(ZenEnvironment.isCloudApp()) MClient.init();
	}

	public static void setLoginURL(String url){
		ZenEnvironment.setLoginURL(url);
	}

	public static void distory(){
		MClient.close();
		messageCustomer.close();
		HikariDataSource ds = DBHelper.getDatasource();
		if(!ds.isClosed()) ds.close();
	}

	public static void upgrade(){
		EventBiz.upgrade();
	}

	public static boolean checkVersion(){
		// Cloud apps never send the request, and once the upgrade flag is set, later calls return
		// true without asking again.
		if(ZenEnvironment.isCloudApp() || ZenEnvironment.isUpgrade()) return ZenEnvironment.isUpgrade();
		ZenData params = ZenData.create("app", ZenEnvironment.getAppName());
		params.put("type", "upgrade");
		params.put("version", ZenEnvironment.getVersion());
		String content = HttpKit.get(ZenEnvironment.get("updateURL", "https://www.vendor.example/home/download.do"), params);
		// An empty reply or "newly" means the running version is current; any other reply sets the
		// upgrade flag and returns true.
		if(Strings.isNullOrEmpty(content) || content.equals("newly")) return false;
		ZenEnvironment.setUpgrade(true);
		return true;
	}

}
