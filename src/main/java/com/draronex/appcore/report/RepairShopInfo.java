/*
 * Serializable holder of the shop's contact and license fields, filled either field by field or by
 * copying them once from a UserProfile.
 */
package com.draronex.appcore.report;

import com.draronex.settings.UserProfile;

import java.io.Serializable;

/**
 * The repair shop a report comes from, taken from the user's profile.
 */
public class RepairShopInfo implements Serializable {
    public String company;
    public String address;
    public String tel;
    public String fax;
    public String email;
    public String website;
    public String contacts;
    public String license1;
    public String license2;
    public String license3;

    /**
     * Leaves every field null for the caller to fill.
     */
    public RepairShopInfo() {
    }

    /**
     * Values are read once here, so later changes to the profile do not reach this object.
     */
    public RepairShopInfo(UserProfile profile) {
        this.company = profile.getCompany();
        this.address = profile.getAddress();
        this.tel = profile.getTel();
        this.fax = profile.getFax();
        this.email = profile.getEmail();
        this.website = profile.getWebsite();
        this.contacts = profile.getContacts();
        this.license1 = profile.getLicense1();
        this.license2 = profile.getLicense2();
        this.license3 = profile.getLicense3();
    }
}
