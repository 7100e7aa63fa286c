/*
 * Writes the shared library assets. With no argument it writes a stylesheet link and two script
 * tags; with an argument it writes only that file's URL under the lib folder. Local apps get
 * root-relative paths, and all other apps get the CDN host.
 */
package com.eldatra.executor.enjoy;

import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.expr.ast.ExprList;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.Scope;
import com.eldatra.ZenEnvironment;

public class LibDirective extends Directive {
    private final static String onlineLib = "<link rel=\"stylesheet\" href=\"//a.static-cdn.example/zeto/lib/bootstrap.min.css\"><script src=\"//a.static-cdn.example/zeto/lib/jquery.min.js\"></script><script src=\"//a.static-cdn.example/zeto/lib/bootstrap.min.js\"></script>";
    private final static String localLib = "<link rel=\"stylesheet\" href=\"/zeto/lib/bootstrap.min.css\"><script src=\"/zeto/lib/jquery.min.js\"></script><script src=\"/zeto/lib/bootstrap.min.js\"></script>";

    /**
     * Stays null unless an argument was given, in which case it holds the argument's text.
     */
    private String val = null;

    @Override
    public void setExprList(ExprList exprList) {
        if (exprList.length() > 0) {
            val = exprList.getFirstExpr().toString();
        }
    }

    @Override
    public void exec(Env env, Scope scope, Writer writer) {
        if (ZenEnvironment.isLocalApp()) {
            if (null == val) {
                this.write(writer, localLib);
            } else {
                // This writes a bare URL rather than a tag: val x.css gives "/zeto/lib/x.css", so
                // the template has to supply the surrounding markup.
                this.write(writer, "/zeto/lib/" + val);
            }
        } else {
            if (null == val) {
                this.write(writer, onlineLib);
            } else {
                this.write(writer, "//a.static-cdn.example/zeto/lib/" + val);
            }
        }
    }
}
