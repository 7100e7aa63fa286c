/*
 * Writes a timestamp expression as a date string using DateKit's standard format.
 */
package com.eldatra.executor.enjoy;

import com.sylemex.kit.DateKit;
import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.expr.ast.Expr;
import com.jfinal.template.expr.ast.ExprList;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.Scope;

public class DateDirective extends Directive {

    private Expr val;

    @Override
    public void setExprList(ExprList exprList) {
        this.val = exprList.getFirstExpr();
    }

    @Override
    public void exec(Env env, Scope scope, Writer writer) {
        // The argument is evaluated against the scope on each render. A null value writes nothing,
        // and a value that is not a Long fails the cast.
        Object date = val.eval(scope);
        if (date != null) {
            this.write(writer, DateKit.toString((Long) date));
        }
    }

}
