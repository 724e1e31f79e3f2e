package com.gallarel.form.admin.process.service;

/**
 * Business process lookup: the template of a business flow is chosen by business type and
 * department. Implemented by the Spring bean of the business forms.
 */
public interface ProcessService {

    /**
     * The process template id (ptid) used for the business type bizType in department depId for
     * the process definition pdid, or null when none is set.
     */
    public String getBusinessPtid(String bizType, String depId, String pdid);
}
