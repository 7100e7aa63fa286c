/*
 * Drops the name's first character and returns TemplateSourceDO.get with the base path. Without a
 * base path, the rest must have at least two slash-separated segments.
 */
package com.eldatra.executor.enjoy.source;

import com.jfinal.template.source.ISourceFactory;
import com.eldatra.executor.domain.TemplateSourceDO;

public class TemplateSource implements ISourceFactory {

  @Override
  public TemplateSourceDO getSource(String baseTemplatePath, String fileName, String encoding) {
    fileName = fileName.substring(1);

    if(baseTemplatePath==null) {
      String[] path = fileName.split("/");
      int length = path.length;

      if (length < 2) {
        throw new RuntimeException("Template not found : " + fileName);
      }
    }
    return TemplateSourceDO.get(baseTemplatePath, fileName);
  }
}
