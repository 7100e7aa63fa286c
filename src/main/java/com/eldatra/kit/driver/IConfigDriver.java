package com.eldatra.kit.driver;

import java.util.List;

/**
 * 系统配置接口
 */
public interface IConfigDriver {

    /**
     * Values of ConfigVO.type. PRIVATE (0) items hold one OptionValue. GROUP (1) items hold a list
     * of ConfigOptionVO, as the drivers' set methods enforce.
     */
    int PRIVATE = 0;
    int GROUP = 1;

    /**
     * 删除配置
     * @param key
     * @param name
     * @param isApp
     */
    void remove(String key, String name, boolean isApp);

    /**
     * 添加一项配置
     * @param key
     * @param name
     * @param isApp
     */
    boolean add(String key, String name, String title, int type, boolean isApp);

    /**
     * 更新一项配置
     * @param key
     * @param name
     * @param value
     * @param isApp
     */
    void set(String key, String name, OptionValue value, boolean isApp);

    /**
     * 添加一组选项（组选项）
     * @param key
     * @param name
     * @param optionVO
     * @param isApp
     */
    void set(String key, String name, ConfigOptionVO optionVO, boolean isApp);

    /**
     * 更新一组选项（组选项）
     * @param key
     * @param name
     * @param optionVOS
     * @param isApp
     */
    void set(String key, String name, List<ConfigOptionVO> optionVOS, boolean isApp);
}
