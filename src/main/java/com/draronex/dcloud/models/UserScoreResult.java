package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 会员积分远程服务返回结果
 */
public class UserScoreResult extends ListFileResult.ObjectSummary implements Serializable {



}
