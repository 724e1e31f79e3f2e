package com.gallarel.template.object;

import java.util.Map;

/**
 * 功能描述：元素名称获取
 */

public interface WFElement {
    /**
     * 获取元素Id
     * @return String 元素Id
     */
    public String getId() ;
    
    /**
     * 设置元素Id
     * @param id 元素Id
     */
    public void setId(String id);    

    /**
     * 获取元素名称
     * @return String 元素名称
     */
    public String getName();
    
    /**
     * 设置元素名称
     * @param name 元素名称
     */
    public void setName(String name);
    
    /**
     * 返回元素描述
     * @return String 元素描述
     */
    
    public String getDescription();
    /**
     * 设置元素描述
     * 
     * @param description
     *            元素描述
     */
    public void setDescription(String description);

    /**
     * 获取拓展属性集合
     * @return Map 拓展属性集合
     */
    public Map getExtendedAttributes();
    
}
