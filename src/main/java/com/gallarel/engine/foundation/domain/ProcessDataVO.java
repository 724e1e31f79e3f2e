/*
 * Gives a DataStruct the id of the process instance it belongs to.
 */
package com.gallarel.engine.foundation.domain;

import com.gallarel.api.data.ProcessData;

import java.io.Serializable;
import java.util.HashMap;

public class ProcessDataVO extends DataStruct implements ProcessData,Serializable {
    private String piid;

    public ProcessDataVO() {

    }

    public String getPiid() {
        return piid;
    }

    public void setPiid(String id) {
        this.piid = id;
    }

    @Override
    public Object clone() {
        ProcessDataVO cloneOne = new ProcessDataVO();
        cloneOne.setName(getName());
        cloneOne.setStructId(getStructId());
        cloneOne.setPiid(getPiid());

        // HashMap.clone copies the map but not its values, so the copy has its own entries yet
        // shares each member element object with the original.
        cloneOne.setMemberElement((HashMap) memberElements.clone());
        return cloneOne;
    }
}
