/*
 * Chooses the condition implementation for the current database. And and Or each build a fresh
 * condition carrying that operator: a MySQL one when ZenEnvironment.isMysqlPerson is true, and a
 * MongoDB one otherwise.
 */
package com.eldatra;

import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.mongodb.MgCondition;
import com.eldatra.driver.mysql.MysqlCondition;
import lombok.Data;

/**
 * 条件构建类
 *
 */
@SuppressWarnings("all")
@Data
public class ZenConditioner {

    private ZenConditioner(){
    }

    public static ZenCondition And(){
        return createInstance("AND");
    }

    public static ZenCondition Or(){
        return createInstance("OR");
    }

    /**
     * Only the literals AND and OR reach here, through the two public factories.
     */
    private static ZenCondition createInstance(String operator){
        ZenCondition condition = null;

        if(ZenEnvironment.isMysqlPerson()){
            condition = new MysqlCondition(operator);
        }
        else{
            condition = new MgCondition(operator);
        }

        return condition;
    }
}
