package com.sylemex.ioc;

import java.util.ArrayList;
import java.util.List;

/**
 * The beans of the application, one instance each, in the order they were added.
 */
public class Ioc {

    private final List<Object> beans = new ArrayList<>();

    public void addBean(Object bean) {
        beans.add(bean);
    }

    public List<Object> getBeans() {
        return beans;
    }

}
