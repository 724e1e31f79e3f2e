/*
 * Static shortcuts into MFormContext and DataObjectHelper: fetch a named service cast to
 * DataService, create an empty data object for an entity, and return the current user, which is
 * null when the context has none.
 */
package com.gallarel.client.foundation.common.helper;

import com.gallarel.api.identity.MFUser;
import com.gallarel.commonservice.data.DataService;
import com.gallarel.form.api.MFormContext;
import com.gallarel.form.util.DataObjectHelper;

import commonj.sdo.DataObject;

public class CommonServiceHelper {

    public static DataService getService(String serviceName) {
        DataService dataService = (DataService) MFormContext.getService(serviceName);
        return dataService;
    }

    public static DataObject createDataObject(String entityName) {
        DataObject dataObject = DataObjectHelper.getDataObjectOfEntity(entityName);
        return dataObject;
    }

    public static MFUser getUser() {
        MFUser curUser = MFormContext.getUser();
        if (curUser != null) {
            return curUser;
        } else {
            return null;
        }
    }
}
