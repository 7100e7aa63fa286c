/*
 * Keeps one MongoDB client and one default database in static fields, and hands out collections to
 * the read and write services. init builds the client from environment settings and must run
 * before getCollection or drop, because both dereference the static client. Once a database is
 * set, later init calls return at once. In multi mode getCollection routes each call to a per-site
 * database named app name, "-", site name, and drop removes a database named the same way. close
 * releases the client's connections.
 */
package com.eldatra.driver.mongodb;

import com.sylemex.kit.EncryptKit;
import com.sylemex.mvc.WebContext;
import com.google.common.base.Strings;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenSite;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MClient {
	
	private static final Logger log = LoggerFactory.getLogger(MClient.class); 
	
	private static MongoDatabase database = null;
	private static MongoClient client = null;
	private static final String configName = "mongoDB";
	private static final String ADMIN_DB = "admin", ADMIN_USER = "admin";
	
	public static void close(){
		if (client!=null) {
			client.close();
		}
	}
	
	public static void init() {
		// This guard makes repeated init calls keep the existing client. If a previous attempt
		// failed, database is still null, so the next call tries again.
		if(database!=null) return;
		
		String portStr = ZenEnvironment.get("mongoPort");
		// 3717 is used when mongoPort is absent or empty. The parse runs outside the try block, so
		// a non-numeric value throws NumberFormatException to the caller.
		int port = 3717;
		if(!Strings.isNullOrEmpty(portStr)){
			port = Integer.parseInt(portStr);
		}
		
		try {
			String uri = ZenEnvironment.get(configName);
			String dbName = ZenEnvironment.getAppName();
			MongoClientOptions.Builder build = new MongoClientOptions.Builder();
			//与数据库建立连接的超时时间：4秒
			build.sslEnabled(false);
			build.connectTimeout(4000);
			build.maxWaitTime(3000);
			build.minConnectionsPerHost(5);
			// In the driver options, zero means connections have no lifetime limit.
			build.maxConnectionLifeTime(0);
			build.heartbeatConnectTimeout(500);
			build.heartbeatFrequency(10000);
			// Online, each host gets a pool of 600 with no idle limit. Otherwise the pool is 50
			// and idle connections are closed after 300 milliseconds.
			if(ZenEnvironment.isOnline()){
				build.maxConnectionIdleTime(0);
				build.connectionsPerHost(600);
			}else{
				build.connectionsPerHost(50);
				build.maxConnectionIdleTime(300);
			}
			MongoCredential credential;
			// The password comes from the superDB setting. In either mode the credential
			// authenticates the admin user against the admin database with SCRAM-SHA-1.
			String password = ZenEnvironment.get("superDB");
			if (ZenEnvironment.isMulti()) {
				credential = MongoCredential.createScramSha1Credential(ADMIN_DB, ADMIN_USER, password.toCharArray());
			} else {
				credential = MongoCredential.createScramSha1Credential(ADMIN_DB, ADMIN_USER, password.toCharArray());
			}
			
			// The mongoDB setting is a comma-separated host list, and every host gets the same
			// port. For example, "a,b" with port 3717 yields a:3717 and b:3717. Spaces are not
			// trimmed, so "a, b" keeps a leading space in the second host.
			String[] uriList = uri.split(",");
			List<ServerAddress> addrs = new ArrayList<ServerAddress>();
			for(String address : uriList){
				ServerAddress serverAddress = new ServerAddress(address, port);
				addrs.add(serverAddress);
			}
			client = new MongoClient(addrs, credential, build.build());
			database = client.getDatabase(dbName);
		} catch (MongoException e) {
			// Connection errors are only logged, so client and database may stay null after this
			// returns.
			log.error("", e);
		}
	}
	
	/**
	 * 获取mongoDB集合
	 * @return 集合
	 */
	public static MongoCollection<Document> getCollection(String name){
		if(ZenEnvironment.isMulti()) {
			// The site is read from the current request context. Without a site, the call falls
			// through to the default database.
			ZenSite zenSite = WebContext.get().getZenSite();
			if (zenSite!=null) {
				// For example, app "shop" and site "north" give database "shop-north".
				String dbName = ZenEnvironment.getAppName() + "-" + zenSite.getName();
				return client.getDatabase(dbName).getCollection(name);
			} 
		}
		return database.getCollection(name);
	}
	
	public static void drop(ZenSite site) {
		// The name uses the site's own app rather than the environment app name. It therefore
		// matches the getCollection routing only when the two agree.
		String dbName = site.getApp() + "-" + site.getName();
		MongoDatabase database = client.getDatabase(dbName);
		database.drop();
	}

	/**
	 * Builds a 24-byte 3DES key from the UTF-8 bytes of the ukey setting and decrypts hex input
	 * back to hex. A 10-byte key fills the first 10 bytes and leaves 14 zero bytes; a longer key
	 * is cut to 24 bytes.
	 */
	private static String convert(String content) {
		String keyStr = ZenEnvironment.get("ukey");
		byte[] key = new byte[24];
		byte[] temp;
		try {
			temp = keyStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
		if (key.length > temp.length) {
			System.arraycopy(temp, 0, key, 0, temp.length);
		} else {
			System.arraycopy(temp, 0, key, 0, key.length);
		}
		byte[] data = EncryptKit.hexString2Bytes(content);
		byte[] res = EncryptKit.decrypt3DES(data, key);
		return EncryptKit.bytes2HexString(res);
	}
}
