/*
 * Subscribes to two kinds of event on the shared bus: a ZenApp triggers an update check and a
 * PidModel writes the process id file. The update check posts the app name, version and domain to
 * the update URL. On a successful reply it stores the returned version in app.properties, launches
 * upgrade.sh in the background and clears the upgrade flag in EventBiz. Both handlers run on the
 * bus's worker threads and log IO failures instead of throwing.
 */
package com.eldatra.eventbus.listener;

import com.sylemex.kit.HttpKit;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenApp;
import com.eldatra.eventbus.EventBiz;
import com.eldatra.eventbus.domain.PidModel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeListener {

	private static final Logger log = LoggerFactory.getLogger(UpgradeListener.class);

	@Subscribe
	public void upgrade(ZenApp app) {
		//执行升级check
		ZenData params = ZenData.create("app", ZenEnvironment.getAppName());
		//版本号
		params.put("version", ZenEnvironment.get("version"));
		//本地域名
		params.put("domain", ZenEnvironment.get("domain"));

		// When updateURL is not configured the built-in address is used; an empty reply returns
		// early and leaves the upgrade flag set.
		String content = HttpKit.post(ZenEnvironment.get("updateURL", "https://updates.example/home/download.do"), params);
		if (Strings.isNullOrEmpty(content)) {
			return;
		}
		ZenResult result = ZenResult.parse(content);
		if (!result.isSuccess()) {
			return;
		}
		//存在新的版本，更新版本号
		updateVersion(result.getData().toString());
		//执行脚本升级
		try {
			// Output and errors are merged and discarded and the process is not waited on, so
			// upgradeEnd runs as soon as the script starts; if start throws, upgradeEnd is not
			// called.
			new ProcessBuilder("nohup", ZenEnvironment.getPath() + "/upgrade.sh").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			//应用执行结束
			EventBiz.upgradeEnd();
		} catch (IOException e) {
			log.error("upgrade error", e);
		}
	}

	@Subscribe
	public void createPid(PidModel pidModel) {
		Integer pid = pidModel.getPid();
		//pid无效时不写文件
		if (-1 == pid) {
			return;
		}
		String path = ZenEnvironment.getPath() + "/" + ZenEnvironment.getAppName() + ".pid";
		File file = new File(path);
		try {
			if (!file.exists()) {
				Files.touch(file);
			}
			// The false argument opens the file in overwrite mode, so it holds only the latest
			// pid.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
			writer.write(pid.toString());
			writer.close();
		}catch (IOException e){
			log.error("pid created error", e);
		}
	}

	private void updateVersion(String version) {
		String profilepath = ZenEnvironment.getPath() + "/app.properties";
		try {
			//属性文件不存在则跳过
			File propFile = new File(profilepath);
			if (!propFile.exists()) {
				return;
			}

			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(profilepath)) {
				props.load(in);
			}

			// Loading and then storing keeps the other keys, but store rewrites the whole file, so
			// its comments and key order are not kept.
			props.setProperty("version", version);
			try (OutputStream fos = new FileOutputStream(profilepath)) {
				props.store(fos, "");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
