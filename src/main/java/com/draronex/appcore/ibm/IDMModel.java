/*
 * Extends a stored IDM mapping with a base URL and sid, builds a link from them, and checks that
 * every part is present.
 */
package com.draronex.appcore.ibm;

import android.text.TextUtils;

import com.draronex.appcore.database.IDMMappingModel;

public class IDMModel extends IDMMappingModel
{
    public boolean isDisplayIcon = false;
    public String url;
    //拼接参数信息
    public String headUrl;
    public String sid;

    /**
     * Joins fields unencoded: headUrl "h", packid "p", idm "i", sid "s" give
     * "h?packid=p&idm=i&sid=s".
     */
    public String toUrl()
    {
        return headUrl + "?" + "packid=" + packid +
                "&" + "idm=" + idm + "&" + "sid=" + sid;
    }

    /**
     * True only when all four parts are non-empty.
     */
    public boolean toIconIsDisplay()
    {
        if (TextUtils.isEmpty(headUrl))
        {
            return false;
        }
        if (TextUtils.isEmpty(packid))
        {
            return false;
        }
        if (TextUtils.isEmpty(idm))
        {
            return false;
        }
        if (TextUtils.isEmpty(sid))
        {
            return false;
        }
        return true;
    }

}
