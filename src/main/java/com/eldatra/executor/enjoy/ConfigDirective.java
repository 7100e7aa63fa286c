/*
 * Writes the configuration value named by the directive's single argument, looked up through
 * ConfigKit on every render.
 */
package com.eldatra.executor.enjoy;

import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.expr.ast.ExprList;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.ParseException;
import com.jfinal.template.stat.Scope;
import com.eldatra.kit.ConfigKit;

public class ConfigDirective extends Directive {

    private String name;

    public ConfigDirective() {

    }

    @Override
    public void setExprList(ExprList exprList) {
        // Exactly one argument is required, and its text, not an evaluated value, becomes the
        // lookup key.
        if (exprList.length() != 1) {
            throw new ParseException("The parameter of #define directive can not be blank", location);
        }
        this.name = exprList.getFirstExpr().toString();
    }

    @Override
    public void exec(Env env, Scope scope, Writer writer) {

        String val = ConfigKit.get(name);

        this.write(writer, val);
    }

}
