/*
 * Handles two system events from the Guava event bus: a ZenApp event triggers an upgrade, and a
 * PidModel event writes the process id to a file. upgrade posts the app name, version and domain
 * to the portal upgrade endpoint, stores the returned version in app.properties through
 * updateVersion, then launches upgrade.sh under nohup and reports to EventBiz. Both file paths are
 * built from ZenEnvironment.getPath().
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

//广播
public class SystemListener {

	private static final Logger log = LoggerFactory.getLogger(SystemListener.class);

	@Subscribe
	public void upgrade(ZenApp app) {
		ZenData params = ZenData.create("app", ZenEnvironment.getAppName());
		params.put("version", ZenEnvironment.get("version"));
		params.put("domain", ZenEnvironment.get("domain"));
		// 应用升级接口
		String content = HttpKit.post("https://portal.example/home/upgrade.do", params);
		// An empty response or an unsuccessful result stops before any file is changed or any
		// script started.
		if (Strings.isNullOrEmpty(content)) {
			return;
		}
		ZenResult result = ZenResult.parse(content);
		if (!result.isSuccess()) {
			return;
		}

		// The version is written before the script starts, so app.properties already holds the new
		// version even if launching the script then fails.
		updateVersion(result.getData().toString());

		try {
			// Output and errors are discarded and the process is not waited for, so upgradeEnd
			// runs as soon as the script has been launched.
			new ProcessBuilder("nohup", ZenEnvironment.getPath() + "/upgrade.sh").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// Reached only if start did not throw.
			EventBiz.upgradeEnd();
		} catch (IOException e) {
			log.error("upgrade error", e);
		}
	}

	//生成pid
	@Subscribe
	public void createPid(PidModel pidModel) {

		Integer pid = pidModel.getPid();
		// A pid of -1 means there is nothing to record; otherwise the file is named after the app,
		// e.g. app demo gives demo.pid under the app path.
		if (pid == -1) {
			return;
		}

		String path = ZenEnvironment.getPath() + "/" + ZenEnvironment.getAppName() + ".pid";

		File file = new File(path);

		try {
			if (!file.exists()) {
				Files.touch(file);
			}

			//创建 BufferedWriter 对象
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
			// 向文件写入字符串
			writer.write(pid.toString());
			// 关闭 writer
			writer.close();
		} catch (IOException e) {
			log.error("pid created error", e);
		}

	}

	//更新 app-propertiex
	private void updateVersion(String version) {

		String profilepath = ZenEnvironment.getPath() + "/app.properties";

		try {

			File propFile = new File(profilepath);
			// A missing app.properties is not created; the version is only updated in an existing
			// file.
			if (!propFile.exists()) {
				return;
			}

			Properties props = new Properties();

			try (FileInputStream in = new FileInputStream(profilepath)) {
				props.load(in);
			}

			props.setProperty("version", version);
			try (OutputStream fos = new FileOutputStream(profilepath)) {
				// store rewrites the whole file from the loaded properties, so comments and key
				// order of the original file are not kept.
				props.store(fos, "");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
