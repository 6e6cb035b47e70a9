/*
 * Keeps a screen of voltage and temperature readings in step between the DAVM service and the
 * front end, and returns user-chosen min/max limits with each reply. onProcess sends a message
 * with header mark 255 to processVisibleRange, which answers at once with selected index 65529 and
 * no body. Every other message goes to processShow, which parses the body into currentMessage,
 * pushes only changed items to the front end through onNotification, then writes the four limits
 * and a selected index into the same message and posts it back. onUserInput stores the latest
 * input and any limits under the instance lock that processShow also takes.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.INotificationListener;
import com.draronex.appcore.diagnosis.message.VTValueMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class PtVTValueProcessor extends DiagnosisProcessor implements INotificationListener<VTValueMessage> {
    /**
     * Latest input from onUserInput; processShow turns a valid one into the selected index of its
     * reply and consumes it. Cleared on exit.
     */
    private DiagnosisProcessor.UserInput lastInput;
    /**
     * Limits sent back by processShow in the order voltage min, voltage max, temperature min,
     * temperature max. onUserInput writes them under the instance lock, processShow fills them
     * from device values when empty, and onExit does not reset them, so they survive leaving this
     * state.
     */
    private volatile String mstrVoltageMin = "";
    private volatile String mstrVoltageMax = "";
    private volatile String mstrTemperatureMin = "";
    private volatile String mstrTemperatureMax = "";
    /**
     * Last full state of both groups; processShow compares each new item value against it to
     * decide which items go into the delta sent to the front end.
     */
    private VTValueMessage currentMessage;
    /**
     * Set back to true on every onEnter and cleared after the first notification.
     */
    private AtomicBoolean isFirstPostToFrontEnd;

    protected PtVTValueProcessor(ProcessorContext processorContext, int ptType) {
        super(processorContext, ptType);
    }

    @Override
    protected void onEnter(int previousType) {
        // Reused if still present, but onExit nulls it, so a fresh enter starts with empty groups
        // and the first processShow marks the message as a full refresh.
        if(this.currentMessage == null){
            this.currentMessage = new VTValueMessage();
        }

        if(this.isFirstPostToFrontEnd == null){
            this.isFirstPostToFrontEnd = new AtomicBoolean(true);
        } else {
            this.isFirstPostToFrontEnd.set(true);
        }
    }

    @Override
    protected void onExit(int nextType) {
        this.currentMessage = null;
        this.lastInput = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        // Mark 255 asks only for an acknowledgement; other marks carry a body to parse.
        if(sharedMessage.getHeader().getFixedHeader().getMark() == 255){
            this.processVisibleRange(davmServiceClient, sharedMessage);
        } else {
            this.processShow(davmServiceClient, sharedMessage);
        }
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmDummyServiceClient, SharedMessage sharedMessage, DummyDAVMNotification dummyDAVMNotification) {
        // Neither handler reads the client or the notification, so the dummy path reuses onProcess
        // with nulls.
        this.onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        this.lastInput = userInput;
        boolean userInputParametersExists = userInput.getParameters() != null && userInput.getParameters().length > 0;
        // Key 65532 is only recorded here; processShow later replies with selected index 65532 for
        // it.
        if(userInput.getKey() == 65532){
            return true;
        }

        boolean isQuery = (userInput.getKey() == -1);
        // A query (key -1) with exactly four parameters replaces all limits at once. Any other
        // count leaves the limits unchanged, but the input is still kept in lastInput.
        if(isQuery && userInputParametersExists && userInput.getParameters().length == 4){
            // processShow reads the same four fields under this lock, so it never sees a mix of
            // old and new limits.
            synchronized (this) {
                this.mstrVoltageMin = userInput.getParameters()[0];
                this.mstrVoltageMax = userInput.getParameters()[1];
                this.mstrTemperatureMin = userInput.getParameters()[2];
                this.mstrTemperatureMax = userInput.getParameters()[3];
                this.lastInput.consume();
            }
        }

        return true;
    }

    @Override
    public void onNotification(VTValueMessage vtValueMessage) {
        String body = null;
        if(this.isFirstPostToFrontEnd.get()){
            body = vtValueMessage.toJsonString();
            this.isFirstPostToFrontEnd.set(false);
        } else {
            body = vtValueMessage.toJsonString();
        }
        // The diagnostic message object belongs to the context, so its body and code 36 are set
        // immediately before posting.
        this.getContext().getGlobalDiagnosticMessage().setBody(body);
        this.getContext().getGlobalDiagnosticMessage().setCode(36);
        this.getContext().postDiagnosticMessageToFrontEnd();
    }

    private void processVisibleRange(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage){
        // Item and focus index 0 plus selected index 65529, the same default processShow uses,
        // with the body removed, so only the header goes back.
        sharedMessage.getHeader().getFixedHeader().setItemIndex(0);
        sharedMessage.getHeader().getFixedHeader().setFocusIndex(0);
        sharedMessage.getHeader().getFixedHeader().setSelectedIndex(65529);
        sharedMessage.setBody(null);
        // The message is serialized into the context's shared buffer, whose bytes are copied into
        // the DAVM parameter with a timestamp before posting.
        sharedMessage.writeBuffer(this.getContext().getGlobalBuffer());

        this.getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(this.getContext().getGlobalBuffer()));
        this.getContext().getGlobalDavmParameter().setMessageTime(new Date());
        this.getContext().postMessageToDAVMAutoReset();
    }

    private void processShow(DAVMServiceClient davmServiceClient, SharedMessage sharedMessage){
        this.currentMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast( sharedMessage.getHeader().getTitle());
        int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        int itemIndex = 0;
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        // The body starts with itemCount records, each an array followed by three C strings. This
        // screen does not use them and skips them to reach the voltage group.
        while(itemIndex < itemCount){
            finder.skipNextArray();
            finder.skipNextCString();
            finder.skipNextCString();
            finder.skipNextCString();
            itemIndex++;
        }

        // Reset on each pass and set to true below when either group's item count differs from the
        // stored array, which tells the front end the delta is a full list.
        this.currentMessage.all = false;
        if (this.currentMessage.voltage == null){
            this.currentMessage.voltage = new VTValueMessage.GroupItem();
        }

        String voltageTitle = MiscUtils.deleteSpecifiedCharactersForJsonFast( finder.nextCString("UTF-8"));
        // Counts are 16-bit and masked to unsigned, so a raw short of -1 reads as 65535 rather
        // than a negative count.
        int voltageItemCount = 0xFFFF & finder.nextShort();
        ArrayList<VTValueMessage.Item> itemsCache = null;
        // With a count of zero the previously stored items stay in place, and this group's delta
        // stays null.
        if(voltageItemCount > 0){
            itemsCache = new ArrayList<VTValueMessage.Item> (voltageItemCount);
            // A count change discards the stored items. The fresh slots have empty values, so
            // every item of the group lands in the delta.
            if(this.currentMessage.voltage.items == null || this.currentMessage.voltage.items.length != voltageItemCount){
                this.currentMessage.voltage.items = new VTValueMessage.Item[voltageItemCount];
                this.currentMessage.all = true;
            }

            for (int i = 0; i < voltageItemCount; i++) {
                if(this.currentMessage.voltage.items[i] == null){
                    this.currentMessage.voltage.items[i] = new VTValueMessage.Item();
                }
                int id = i;
                String text = MiscUtils.deleteSpecifiedCharactersForJsonFast( finder.nextCString("UTF-8"));
                String value = MiscUtils.deleteSpecifiedCharactersForJsonFast( finder.nextCString("UTF-8"));

                // An item goes into the delta when the stored value is empty, or when the new
                // value is non-empty and different. Example: stored "12.1" and new "12.3" is sent.
                // A new "" is not sent, yet the stored value is still overwritten with "", so the
                // next non-empty reading is sent again.
                if(TextUtils.isEmpty(this.currentMessage.voltage.items[i].value) ||
                        !TextUtils.isEmpty(value) && !TextUtils.equals(value, this.currentMessage.voltage.items[i].value)){
                    VTValueMessage.Item item = new VTValueMessage.Item();
                    item.id = id;
                    item.text = text;
                    item.value = value;
                    itemsCache.add(item);
                }
                // The stored copy is always updated, so the next message is compared with this
                // one.
                this.currentMessage.voltage.items[i].id = id;
                this.currentMessage.voltage.items[i].text = text;
                this.currentMessage.voltage.items[i].value = value;
            }
        }

        this.currentMessage.voltage.title = voltageTitle;
        // Min and max follow the items in the body, so this read order must match the wire layout.
        this.currentMessage.voltage.min = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
        this.currentMessage.voltage.max = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));

        ArrayList<VTValueMessage.Item> temperatureCache = null;
        if (this.currentMessage.temperature == null){
            this.currentMessage.temperature = new VTValueMessage.GroupItem();
        }
        String teamperatureTitle = MiscUtils.deleteSpecifiedCharactersForJsonFast( finder.nextCString("UTF-8"));
        // The temperature group repeats the voltage layout: title, unsigned 16-bit count,
        // text/value pairs, then min and max.
        itemCount = 0xFFFF & finder.nextShort();
        if(itemCount > 0){
            temperatureCache = new ArrayList<VTValueMessage.Item> (itemCount);
            if(this.currentMessage.temperature.items == null || this.currentMessage.temperature.items.length != itemCount){
                this.currentMessage.temperature.items = new VTValueMessage.Item[itemCount];
                this.currentMessage.all = true;
            }
            for (int i = 0; i < itemCount; i++) {
                if(this.currentMessage.temperature.items[i] == null){
                    this.currentMessage.temperature.items[i] = new VTValueMessage.Item();
                }

                int id = i;
                String text = MiscUtils.deleteSpecifiedCharactersForJsonFast( finder.nextCString("UTF-8"));
                String value = MiscUtils.deleteSpecifiedCharactersForJsonFast( finder.nextCString("UTF-8"));
                if(TextUtils.isEmpty(this.currentMessage.temperature.items[i].value) ||
                        !TextUtils.isEmpty(value) && !TextUtils.equals(value, this.currentMessage.temperature.items[i].value)){
                    VTValueMessage.Item item = new VTValueMessage.Item();
                    item.id = id;
                    item.text = text;
                    item.value = value;
                    temperatureCache.add(item);
                }
                this.currentMessage.temperature.items[i].id = id;
                this.currentMessage.temperature.items[i].text = text;
                this.currentMessage.temperature.items[i].value = value;
            }
        }
        this.currentMessage.temperature.title = teamperatureTitle;
        this.currentMessage.temperature.min = MiscUtils.deleteSpecifiedCharactersForJsonFast( finder.nextCString("UTF-8"));
        this.currentMessage.temperature.max = MiscUtils.deleteSpecifiedCharactersForJsonFast( finder.nextCString("UTF-8"));

        // A fresh message carries the titles, limits and full-refresh flag but only the changed
        // items; a group with no changes keeps null items.
        VTValueMessage notification = new VTValueMessage();
        notification.title = this.currentMessage.title;
        notification.all = this.currentMessage.all;

        notification.voltage = new VTValueMessage.GroupItem();
        notification.voltage.title = this.currentMessage.voltage.title;
        notification.voltage.min = this.currentMessage.voltage.min;
        notification.voltage.max = this.currentMessage.voltage.max;

        if(itemsCache != null && itemsCache.size() > 0){
            notification.voltage.items = new VTValueMessage.Item[itemsCache.size()];
            notification.voltage.items = itemsCache.toArray(notification.voltage.items);
        }
        notification.temperature = new VTValueMessage.GroupItem();
        notification.temperature.title = this.currentMessage.temperature.title;
        notification.temperature.min = this.currentMessage.temperature.min;
        notification.temperature.max = this.currentMessage.temperature.max;

        if(temperatureCache != null && temperatureCache.size() > 0){
            notification.temperature.items = new VTValueMessage.Item[temperatureCache.size()];
            notification.temperature.items = temperatureCache.toArray(notification.temperature.items);
        }
        this.onNotification(notification);

        boolean isValidUserInput = this.lastInput != null && this.lastInput.isValid();
        // 0xFFF9 is 65529, the default selected index. A valid pending input overrides it: key
        // 65532 passes through, a non-negative key other than 65529 becomes the index, and
        // negative keys such as the -1 limit query keep the default. Example: key 3 gives 3, and
        // key -1 gives 65529.
        int selectedIndex = 0xFFF9;
        if(isValidUserInput){
            if (this.lastInput.getKey() == 65532){
                selectedIndex = 65532;
            } else if(this.lastInput.getKey() != 65529) {
                if(this.lastInput.getKey() >= 0){
                    selectedIndex = this.lastInput.getKey();
                }
            }
            // Consumed whether or not it changed the index, so each input is acted on once.
            this.lastInput.consume();
        }

        MiscUtils.sleep(50);

        String translatedVoltageMin = null;
        String translatedVoltageMax = null;
        String translatedTemperatureMin = null;
        String translatedTemperatureMax = null;
        synchronized (this) {
            // Empty limits are filled from the device's own min/max, so the reply echoes the
            // device values until a query sets them. Once set, they are not overwritten here.
            if(TextUtils.isEmpty(this.mstrVoltageMin)){
                this.mstrVoltageMin = this.currentMessage.voltage.min;
            }

            if(TextUtils.isEmpty(this.mstrVoltageMax)){
                this.mstrVoltageMax = this.currentMessage.voltage.max;
            }

            if(TextUtils.isEmpty(this.mstrTemperatureMin)){
                this.mstrTemperatureMin = this.currentMessage.temperature.min;
            }

            if(TextUtils.isEmpty(this.mstrTemperatureMax)){
                this.mstrTemperatureMax = this.currentMessage.temperature.max;
            }

            // Local copies taken under the lock keep the four values consistent while the body is
            // built after the lock is released.
            translatedVoltageMin = this.mstrVoltageMin;
            translatedVoltageMax = this.mstrVoltageMax;
            translatedTemperatureMin = this.mstrTemperatureMin;
            translatedTemperatureMax = this.mstrTemperatureMax;
        }

        // The user's culture setting is passed along with the four limits to buildMessageBody.
        String culture = this.getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();

        // The argument order voltage min, voltage max, temperature min, temperature max matches
        // the order in which onUserInput stores query parameters.
        byte[] newBody = this.buildMessageBody(new String[] {translatedVoltageMin, translatedVoltageMax, translatedTemperatureMin, translatedTemperatureMax}, culture);
        // The received message is reused as the reply, with the chosen selected index and the
        // rebuilt body, and posted through the shared buffer as in processVisibleRange.
        sharedMessage.getHeader().getFixedHeader().setSelectedIndex(selectedIndex);
        sharedMessage.setBody(newBody);
        sharedMessage.writeBuffer(this.getContext().getGlobalBuffer());

        this.getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(this.getContext().getGlobalBuffer()));
        this.getContext().getGlobalDavmParameter().setMessageTime(new Date());
        this.getContext().postMessageToDAVMAutoReset();
    }
}
