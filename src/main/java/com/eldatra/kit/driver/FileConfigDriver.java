/*
 * Keeps the app's configuration list in one JSON file under the environment path and edits it
 * there. Each public method reads the current list from ZenEnvironment.getApp(), finds an entry by
 * name through get, and changes the list. It then hands the list to update, which rewrites the
 * whole file and reloads the app so the next read sees the change. The key and isApp arguments are
 * not read here.
 */
package com.eldatra.kit.driver;

import com.sylemex.kit.GsonKit;
import com.eldatra.ZenEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConfigDriver implements IConfigDriver {

    private static final Logger log = LoggerFactory.getLogger(FileConfigDriver.class);

    @Override
    public boolean add(String key, String name, String title, int type, boolean isApp) {
        List<ConfigVO> data = ZenEnvironment.getApp().getConfigs();
        // A name already there answers false and writes nothing.
        if(null != get(data,name)) return false;
        ConfigVO configVO = new ConfigVO();
        configVO.setType(type);
        configVO.setTitle(title);
        configVO.setName(name);
        // The app's list may be null when nothing is stored yet, so a fresh list is made to let
        // the first entry be written.
        if(null == data) data = new ArrayList<>();
        data.add(configVO);
        update(data);
        return true;
    }

    @Override
    public void set(String key, String name, OptionValue value, boolean isApp) {
        List<ConfigVO> data = ZenEnvironment.getApp().getConfigs();
        ConfigVO configVO = get(data,name);
        // A value is stored only on an existing entry of type PRIVATE; a missing name or a GROUP
        // entry leaves the file untouched.
        if(null == configVO || configVO.getType() != PRIVATE) return;
        configVO.setValue(value);
        update(data);
    }

    @Override
    public void set(String key, String name, ConfigOptionVO optionVO, boolean isApp) {
        List<ConfigVO> data = ZenEnvironment.getApp().getConfigs();
        ConfigVO configVO = get(data,name);
        // Appending one option needs an existing GROUP entry; otherwise nothing is written.
        if(null == configVO || configVO.getType() != GROUP) return;
        configVO.addOption(optionVO);
        update(data);
    }

    @Override
    public void set(String key, String name, List<ConfigOptionVO> optionVOS, boolean isApp) {
        List<ConfigVO> data = ZenEnvironment.getApp().getConfigs();
        ConfigVO configVO = get(data,name);
        // Replacing the whole option list creates the GROUP entry when the name is new, so this
        // overload always writes.
        if(null == configVO){
            configVO = new ConfigVO();
            configVO.setType(GROUP);
            configVO.setName(name);
            configVO.setOptions(optionVOS);
            if(null == data) data = new ArrayList<>();
            data.add(configVO);
        }else{
            configVO.setOptions(optionVOS);
        }
        update(data);
    }

    @Override
    public void remove(String key, String name, boolean isApp) {
        List<ConfigVO> data = ZenEnvironment.getApp().getConfigs();
        ConfigVO configVO = get(data,name);
        // Only the first item with this name is removed.
        if(null != configVO) data.remove(configVO);
        // The file is rewritten and the app reloaded even when no entry matched.
        update(data);
    }

    private ConfigVO get(List<ConfigVO> configs, String name){
        if(null == configs) return null;
        for(ConfigVO configVO : configs){
            // Names are compared case-sensitively and the first match is returned.
            if(configVO.getName().equals(name)) return configVO;
        }
        return null;
    }

    private void update(List<ConfigVO> data){
        // The path is fixed, so every key value shares the one config/app.config file.
        String path = ZenEnvironment.getPath() + "/config/app.config";
        File file = new File(path);
        try{
            // The old file is deleted and recreated before writing; an IOException is only logged,
            // and the reload below runs either way.
            if(file.exists()) file.delete();
            file.createNewFile();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(GsonKit.stringify(data));
            }
        }catch (IOException e){
            log.error("file error", e);
        }
        ZenEnvironment.getApp().reload();
    }


}
