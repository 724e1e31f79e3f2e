/*
 * Holds eight extended-attribute slots, lettered A through H, each made of three independent
 * strings: a mapping, a default value and a name. Every field starts null and changes only through
 * its plain setter, which does no checking, so null or empty input reads back unchanged. No getter
 * falls back to another field, so an unset mapping is not filled from its default.
 */
package com.gallarel.template.object;

import java.io.Serializable;

/**
 * 功能描述：扩展属性元素类对象
 * 参数描述：无
 */
public class ExAttributesEle implements Serializable {
    /**
     * Mapping strings for slots A to H; each letter's mapping, default value and name are stored
     * separately and nothing ties them together.
     */
    private String exAttrAMapping;

    private String exAttrBMapping;

    private String exAttrCMapping;

    private String exAttrDMapping;

    private String exAttrEMapping;

    private String exAttrFMapping;

    private String exAttrGMapping;

    private String exAttrHMapping;

    /**
     * Default values for slots A to H, kept apart from the mappings; this class never applies them
     * itself.
     */
    private String exAttrADefaultValue;

    private String exAttrBDefaultValue;

    private String exAttrCDefaultValue;

    private String exAttrDDefaultValue;

    private String exAttrEDefaultValue;

    private String exAttrFDefaultValue;

    private String exAttrGDefaultValue;

    private String exAttrHDefaultValue;

    /**
     * Names for slots A to H; no uniqueness is enforced, so two slots may carry the same name.
     */
    private String exAttrAName;

    private String exAttrBName;

    private String exAttrCName;

    private String exAttrDName;

    private String exAttrEName;

    private String exAttrFName;

    private String exAttrGName;

    private String exAttrHName;

    /**
     * Returns the stored mapping as set, or null if it was never set; the slot's default value is
     * not consulted.
     */
    public String getExAttrAMapping() {
        return exAttrAMapping;
    }

    /**
     * Overwrites any earlier mapping; passing null returns the slot to its initial state.
     */
    public void setExAttrAMapping(String exAttrAMapping) {
        this.exAttrAMapping = exAttrAMapping;
    }

    public String getExAttrBMapping() {
        return exAttrBMapping;
    }

    public void setExAttrBMapping(String exAttrBMapping) {
        this.exAttrBMapping = exAttrBMapping;
    }

    public String getExAttrCMapping() {
        return exAttrCMapping;
    }

    public void setExAttrCMapping(String exAttrCMapping) {
        this.exAttrCMapping = exAttrCMapping;
    }

    public String getExAttrDMapping() {
        return exAttrDMapping;
    }

    public void setExAttrDMapping(String exAttrDMapping) {
        this.exAttrDMapping = exAttrDMapping;
    }

    public String getExAttrEMapping() {
        return exAttrEMapping;
    }

    public void setExAttrEMapping(String exAttrEMapping) {
        this.exAttrEMapping = exAttrEMapping;
    }

    public String getExAttrFMapping() {
        return exAttrFMapping;
    }

    public void setExAttrFMapping(String exAttrFMapping) {
        this.exAttrFMapping = exAttrFMapping;
    }

    public String getExAttrGMapping() {
        return exAttrGMapping;
    }

    public void setExAttrGMapping(String exAttrGMapping) {
        this.exAttrGMapping = exAttrGMapping;
    }

    public String getExAttrHMapping() {
        return exAttrHMapping;
    }

    public void setExAttrHMapping(String exAttrHMapping) {
        this.exAttrHMapping = exAttrHMapping;
    }

    /**
     * Returns only the default stored for slot A; how it is used is left to the caller.
     */
    public String getExAttrADefaultValue() {
        return exAttrADefaultValue;
    }

    /**
     * Accepts any string, including an empty one, without trimming it or checking it against the
     * mapping.
     */
    public void setExAttrADefaultValue(String exAttrADefaultValue) {
        this.exAttrADefaultValue = exAttrADefaultValue;
    }

    public String getExAttrBDefaultValue() {
        return exAttrBDefaultValue;
    }

    public void setExAttrBDefaultValue(String exAttrBDefaultValue) {
        this.exAttrBDefaultValue = exAttrBDefaultValue;
    }

    public String getExAttrCDefaultValue() {
        return exAttrCDefaultValue;
    }

    public void setExAttrCDefaultValue(String exAttrCDefaultValue) {
        this.exAttrCDefaultValue = exAttrCDefaultValue;
    }

    public String getExAttrDDefaultValue() {
        return exAttrDDefaultValue;
    }

    public void setExAttrDDefaultValue(String exAttrDDefaultValue) {
        this.exAttrDDefaultValue = exAttrDDefaultValue;
    }

    public String getExAttrEDefaultValue() {
        return exAttrEDefaultValue;
    }

    public void setExAttrEDefaultValue(String exAttrEDefaultValue) {
        this.exAttrEDefaultValue = exAttrEDefaultValue;
    }

    public String getExAttrFDefaultValue() {
        return exAttrFDefaultValue;
    }

    public void setExAttrFDefaultValue(String exAttrFDefaultValue) {
        this.exAttrFDefaultValue = exAttrFDefaultValue;
    }

    public String getExAttrGDefaultValue() {
        return exAttrGDefaultValue;
    }

    public void setExAttrGDefaultValue(String exAttrGDefaultValue) {
        this.exAttrGDefaultValue = exAttrGDefaultValue;
    }

    public String getExAttrHDefaultValue() {
        return exAttrHDefaultValue;
    }

    public void setExAttrHDefaultValue(String exAttrHDefaultValue) {
        this.exAttrHDefaultValue = exAttrHDefaultValue;
    }

    /**
     * Returns the name for slot A exactly as stored, with case and whitespace untouched.
     */
    public String getExAttrAName() {
        return exAttrAName;
    }

    /**
     * Replacing the name leaves slot A's mapping and default value as they were.
     */
    public void setExAttrAName(String exAttrAName) {
        this.exAttrAName = exAttrAName;
    }

    public String getExAttrBName() {
        return exAttrBName;
    }

    public void setExAttrBName(String exAttrBName) {
        this.exAttrBName = exAttrBName;
    }

    public String getExAttrCName() {
        return exAttrCName;
    }

    public void setExAttrCName(String exAttrCName) {
        this.exAttrCName = exAttrCName;
    }

    public String getExAttrDName() {
        return exAttrDName;
    }

    public void setExAttrDName(String exAttrDName) {
        this.exAttrDName = exAttrDName;
    }

    public String getExAttrEName() {
        return exAttrEName;
    }

    public void setExAttrEName(String exAttrEName) {
        this.exAttrEName = exAttrEName;
    }

    public String getExAttrFName() {
        return exAttrFName;
    }

    public void setExAttrFName(String exAttrFName) {
        this.exAttrFName = exAttrFName;
    }

    public String getExAttrGName() {
        return exAttrGName;
    }

    public void setExAttrGName(String exAttrGName) {
        this.exAttrGName = exAttrGName;
    }

    /**
     * Last of the eight name getters; there is no slot beyond H and no indexed access across
     * slots.
     */
    public String getExAttrHName() {
        return exAttrHName;
    }

    /**
     * Like every setter here, this only assigns the field; nothing is synchronized, so concurrent
     * writers need outside coordination.
     */
    public void setExAttrHName(String exAttrHName) {
        this.exAttrHName = exAttrHName;
    }

}
