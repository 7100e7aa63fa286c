/*
 * Loads a page template for the engine and injects the scul script, stylesheet and page data into
 * it. A name beginning with _skin is read as _skin, then a base, then a path, and is loaded
 * through TemplateKit.loadSkin. Any other name is loaded from the database for the current app.
 * Both results pass through mergeContent, and the returned source carries the rewritten file name.
 */
package com.eldatra.executor.enjoy.source;

import com.sylemex.kit.TemplateKit;
import com.jfinal.template.source.ISourceFactory;
import com.eldatra.ZenEnvironment;
import com.eldatra.executor.domain.TemplateSourceDO;
import com.eldatra.executor.enjoy.CdnDirective;

public class SculSource implements ISourceFactory {

  @Override
  public TemplateSourceDO getSource(String baseTemplatePath, String fileName, String encoding) {
    // Drops the first character of the engine's name. The rest must split into at least two
    // segments, so "/index.htm" becomes "index.htm", gives one segment and throws.
    fileName = fileName.substring(1);
    String[] path = fileName.split("/");
    int length = path.length;

    if(length<2){
      throw new RuntimeException("Template not found : " + fileName);
    }

    boolean isSkin;
    String content;
    if(path[0].equals("_skin")){
      if(length<3){
        throw new RuntimeException("Template not found : " + fileName);
      }
      String[] params = new String[length-2];
      baseTemplatePath = path[1];
      String name = path[length-1];
      // The last segment loses its final five characters and gains ".htm". For
      // "/_skin/blue/a/page.html" the base becomes "blue" and the file name becomes "a/page.htm".
      name = name.substring(0, name.length() - 5);
      path[length-1] = name + ".htm";
      for (int i = 2; i < length; i++) {
        params[i-2] = path[i];
      }
      isSkin = true;
      fileName = String.join("/", params);
      content = TemplateKit.loadSkin(baseTemplatePath, fileName);
    }else{
      isSkin = false;
      // The scul engine has no base path: a plain page is a template of the app, as its data is.
      content = TemplateKit.loadFromDB(fileName, ZenEnvironment.getAppName());
    }

    content = mergeContent(baseTemplatePath, fileName, isSkin, content);
    return new TemplateSourceDO(content, fileName);
  }

  private String mergeContent(String parent, String filename, boolean isSkin, String content){
    String cdn =  CdnDirective.getCDN();
    String data = TemplateKit.loadData(parent, filename, isSkin);

    // The snippet ends with the closing head tag, so replacing that tag keeps the head closed
    // after the inserted tags. Every occurrence is replaced.
    data = "<script src=\""+cdn+"/cms/js/scul.js\"></script>"+
            "<link type=\"text/css\" href=\""+cdn+"/cms/css/scul.css\" rel=\"Stylesheet\">"+
    "<script>var sculData="+data+";</script></head>";

    if(content==null){
      return "";
    }

    return content.replace("</head>", data).replace("</body>", "<div id=\"J_scul\"></div></body>");
  }
}
