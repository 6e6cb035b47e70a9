package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * 为诊断数据文件评分: the file (its object name, as listed) and the user's score.
 */
public class UserScoreParameter implements Serializable {
    public String url;
    public String openid;
    public Integer score;
}
