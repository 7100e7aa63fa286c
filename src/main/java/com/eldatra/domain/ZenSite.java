package com.eldatra.domain;

import com.sylemex.kit.GsonKit;
import com.google.common.base.Strings;
import com.eldatra.kit.TagKit;
import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.ConfigVO;
import com.eldatra.kit.driver.OptionValue;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A site of a multi-site app: a row of the `site` table.
 */
@Data
public class ZenSite {
    private String id;
    private String name;
    private String title;
    private String domain;
    private String app;
    private String skin;
    private long tag;
    private List<ConfigVO> configs;

    /**
     * @param config the site's `config` column: a JSON list of ConfigVO, or null / empty for none
     *               (an empty list, which ConfigKit's driver adds the site's first items to)
     */
    public ZenSite(String config){
        configs = Strings.isNullOrEmpty(config) ? new ArrayList<>() : GsonKit.parseList(config, ConfigVO.class);
    }

    /**
     * The single value of the config item with this name, or null when the site has no such item.
     */
    public OptionValue config(String name){
        ConfigVO configVO = find(name);
        if(configVO == null){
            return null;
        }
        return configVO.getValue();
    }

    /**
     * The options of the config group with this name, or null when the site has no such item.
     */
    public List<ConfigOptionVO> group(String name){
        ConfigVO configVO = find(name);
        if(configVO == null){
            return null;
        }
        return configVO.getOptions();
    }

    public boolean containTag(int position){
        return TagKit.contain(tag, position);
    }

    private ConfigVO find(String name){
        if(configs == null){
            return null;
        }
        for(ConfigVO configVO : configs){
            if(configVO.getName().equals(name)){
                return configVO;
            }
        }
        return null;
    }
}
