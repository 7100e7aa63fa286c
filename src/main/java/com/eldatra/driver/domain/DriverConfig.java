package com.eldatra.driver.domain;

/**
 * <p>
 * table 内面应用的一些参数:不会与数据库表字段内容重复
 * RELATE_TYPE 一对多关联关系时的关联类型，默认是并列的OR关系
 * APP_KEY 面板宿主类型，默认是应用ID字段
 * PRIMAY_KEY 主键ID，数据库中一般是_id
 * </p>
 */
public class DriverConfig {

    /* 一对多关联关系时的关联条件*/
    public static final String RELATE_TYPE = "OR";

    /* 主键ID*/
    public static final String PRIMAY_KEY = "_id";

    /* 面板宿主类型 */
    public static final String APP_KEY = "appId";

}
