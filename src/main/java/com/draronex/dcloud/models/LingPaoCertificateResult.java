/*
 * Holds a cert, its pass value and an expiry text. isCertificateValid accepts them only when all
 * three are non-empty and the expiry lies more than one day ahead.
 */
package com.draronex.dcloud.models;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LingPaoCertificateResult implements Serializable {
    public String cert;
    public String pass;
    public String notAfter;

    public boolean isCertificateValid() {
        if (TextUtils.isEmpty(cert) || TextUtils.isEmpty(pass)
                || TextUtils.isEmpty(notAfter)) {
            return false;
        }
        try {
            // notAfter must follow yyyy-MM-dd HH:mm:ss and is read in the device's default time
            // zone; a ParseException is printed and the method returns false.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(notAfter);
            long nowTime = System.currentTimeMillis();
            // 24*60*60*1000 is 86,400,000 ms, one day. An expiry 30 hours ahead returns true; 20
            // hours ahead or already past returns false.
            if (date.getTime() - nowTime > 24 * 60 * 60 * 1000) {
                return true;
            }
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
