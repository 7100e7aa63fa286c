package com.eldatra;

import com.eldatra.domain.ZenCondition;
import com.eldatra.driver.mongodb.MgCondition;
import com.eldatra.driver.mysql.MysqlCondition;
import lombok.Data;

/**
 * 条件查询工具
 *
 * @exclude
 */
@Data
public class ZenConditionKit {

    private ZenConditionKit(){}

    public static ZenCondition And(){
        return createInstance("AND");
    }

    public static ZenCondition Or(){
        return createInstance("OR");
    }

    /**
     * Private MySQL and private SQLite get MysqlCondition, as both are read through the SQL
     * services; every other mode gets the MongoDB condition.
     */
    private static ZenCondition createInstance(String operator){
        ZenCondition condition;
        if(ZenEnvironment.isMysqlPrivate() || ZenEnvironment.isSqlitePrivate()) condition = new MysqlCondition(operator);
        else condition = new MgCondition(operator);
        return condition;
    }
}
