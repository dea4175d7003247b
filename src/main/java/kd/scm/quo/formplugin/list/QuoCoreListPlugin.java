package kd.scm.quo.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 报价列表基本插件：列表插件的公共父类，与 QuoCoreEditPlugin 对应
 */
public class QuoCoreListPlugin extends AbstractListPlugin {
}
