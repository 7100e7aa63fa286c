/*
 * Gets the current request and its user, then merges query pairs from the URI into the request's
 * parameter data. A target whose URL contains .do goes to the do executor; every other target goes
 * to the storage engine.
 */
package com.eldatra.executor.enjoy;

import com.sylemex.mvc.WebContext;
import com.sylemex.mvc.http.Request;
import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.expr.ast.ExprList;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.ParseException;
import com.jfinal.template.stat.Scope;
import com.eldatra.Zen;
import com.eldatra.ZenData;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.ZenStorageEngine;
import com.eldatra.executor.DoExecutor;
import com.eldatra.util.RequestUtil;

/**
 * #datasource(var, uri) runs a storage or .do call during rendering and binds the result's data to var in
 * the scope.
 */
public class ApiDirective extends Directive {

    /**
     * Both hold the literal text of the arguments, fixed at parse time; the URI is not evaluated
     * as an expression, so it is the same on every render.
     */
    private String varName;
    private String uri;

    private ZenStorageEngine zenStorageEngine;
    private DoExecutor doAction;

    /**
     * The engines are looked up once per directive instance and reused on every exec call.
     */
    public ApiDirective() {
        zenStorageEngine = Zen.getStorageEngine();
        doAction = Zen.getDoAction();
    }

    @Override
    public void setExprList(ExprList exprList) {
        // Exactly two arguments are required, the variable name first and the URI second; any
        // other count fails parsing.
        if (exprList.length() != 2) {
            throw new ParseException("The parameter of #define directive can not be blank", location);
        }
        this.varName = exprList.getFirstExpr().toString();
        this.uri = exprList.getLastExpr().toString();
    }

    private static final String doActionExt = ".do";

    @Override
    public void exec(Env env, Scope scope, Writer writer) {
        WebContext context = WebContext.get();
        Request request = context.getRequest();

        // get user
        ZenUser user = RequestUtil.getUser(request);

        // A question mark at index 0 does not start a query because idx must be above 0; for
        // "?a=1" the whole string becomes the url.
        int idx = uri.indexOf("?");
        String url;

        ZenData data = request.parameters();
        if (idx > 0) {
            url = uri.substring(0, idx);
            String queryStr = uri.substring(idx + 1);
            String[] params = queryStr.split("&");
            for (String param : params) {
                // Only pairs that split into exactly two parts are added, so "a=1&b&c=2=3" adds
                // just a=1. Values are put as raw text, with no URL decoding.
                String[] kv = param.split("=");
                if (kv.length == 2) {
                    data.put(kv[0], kv[1]);
                }
            }
        } else {
            url = uri;
        }

        ZenResult r;
        // The test uses contains, and then the last three characters are cut; "/user/list.do"
        // becomes "/user/list" before dispatch.
        if (url.contains(doActionExt)) {
            url = url.substring(0, url.length() - 3);
            r = doAction.execute(request, context.getResponse(), url, data, user, false);
        } else {
            r = zenStorageEngine.execute(url, data, user);
        }
        // Only the data part of the result is stored, under the name given as the first argument.
        scope.getData().put(varName, r.getData());
    }

}
