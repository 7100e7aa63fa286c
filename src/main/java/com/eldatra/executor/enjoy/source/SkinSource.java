/*
 * Drops the first character of the engine's file name and returns TemplateSourceDO.getSkin for it
 * under the given base path.
 */
package com.eldatra.executor.enjoy.source;

import com.jfinal.template.source.ISourceFactory;
import com.eldatra.executor.domain.TemplateSourceDO;

public class SkinSource implements ISourceFactory {

  @Override
  public TemplateSourceDO getSource(String baseTemplatePath, String fileName, String encoding) {
    fileName = fileName.substring(1);
    return TemplateSourceDO.getSkin(baseTemplatePath, fileName);
  }
}
