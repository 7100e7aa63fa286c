/*
 * Builds one message through chained calls, create first and then to, from and setRelateId. send
 * writes it as a single row of the message table through DBHelper, and instances exist only
 * through create. send returns false and writes nothing when there are no receivers, or when a
 * mode other than ONICE has no relateId. It also returns false on an SQLException, and true
 * otherwise.
 */
package com.eldatra.kit;

import com.sylemex.kit.GsonKit;
import com.sylemex.kit.StringKit;
import com.sylemex.mvc.WebContext;
import com.google.common.base.Strings;
import com.eldatra.ZenEnvironment;
import com.eldatra.dal.DBHelper;
import com.eldatra.domain.ZenMessageType;
import com.eldatra.domain.ZenSite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessageKit {
    private String content;

    private int type;

    private String from;

    /**
     * Receivers accumulate across every to call, duplicates included, and are stored together as
     * one JSON string in the to column.
     */
    private List<String> receivers = new ArrayList<>();

    private String templateId;

    private String relateId;

    private MessageKit(){

    }

    /**
     * create a message
     * @param content
     * @param type
     * @return
     */
    public static MessageKit create(String content, ZenMessageType type){
        return create(content, type, null);
    }

    /**
     * create a message with template
     * @param content
     * @param type
     * @param templateId
     * @return
     */
    public static MessageKit create(String content, ZenMessageType type, String templateId){
        MessageKit messageKit = new MessageKit();
        messageKit.content = content;
        // The type is stored as the enum ordinal, so reordering ZenMessageType's constants changes
        // the numbers written.
        messageKit.type = type.ordinal();
        messageKit.templateId = templateId;
        return messageKit;
    }

    /**
     * add a receiver
     * @param uid
     * @return
     */
    public MessageKit to(String uid){
        receivers.add(uid);
        return this;
    }

    /**
     * add many receivers
     * @param users
     * @return
     */
    public MessageKit to(List<String> users){
        receivers.addAll(users);
        return this;
    }

    /**
     * set sender
     * @param from
     * @return
     */
    public MessageKit from(String from){
        this.from = from;
        return this;
    }

    /**
     * set a related id
     * @param relateId
     * @return
     */
    public MessageKit setRelateId(String relateId){
        this.relateId = relateId;
        return this;
    }

    /**
     * Sends once (ONICE) with the given time.
     */
    public boolean send(int time){
        return send(MessageMode.ONICE, time);
    }

    /**
     * send a message
     * @param mode
     * @param time
     * @return
     */
    public boolean send(MessageMode mode, int time){
        if(receivers.size()==0){
            return false;
        }
        // modes other than ONICE require a relateId
        if(!mode.equals(MessageMode.ONICE)){
            if(Strings.isNullOrEmpty(relateId)){
                return false;
            }
        }

        String siteId;
        ZenSite site = WebContext.get().getZenSite();
        // Without a request site, the site_id column gets an empty string.
        if(site==null){
            siteId = "";
        }else{
            siteId = site.getId();
        }
        String sql = "insert into message(`_id`,`from`,`to`,`content`,`type`,`site_id`,`status`,`app`,`template_id`,`mode`,`time`,`relate_id`)values(?,?,?,?,?,?,?,?,?,?,?,?)";
        DBHelper dbHelper = new DBHelper();
        PreparedStatement statement = dbHelper.getStatement(sql);
        ResultSet resultSet = null;
        try {
            // Indexes follow the column order in sql: a fresh objectId goes in _id, status is
            // always 0, and the app name comes from ZenEnvironment.
            statement.setString(1, StringKit.objectId());
            statement.setString(2, from);
            statement.setString(3, GsonKit.stringify(receivers));
            statement.setString(4, content);
            statement.setInt(5,type);
            statement.setString(6, siteId);
            statement.setInt(7, 0);
            statement.setString(8, ZenEnvironment.getAppName());
            statement.setString(9, templateId);
            // The mode column stores getValue rather than the ordinal, so STOP_WEEKLY writes 4.
            statement.setInt(10, mode.getValue());
            statement.setInt(11, time);
            statement.setString(12, relateId);
            statement.executeUpdate();
        } catch (SQLException e) {
            // On failure, dbHelper.close(e) runs and false is returned. The close in finally runs
            // on both paths.
            dbHelper.close(e);
            return false;
        } finally {
            dbHelper.close(resultSet);
        }
        return true;
    }

    /**
     * Same as send(0): ONICE with time 0.
     */
    public boolean send(){
        return send(MessageMode.ONICE, 0);
    }
}
