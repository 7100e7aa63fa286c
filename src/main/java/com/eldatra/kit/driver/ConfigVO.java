package com.eldatra.kit.driver;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A config item: type PRIVATE (0) holds one value, GROUP (1) a list of options.
 */
@Data
public class ConfigVO {
    private String name;
    private String title;
    private int type;
    private OptionValue value;
    private List<ConfigOptionVO> options;

    public void addOption(ConfigOptionVO optionVO) {
        if (options == null) {
            options = new ArrayList<>();
        }
        options.add(optionVO);
    }
}
