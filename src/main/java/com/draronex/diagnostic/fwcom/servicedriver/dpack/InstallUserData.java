/*
 * Public-field record of install data that round-trips through fastjson: toString yields its JSON
 * and fromString parses it back. Passed as the install notification object to
 * DiagnosticPackageServiceClient.install, this JSON is what gets Base64-encoded.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Date;

public class InstallUserData implements Serializable {

	public String CodeNo;
	public Integer SNID;
	public String ProductSN;
	public String ProductSNFixed;
	public String Version;
	public String FileName;
	public String FilePath;
	public String CategoryName;
	public String DestVersion;
	public String[] IncVersions;
	public String originVersion;
	public Integer CID;
	public Integer CCID;
	public Date AddTime;
	public Integer TypeId;
	public String ProKeyword;
	public String LanguageCode;
	public String SelName;
	public boolean partialUpdate;

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

	/**
	 * Returns null for null or empty input instead of parsing.
	 */
	public static InstallUserData fromString(String value) {
		if (TextUtils.isEmpty(value))
			return null;
		return JSON.parseObject(value, InstallUserData.class);
	}
}
