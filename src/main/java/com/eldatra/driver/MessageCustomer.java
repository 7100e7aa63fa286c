/*
 * Subscribes to a broadcast message topic and uses each message to drop or refresh in-process
 * state: template and API cache entries, the database schema, or one configuration value. start
 * builds the consumer settings from ZenEnvironment, picking a test group and topic when isDaily is
 * true. It then registers the listener and starts consuming. close shuts the consumer down only if
 * start created one.
 */
package com.eldatra.driver;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.google.common.base.Strings;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.cache.ApiCache;
import com.eldatra.cache.TemplateCache;
import com.eldatra.domain.ZenMessageType;

import java.util.Properties;

public class MessageCustomer {

    private Consumer consumer = null;

    public void start() {
        Properties properties = new Properties();

        properties.put("AccessKey", ZenEnvironment.get("aliyunKey"));
        properties.put("SecretKey", ZenEnvironment.get("aliyunSecret"));

        String topic = "";
        if (ZenEnvironment.isDaily()) {
            properties.put("GROUP_ID", "CID-zen-test");
            topic = "zen-test";
        } else {
            properties.put("GROUP_ID", "CID_pangu");
            topic = "pangu";
        }

        //设置发送超时时间，单位毫秒
        properties.setProperty("SendMsgTimeoutMillis", "3000");

        properties.put("NAMESRV_ADDR", ZenEnvironment.get("ons"));
        // Broadcasting mode delivers every message to each consumer instance in the group, so
        // every running node clears its own caches.
        properties.put("MessageModel", "BROADCASTING");

        this.consumer = ONSFactory.createConsumer(properties);

        consumer.subscribe(topic, "*", new MessageListener() { //订阅所有 Tag
            public Action consume(Message message, ConsumeContext context) {

                //只处理本应用的消息
                if(!ZenEnvironment.getAppName().equals(message.getTag())) {
                    return Action.CommitMessage;
                }

                // The body is decoded with the platform default charset and parsed as ZenData,
                // whose type entry selects the actions below.
                String body = new String(message.getBody());
                ZenData data = ZenData.parse(body);
                String type = (String) data.get(ZenMessageType.KEY.getValue());

                if(type.equals(ZenMessageType.TEMPLATE.getValue()) && !Strings.isNullOrEmpty(data.get("templates"))) {
                    // templates holds a comma-separated id list; for example, a,b removes two
                    // template cache entries.
                    String[] ids = data.get("templates").split(",");
                    for(String id: ids) {
                        TemplateCache.remove(id);
                    }
                }

                if(type.equals(ZenMessageType.API.getValue())) {
                    ApiCache.remove(data.get("appName"), data.get("name"), data.get("type"));
                }

                if(type.equals(ZenMessageType.DB.getValue())) {
                    ZenEnvironment.initSchema();
                }

                if(type.equals(ZenMessageType.CONFIG.getValue())) {
                    ZenEnvironment.set(data.get("key"), data.get("content"));
                }

                // Every path commits the message, so none is redelivered for a retry.
                return Action.CommitMessage;
            }
        });

        consumer.start();
    }

    public void close(){
        if(this.consumer != null){
            this.consumer.shutdown();
        }
    }
}
