/*
 * Carries one request's parameters and user, which the constructor sets once. An application id
 * and URL are attached afterwards through setters that return the request, so the calls can be
 * chained.
 */
package com.eldatra;

import com.eldatra.domain.ZenUser;

import java.io.Serializable;

/**
 * 请求
 *
 */
public class ZenRequest implements Serializable {

    private static final long serialVersionUID = -8246047434925867016L;

    /**
     * 请求参数
     */
    private ZenData params;

    /**
     * 用户信息
     */
    private ZenUser user;

    /**
     * 应用ID
     */
    private Long appId;

    private String url;

    public ZenRequest(ZenUser user, ZenData data) {
        this.user = user;
        this.params = data;
    }

    public String getUrl(){
        return this.url;
    }

    public ZenRequest setUrl(String url){
        this.url = url;
        return this;
    }

    public Long getAppId(){
        return this.appId;
    }

    public ZenRequest setAppId(Long appId){
        this.appId = appId;
        return this;
    }

    public ZenData getParams(){
        return this.params;
    }

    public ZenUser getUser(){
        return this.user;
    }

    /**
     * Only params and user are checked, so a valid request may still have a null appId or url.
     */
    public boolean isValid(){
        return this.params != null && this.user != null;
    }
}
