/*
 * Operations for clearing, storing, fetching and looking up IDM-to-package mappings.
 */
package com.draronex.appcore.ibm;

import com.draronex.appcore.database.IDMMappingModel;

import java.util.List;

public interface IIDM
{

    void clear();

    void synIBMDataToDatabase(List<IDMMappingModel> list);

    void getIBMNetConfigDatas();

    void selectIBMURI(String cotent);
}
