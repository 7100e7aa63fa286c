/*
 * Holds the one shared TableStore client that the read and write services use. init must run
 * first: it builds the client from the ots endpoint and the Aliyun key settings for a fixed
 * instance. Until then, getClient returns null.
 */
package com.eldatra.driver.tableStore;

import com.alicloud.openservices.tablestore.SyncClient;
import com.eldatra.ZenEnvironment;

public class TableClient {

    private static SyncClient client = null;

    public static void init(){
        String endPoint = ZenEnvironment.get("ots");
        String accessKeyId = ZenEnvironment.get("aliyunKey");
        String accessKeySecret = ZenEnvironment.get("aliyunSecret");
        String instanceName = "zento";

        client = new SyncClient(endPoint, accessKeyId, accessKeySecret, instanceName);
    }

    public static SyncClient getClient(){
        return client;
    }

    public static void close(){
        if(client != null){
            client.shutdown();
        }
    }
}
