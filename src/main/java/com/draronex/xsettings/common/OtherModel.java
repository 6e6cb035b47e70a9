/*
 * Builds the fixed two-entry menu model, where each entry pairs an id constant with a drawable and
 * a localized label. getList returns clear, then reset, so each entry's index equals its id: 0 is
 * clear and 1 is reset.
 */
package com.draronex.xsettings.common;

import android.content.Context;

import com.draronex.xsettings.R;

import java.util.ArrayList;
import java.util.List;

public class OtherModel {
    public static final int id_clear = 0;
    public static final int id_reset = 1;
    public int id;
    public int img;
    public String text;

    public static List<OtherModel> getList(Context context){
        List<OtherModel> list =new ArrayList<OtherModel>();
        OtherModel _otherModel = new OtherModel();
        _otherModel.id = id_clear;
        _otherModel.img = R.drawable.img_clear;
        _otherModel.text =context.getResources().getString(R.string.text_clear);
        list.add(_otherModel);

        _otherModel = new OtherModel();
        _otherModel.id = id_reset;
        _otherModel.img = R.drawable.img_reset;
        _otherModel.text = context.getResources().getString(R.string.text_reset);
        list.add(_otherModel);

        return list;
    }
}
