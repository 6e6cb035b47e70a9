/*
 * Decodes a binary TPMS screen description from each incoming SharedMessage body into a
 * TpmsNewMessage, serializes it to JSON with code 43 and posts it to the front end. The body is
 * read in one fixed order: header bytes, menu items, menus with their buttons, tires, DTC and
 * programming status, program items, optional learn text, two sensor key/value tables and car
 * infos. The last parsed message and the last user input are kept in fields. onUserInput rewrites
 * that message and sends it back to DAVM, or unlocks the context directly. After each parse, a
 * completed activation or programming state triggers an unlock, and the isActivate flag decides
 * whether later input is sent at all.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.diagnosis.message.TpmsNewMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.Date;

public class PtTpmsNewProcessor extends DiagnosisProcessor {

    /**
     * Holds the message most recently parsed by onProcess. onUserInput reuses its header and body
     * as the reply, so onProcess must have run before any user input arrives.
     */
    private SharedMessage lastSharedMessage;
    ByteUtils.Finder finder = null;
    /**
     * Pending input that onProcess uses for the unlock key once activation completes, then
     * consumes.
     */
    private UserInput lastinput;
    /**
     * Recomputed by every onProcess. While it is true, onUserInput only records the input and
     * neither sends nor unlocks.
     */
    boolean isActivate = false;

    protected PtTpmsNewProcessor(ProcessorContext context, int ptType) {
        super(context, ptType);
    }

    @Override
    protected void onEnter(int prevType) {
    }

    @Override
    protected void onExit(int nextType) {
    }

    @Override
    protected void onProcess(DAVMServiceClient client, SharedMessage message, DAVMNotification davmNotification) {
        lastSharedMessage = message;
        // A fresh finder is created per message and starts at the body index, so the header bytes
        // are never read as body fields.
        finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());

        int flag = message.getHeader().getFixedHeader().getFlag();
        TpmsNewMessage tpmsNewMessage = new TpmsNewMessage();
        tpmsNewMessage.flag = flag;

        // Every read below follows strict wire order, so moving or skipping one read shifts all
        // later fields. Masking with 0xFF turns the signed byte into 0..255; for example, byte
        // 0xF0 becomes 240 rather than -16.
        int curMenuType = (finder.nextByte() & 0xFF);
        int idBase = (finder.nextByte() & 0xFF);
        int pressureUnit = (finder.nextByte() & 0xFF);
        int tempUnit = (finder.nextByte() & 0xFF);
        int tireSelect = (finder.nextByte() & 0xFF);

        tpmsNewMessage.curMenuType = curMenuType;
        tpmsNewMessage.idBase = idBase;
        tpmsNewMessage.pressureUnit = pressureUnit;
        tpmsNewMessage.tempUnit = tempUnit;
        tpmsNewMessage.tireSelect = tireSelect;

        // A count byte precedes each list, so a list holds at most 255 entries, and a count of 0
        // yields an empty array rather than null.
        int menuItemNum = (finder.nextByte() & 0xFF);
        tpmsNewMessage.menuItems = new TpmsNewMessage.MenuItem[menuItemNum];
        for (int i = 0; i < menuItemNum; i++) {
            int itemMenuType = (finder.nextByte() & 0xFF);
            String menu_text = finder.nextCString("UTF-8");
            int flagMenu = (finder.nextByte() & 0xFF);

            tpmsNewMessage.menuItems[i] = new TpmsNewMessage.MenuItem();
            tpmsNewMessage.menuItems[i].menuType = itemMenuType;
            tpmsNewMessage.menuItems[i].menuText = menu_text;
            tpmsNewMessage.menuItems[i].flagMenu = flagMenu;
        }

        int menuNum = (finder.nextByte() & 0xFF);
        tpmsNewMessage.menus = new TpmsNewMessage.TpmsMenu[menuNum];
        for (int i = 0; i < menuNum; i++) {
            int menuType = (finder.nextByte() & 0xFF);
            tpmsNewMessage.menus[i] = new TpmsNewMessage.TpmsMenu();
            tpmsNewMessage.menus[i].menuType = menuType;
            // The button count is read per menu, so each menu carries its own nested button list
            // right after its type byte.
            int buttonsNum = (finder.nextByte() & 0xFF);
            tpmsNewMessage.menus[i].buttons = new TpmsNewMessage.TpmsButton[buttonsNum];
            for (int j = 0; j < buttonsNum; j++) {
                String btnName = finder.nextCString("UTF-8");
                // The value returned by nextInt is cast to int, which keeps only its low 32 bits.
                int btnId = (int) finder.nextInt();
                // Any nonzero byte counts as enabled; masking is not needed because the value is
                // only compared with zero.
                boolean isEnable = finder.nextByte() != 0;

                TpmsNewMessage.TpmsButton tpmsButton = new TpmsNewMessage.TpmsButton();
                tpmsButton.btnName = btnName;
                tpmsButton.btnId = btnId;
                tpmsButton.isEnabled = isEnable;

                tpmsNewMessage.menus[i].buttons[j] = tpmsButton;
            }
        }

        int tiresNumer = (finder.nextByte() & 0xFF);
        tpmsNewMessage.tires = new TpmsNewMessage.TpmsTire[tiresNumer];
        for (int i = 0; i < tiresNumer; i++) {
            // Each tire takes 15 consecutive fields. Bubble type comes before bubble info, which
            // is the reverse of the battery info/type order.
            int activeStat = (finder.nextByte() & 0xFF);
            String activeID = finder.nextCString("UTF-8");
            int activeIDType = (finder.nextByte() & 0xFF);
            String obdid = finder.nextCString("UTF-8");
            int obdtype = (finder.nextByte() & 0xFF);
            String programid = finder.nextCString("UTF-8");
            String programsn = finder.nextCString("UTF-8");
            String pressure = finder.nextCString("UTF-8");
            int presstype = (finder.nextByte() & 0xFF);
            String sensorinfofreq = finder.nextCString("UTF-8");
            String sensorinfotemp = finder.nextCString("UTF-8");
            String batteryinfo = finder.nextCString("UTF-8");
            int batterytype = (finder.nextByte() & 0xFF);
            int bubbletype = (finder.nextByte() & 0xFF);
            String bubbleinfo = finder.nextCString("UTF-8");

            tpmsNewMessage.tires[i] = new TpmsNewMessage.TpmsTire();
            tpmsNewMessage.tires[i].activeState = activeStat;
            tpmsNewMessage.tires[i].activeId = activeID;
            tpmsNewMessage.tires[i].activeIdType = activeIDType;
            tpmsNewMessage.tires[i].OBDID = obdid;
            tpmsNewMessage.tires[i].obdType = obdtype;
            tpmsNewMessage.tires[i].programID = programid;
            tpmsNewMessage.tires[i].programSn = programsn;
            tpmsNewMessage.tires[i].pressure = pressure;
            tpmsNewMessage.tires[i].pressureType = presstype;
            tpmsNewMessage.tires[i].sensorInfoFreq = sensorinfofreq;
            tpmsNewMessage.tires[i].sensorInfoTemp = sensorinfotemp;
            tpmsNewMessage.tires[i].batteryInfo = batteryinfo;
            tpmsNewMessage.tires[i].batteryType = batterytype;
            tpmsNewMessage.tires[i].bubbleType = bubbletype;
            tpmsNewMessage.tires[i].bubbleInfo = bubbleinfo;
        }

        // These status fields are read here to keep wire order but are stored on the message only
        // after the program items and learn block. DTCNum is stored as a value only and is not
        // used as a loop count.
        int Diagnosised = (finder.nextByte() & 0xFF);
        int DTCNum = (finder.nextByte() & 0xFF);
        int DTCType = (finder.nextByte() & 0xFF);
        int progInfoTire = (finder.nextByte() & 0xFF);
        int progInfoState = (finder.nextByte() & 0xFF);
        String progInfo = finder.nextCString("UTF-8");
        int progProc = (finder.nextByte() & 0xFF);

        int progItemNum = (finder.nextByte() & 0xFF);
        tpmsNewMessage.progItems = new TpmsNewMessage.ProgItem[progItemNum];
        for (int i = 0; i < progItemNum; i++) {
            String programid = finder.nextCString("UTF-8");
            String programsn = finder.nextCString("UTF-8");

            tpmsNewMessage.progItems[i] = new TpmsNewMessage.ProgItem();
            tpmsNewMessage.progItems[i].programID = programid;
            tpmsNewMessage.progItems[i].programSn = programsn;
        }
        // Only byte value 1 means true, so 2 reads as false. When the flag is false, no title or
        // content strings are read and both fields stay null.
        boolean menuLearn = (finder.nextByte() & 0xFF) == 1;
        tpmsNewMessage.menuLearn = menuLearn;

        if (menuLearn) {
            String menuLearnTitle = finder.nextCString("UTF-8");
            String menuLearnContent = finder.nextCString("UTF-8");
            tpmsNewMessage.menuLearnTitle = menuLearnTitle;
            tpmsNewMessage.menuLearnContent = menuLearnContent;
        }
        tpmsNewMessage.DTCNum = DTCNum;
        tpmsNewMessage.DTCType = DTCType;
        tpmsNewMessage.progInfoTire = progInfoTire;
        tpmsNewMessage.progInfoState = progInfoState;
        tpmsNewMessage.progInfo = progInfo;
        tpmsNewMessage.progProc = progProc;
        tpmsNewMessage.Diagnosised = Diagnosised;

        // The title string comes before its own count byte, so the table reads as a title, then a
        // count, then key/value string pairs.
        tpmsNewMessage.sensorInfoTitleORIG = finder.nextCString("UTF-8");
        int orignum = (finder.nextByte() & 0xFF);
        tpmsNewMessage.origs = new TpmsNewMessage.SensorInfoOrig[orignum];
        for (int i = 0; i < orignum; i++) {
            String sensorInfoKeyOrig = finder.nextCString("UTF-8");
            String sensorInfoValueOrig = finder.nextCString("UTF-8");

            tpmsNewMessage.origs[i] = new TpmsNewMessage.SensorInfoOrig();
            tpmsNewMessage.origs[i].sensorInfoKeyORIG = sensorInfoKeyOrig;
            tpmsNewMessage.origs[i].sensorInfoValueORIG = sensorInfoValueOrig;
        }

        // The second sensor table uses the same layout: a title, a count, then key/value pairs. It
        // is stored in the sensorInfoXtools array.
        String sensorInfoTitleDraroNexValue = finder.nextCString("UTF-8");
        tpmsNewMessage.sensorInfoTitleDRARONEX = sensorInfoTitleDraroNexValue;

        int draroNexNum = (finder.nextByte() & 0xFF);
        tpmsNewMessage.sensorInfoXtools = new TpmsNewMessage.SensorInfoDraronex[draroNexNum];
        for (int i = 0; i < draroNexNum; i++) {
            String key = finder.nextCString("UTF-8");
            String value = finder.nextCString("UTF-8");

            tpmsNewMessage.sensorInfoXtools[i] = new TpmsNewMessage.SensorInfoDraronex();
            tpmsNewMessage.sensorInfoXtools[i].sensorInfoKeyDRARONEX = key;
            tpmsNewMessage.sensorInfoXtools[i].sensorInfoValueDRARONEX = value;
        }

        // Each car info entry is exactly three strings, in make, model, year order.
        int carinfosize = (finder.nextByte() & 0xFF);
        tpmsNewMessage.carInfos = new TpmsNewMessage.CarInfo[carinfosize];
        for (int i = 0; i < carinfosize; i++) {

            tpmsNewMessage.carInfos[i] = new TpmsNewMessage.CarInfo();
            tpmsNewMessage.carInfos[i].make = finder.nextCString("UTF-8");
            tpmsNewMessage.carInfos[i].model = finder.nextCString("UTF-8");
            tpmsNewMessage.carInfos[i].year = finder.nextCString("UTF-8");
        }
        // The message is posted before the unlock check, so the front end gets every parsed state
        // whether or not an unlock follows.
        postDiagnosticMessageToFrontEnd(tpmsNewMessage);

        // The flag is reset on each message, so it reflects only the tires in the current body.
        isActivate = false;
        if (tpmsNewMessage.tires.length > 0) {
            for (int i = 0; i < tpmsNewMessage.tires.length; i++) {
                // Only the low nibble is compared: activeState 0x21 gives 1 and counts as
                // activated, while 0x12 gives 2 and does not.
                if ((tpmsNewMessage.tires[i].activeState & 0x0F) == 1) {
                    isActivate = true;
                    break;
                }
            }
        }
        // progInfoState gets the same low-nibble test, so a state of 0x31 also satisfies it.
        if (((tpmsNewMessage.progInfoState & 0x0F) == 1) || isActivate) {
            //气门编程完成或者激活胎压完成
            if (!isActivate) {
                // Programming finished without an activated tire always unlocks with the fixed key
                // 65529.
                getContext().unlock(65529);
            } else {
                // On activation, a still-valid pending input supplies the unlock key and is then
                // consumed so the same input cannot unlock twice. Otherwise 65529 is used.
                if (lastinput != null && lastinput.isValid()) {
                    getContext().unlock(lastinput.getKey());
                    lastinput.consume();
                } else {
                    getContext().unlock(65529);
                }
            }
        }
    }

    private void postDiagnosticMessageToFrontEnd(TpmsNewMessage tpmsNewMessage) {
        // WriteMapNullValue keeps null fields in the JSON, for example menuLearnTitle when the
        // learn flag was not 1.
        getContext().getGlobalDiagnosticMessage().setBody(JSON.toJSONString(tpmsNewMessage, SerializerFeature.WriteMapNullValue));
        //设置数据类型
        getContext().getGlobalDiagnosticMessage().setCode(43);
        // The global message, with the body and code just set, is what gets posted.
        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyDavmClient, SharedMessage message, DummyDAVMNotification dummyDavmNotification) {
        // The dummy path reuses the real parser and passes null client and notification, which
        // onProcess never reads.
        onProcess(null, message, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        lastinput = userInput;
        // The key becomes the selected index in every case, whether the message is later sent or a
        // direct unlock happens.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());

        byte[] extra = null;
        // A single int parameter is ignored just like none: extra stays null and the input falls
        // through to a direct unlock.
        if( userInput.getIntParameters() != null &&  userInput.getIntParameters().length >= 2) {
            int length = userInput.getIntParameters().length;
            lastSharedMessage.getHeader().getFixedHeader().setItemCount(length);
            extra = new byte[length * 2];
            int offset = 0;
            for (int i = 0; i < length; i++) {
                // Each parameter is narrowed to short, so only its low 16 bits survive; for
                // example, 70000 becomes 4464. The two bytes per value match the length * 2
                // buffer.
                byte[] bytes = MiscUtils.toBytes((short) userInput.getIntParameters()[i]);
                System.arraycopy(bytes, 0, extra, offset, bytes.length);
                offset += bytes.length;
            }
        }
        // While activation is flagged, nothing is sent or unlocked here; the stored lastinput is
        // picked up by the next onProcess instead.
        if (!isActivate) {
            if (extra != null) {
                lastSharedMessage.setBody(extra);
                sendShareMessageToDavm();
            } else {
                // With no parameter payload, the key unlocks the context locally with no round
                // trip to DAVM.
                getContext().unlock(userInput.getKey());
            }
        }
        // True is returned whether the input was sent, unlocked or only stored.
        return true;
    }

    private void sendShareMessageToDavm() {
        // The message is serialized into the shared global buffer, whose bytes are then copied
        // into the DAVM parameter with a timestamp before posting. The buffer must be written
        // before getBytes copies it.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
    }
}
