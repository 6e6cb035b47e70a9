/*
 * Holds the state of a tire pressure monitoring screen. This covers the title and units, vehicle
 * choices, menus with their buttons, per-tire readings, learn and diagnose status, programming
 * progress, and two sets of sensor information. The nested classes are plain field holders with no
 * behavior of their own.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;

public class TpmsNewMessage implements Serializable {
    public String title;
    public int idBase;

    public int flag;

    public int pressureUnit;

    public int tempUnit;

    public int curMenuType;
    /**
     * carInfos holds year, make and model triples. menuItems and menus are separate arrays, and
     * menus pairs each menuType with its own buttons.
     */
    public CarInfo carInfos[];
    public MenuItem menuItems[];

    public TpmsMenu menus[];
    public TpmsTire tires[];

    /**
     * 点到“学习”时，是否是全盘匹配
     */
    public boolean  menuLearn;
    public String menuLearnTitle;
    public String menuLearnContent;
    //点到“诊断”时的传感器ID及对应的输tire
    public int  DTCNum;
    public int       DTCType; //是否有DTC，0-无DTC，1-有DTC
    //点到"编程"时的tire编程信息
    public int progInfoState;//  是0或1
    public String progInfo;
    public int progProc;
    public int progInfoTire;



    //诊断，正在诊断的tire和已经诊断完成的tire
    public int tireSelect;//正在诊断的tire
    public int Diagnosised;

    //一键编程的list内容
    public ProgItem[] progItems;
    //SensorInfo
    public SensorInfoOrig[] origs;
    public String sensorInfoTitleORIG;
    public SensorInfoDraronex[] sensorInfoXtools;
    public String sensorInfoTitleDRARONEX;

    public static class MenuItem implements Serializable {
        public int flagMenu;
        public int menuType;
        public String menuText;
    }

    public static class CarInfo {
        public String year;
        public String make;
        public String model;
    }

    /**
     * Most readings come as a text value paired with an int type field, such as pressure with
     * pressureType and batteryInfo with batteryType.
     */
    public static class TpmsTire implements Serializable {
        public int activeState;
        public String pressure;
        public int pressureType;
        public String batteryInfo;
        public int batteryType;
        public String bubbleInfo;
        public int bubbleType;
        public String OBDID;
        public int obdType;
        public String activeId;
        public int activeIdType;
        public String sensorInfoTemp;
        public String sensorInfoFreq;

        public String programSn;
        public String programID;
    }

    public static class TpmsMenu implements Serializable {
        public int menuType;
        public TpmsButton buttons[];
    }

    public static class TpmsButton implements Serializable {
        public int btnId;
        public String btnName;
        public boolean isEnabled;
    }

    public static class ProgItem {
        public String programSn;
        public String programID;
    }

    public static class MenuDiag implements Serializable {
        public int tireSel;
        public String obdIds[];
    }

    //点到"学习"时的tire及obdid
    public static class MenuLearn implements Serializable {
        public String obdId;
        public int obdIDType;
        public int activeIDType;
        public String btnName;
    }

    //点到"编程"时的tire及obdid
    public static class MenuProg implements Serializable {
        /**
         * Carries state, progInfo and progProc alongside the program list and tire indices,
         * matching the top-level progInfoState, progInfo and progProc fields.
         */
        public Program  programs[];
        public int state;
        public String progInfo;
        public int progProc;
        public int tire;
        public int tireSel;
    }

    public static class Program implements Serializable{
        public String programSn;
        public String programID;
    }

    //点"进入诊断（软件）后可以查看sensor信息"
    public static class SensorInfoOrig {
        public String sensorInfoKeyORIG;
        public String sensorInfoValueORIG;
    }

    public static class SensorInfoDraronex {
        public String sensorInfoKeyDRARONEX;
        public String sensorInfoValueDRARONEX;
    }

}
