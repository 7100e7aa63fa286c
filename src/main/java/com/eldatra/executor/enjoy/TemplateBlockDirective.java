/*
 * Takes exactly one argument and keeps its text as the block id; any other argument count fails
 * template parsing with a ParseException.
 */
package com.eldatra.executor.enjoy;

import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.expr.ast.ExprList;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.ParseException;
import com.jfinal.template.stat.Scope;

public class TemplateBlockDirective extends Directive {

    /**
     * Holds the literal text of the single argument, set once by setExprList at parse time.
     */
    private String blockId;

    public TemplateBlockDirective() {
    }

    @Override
    public void setExprList(ExprList exprList) {
        if (exprList.length() != 1) {
            throw new ParseException("The parameter of #define directive can not be blank", location);
        }
        this.blockId = exprList.getFirstExpr().toString();
    }

    @Override
    public void exec(Env env, Scope scope, Writer writer) {

    }

}
