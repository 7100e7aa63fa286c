/*
 * Renders one named block of the current page inside a template element carrying the block id. On
 * the first call the block map for the page path is loaded and kept in the scope under "block",
 * and later calls that find it there reuse it. Paths containing the skin marker are read through
 * the skin lookup; all other paths use the template lookup.
 */
package com.eldatra.executor.enjoy;

import com.sylemex.kit.TemplateKit;
import com.jfinal.template.Directive;
import com.jfinal.template.Env;
import com.jfinal.template.expr.ast.ExprList;
import com.jfinal.template.io.Writer;
import com.jfinal.template.stat.ParseException;
import com.jfinal.template.stat.Scope;
import com.eldatra.executor.domain.ExtType;

import java.util.Map;

public class SculBlockDirective extends Directive {
    
    private String blockId;
    
    private static final String blockKey = "block";
    
    public SculBlockDirective() {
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
        
        // The scope must already hold path; a null path fails at the contains check.
        String path = (String) scope.get("path");
        
        Map<String, Object> blocks;
        Object blocksObj = scope.get(blockKey);
        
        if (null == blocksObj) {
            
            if (path.contains(ExtType.SKIN)) {
                // first segment after the skin marker is the skin id, the rest is the template path
                String[] paths = path.substring(ExtType.SKIN.length() + 1).split("/");
                int length = paths.length;
                String[] params = new String[length - 1];
                
                String skinId = paths[0];
                String name = paths[length - 1];
                // Trace: "_skin/s1/page/index.scul" loses its first six characters, leaving s1,
                // page and index.scul. The skinId is s1, the five-character extension is cut so
                // the last part becomes index.htm, and the lookup path is page/index.htm.
                name = name.substring(0, name.length() - 5);
                paths[length - 1] = name + "." + ExtType.HTM;
                
                for (int i = 1; i < length; i++) {
                    params[i - 1] = paths[i];
                }
                
                blocks = TemplateKit.getSkinBlocks(skinId, String.join("/", params));
            } else {
                blocks = TemplateKit.getTemplateBlocks(path);
            }
            scope.set(blockKey, blocks);
        } else {
            blocks = (Map<String, Object>) blocksObj;
        }
        
        // A missing map or an unknown block id writes nothing.
        if (null != blocks && blocks.containsKey(blockId)) {
            this.write(writer, "<template id=\"" + blockId + "\">" + blocks.get(blockId) + "</template>");
        }
    }
    
}
