/*
 * Writes the static asset host for the running environment, either alone or joined with the app
 * name and the directive's argument. The checks run in a fixed order (online, dev, daily), and
 * anything else falls back to the pre host. A local app writes an empty string whatever the
 * argument.
 */
package com.eldatra.executor.enjoy;

import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.expr.ast.ExprList;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.Scope;
import com.eldatra.ZenEnvironment;

public class CdnDirective extends Directive {

    private final static String onlineDomain = "//a.static-cdn.example";
    private final static String dailyCDN = "//cdn-daily.static-cdn.example";
    private final static String devCDN = "//cdn-dev.static-cdn.example";
    private final static String preCDN = "//cdn.pre.staging-cdn.example";
    /**
     * Holds the argument's text from parse time; null means the directive was written without an
     * argument.
     */
    private String val = null;

    public String getDomain() {
        return getCDN();
    }

    /**
     * Online is checked before dev and dev before daily, so when several flags hold, the earliest
     * check decides.
     */
    public static String getCDN() {
        if (ZenEnvironment.isOnline()) {
            return onlineDomain;
        }
        if (ZenEnvironment.isDev()) {
            return devCDN;
        }
        if (ZenEnvironment.isDaily()) {
            return dailyCDN;
        }
        return preCDN;
    }

    /**
     * Only the online URL carries the tag. With app shop, tag t1 and val a.js, online gives the
     * online host plus "/shop/t1/a.js", while dev gives the dev host plus "/shop/a.js".
     */
    public String getDomain(String val) {
        if (ZenEnvironment.isOnline()) {
            return onlineDomain + "/" + ZenEnvironment.getAppName() + "/" + ZenEnvironment.getTag() + "/" + val;
        }

        if (ZenEnvironment.isDev()) {
            return devCDN + "/" + ZenEnvironment.getAppName() + "/" + val;
        }
        if (ZenEnvironment.isDaily()) {
            return dailyCDN + "/" + ZenEnvironment.getAppName() + "/" + val;
        }
        return preCDN + "/" + ZenEnvironment.getAppName() + "/" + val;
    }

    @Override
    public void setExprList(ExprList exprList) {
        if (exprList.length() > 0) {
            val = exprList.getFirstExpr().toString();
        }
    }


    @Override
    public void exec(Env env, Scope scope, Writer writer) {
        if (ZenEnvironment.isLocalApp()) {
            this.write(writer, "");
        } else {
            if (null == val) {
                this.write(writer, getDomain());
            } else {
                this.write(writer, getDomain(val));
            }
        }
    }

}
