/*
 * Paging queries over archives and archive catalogs; callers pass an HQL WHERE fragment and an
 * ORDER BY clause, and each Json variant returns an array followed by paging fields, not a
 * complete object.
 */
package com.gallarel.client.foundation.mobile.archive.service;

import com.gallarel.api.util.Page;

public interface ArchiveService {
    /*
     * 查询符合filter的archives
     */
    public Page queryArchives(String filter, String order, int startNum, int pageSize);

    public String queryArchivesJson(String filter, String order, int startNum, int pageSize);
    
    public Page queryArchiveCatalogs(String filter, String order, int startNum, int pageSize);

    public String queryArchiveCatalogsJson(String filter, String order, int startNum, int pageSize);
}
