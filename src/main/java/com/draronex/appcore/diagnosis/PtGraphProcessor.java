/*
 * Builds a power-graph view from each message and keeps a history of earlier cylinder readings.
 * onProcess parses two axis scales, an engine speed reading with its position on the first scale,
 * and per-cylinder values. Before overwriting the previous cylinder array, it pushes that array
 * into a 20-slot ring cache, then posts the result as JSON with code 24. It then unlocks the
 * context with a stored user key or 0xFFF9. onEnter must create the cache before messages arrive,
 * and onExit clears it and lastMessage so the next message rebuilds the buttons. onUserInput only
 * stores keys for the next message or empties the history.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.PowerGraphMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import java.util.ArrayList;
import java.util.List;

public class PtGraphProcessor extends DiagnosisProcessor {
    /**
     * Gives the clear button key 0x07C3 and the help button key 0x07C4.
     */
    private static final int USER_BUTTON_BASE = 0x07C3;
    private static final int USER_BUTTON_CLEAR = USER_BUTTON_BASE + 0;
    private static final int USER_BUTTON_HELP = USER_BUTTON_BASE + 1;

    /**
     * Reused across messages. Its previous airCylinders are archived before being replaced, so the
     * history never includes the current reading.
     */
    private PowerGraphMessage lastMessage;
    private HistoryDataCache cache;
    private UserInput lastUserInput;

    protected PtGraphProcessor(ProcessorContext context, int currentProcessorType) {
        super(context, currentProcessorType);
    }

    @Override
    protected void onEnter(int lastProcessorType) {
        if (cache == null) {
            cache = new HistoryDataCache();
        }
    }

    @Override
    protected void onExit(int nextProcessorType) {
        if (cache != null) {
            cache.clear();
        }

        lastMessage = null;
    }

    @Override
    protected void onProcess(DAVMServiceClient hmiClient, SharedMessage sharedMessage, DAVMNotification davmNotification) {
        // The first message after entering creates the buttons, with help at index 0 and clear at
        // index 1. Later messages first archive the previous cylinders, which relies on onEnter
        // having created the cache.
        if (lastMessage == null) {
            lastMessage = new PowerGraphMessage();
            lastMessage.buttons = new DTCMessage.ButtonItem[2];
            lastMessage.buttons[0] = new DTCMessage.ButtonItem();
            lastMessage.buttons[0].enabled = true;
            lastMessage.buttons[0].key = USER_BUTTON_HELP;
            lastMessage.buttons[0].mask = 0x00;
            lastMessage.buttons[1] = new DTCMessage.ButtonItem();
            lastMessage.buttons[1].enabled = true;
            lastMessage.buttons[1].key = USER_BUTTON_CLEAR;
            lastMessage.buttons[1].mask = 0x00;
        } else {
            cache.addData(lastMessage.airCylinders);
        }

        lastMessage.title = sharedMessage.getHeader().getTitle();
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        byte headerType = finder.nextByte();
        long yLineMin = finder.nextInt();
        long yLineSpace = finder.nextInt();
        byte yLineCount = finder.nextByte();

        // Builds yLineCount + 1 evenly spaced values. For example, a minimum of 0, spacing of 1000
        // and count of 4 give [0,1000,2000,3000,4000].
        lastMessage.speedLines = new int[yLineCount + 1];
        for (int i = 0; i <= yLineCount; ++i) {
            lastMessage.speedLines[i] = (int)yLineMin;
            yLineMin += yLineSpace;
        }

        // With a single value there is no range to scale against. The cylinders are nulled so the
        // next addData skips them, and the context is unlocked without posting anything.
        if (lastMessage.speedLines.length < 2) {
            lastMessage.airCylinders = null;
            getContext().unlock(0xFFF9);
            return;
        }

        lastMessage.engineRoteSpeed = new PowerGraphMessage.EngineRoteSpeed();
        // These two reads are discarded but keep the finder aligned with the record layout.
        byte unknown = finder.nextByte();
        lastMessage.engineRoteSpeed.name = finder.nextCString("UTF-8");
        lastMessage.engineRoteSpeed.unit = finder.nextCString("UTF-8");
        String unknown2 = finder.nextCString("UTF-8");
        lastMessage.engineRoteSpeed.value = (int)finder.nextInt();

        int diff = lastMessage.speedLines[lastMessage.speedLines.length - 1] - lastMessage.speedLines[0];
        float divideValue = diff * 1.0f;
        lastMessage.engineRoteSpeed.percent = (lastMessage.engineRoteSpeed.value - lastMessage.speedLines[0]) / divideValue;
        if (lastMessage.engineRoteSpeed.percent < 0) {
            lastMessage.engineRoteSpeed.percent = 0;
        }

        long xLineMin = finder.nextInt();
        long xLineSpace = finder.nextInt();
        byte xLineCount = finder.nextByte();
        // The second scale is stepped the same way into yLines.
        lastMessage.yLines = new int[xLineCount + 1];
        for (int i = 0; i <= xLineCount; ++i) {
            lastMessage.yLines[i] = (int)xLineMin;
            xLineMin += xLineSpace;
        }

        // This check uses the count byte rather than the array length, so at least three values (a
        // count of 2 or more) are needed to continue.
        if (xLineCount < 2) {
            lastMessage.airCylinders = null;
            getContext().unlock(0xFFF9);
            return;
        }

        // Each cylinder record is a state byte, a name, two strings that are read but unused, and
        // an int value. The id is the cylinder's position in the record list.
        byte cylinerCount = finder.nextByte();
        lastMessage.airCylinders = new PowerGraphMessage.AirCylinder[cylinerCount];
        for (int i = 0; i < cylinerCount; ++i) {
            PowerGraphMessage.AirCylinder cylinder = new PowerGraphMessage.AirCylinder();
            cylinder.id = i;
            cylinder.state = finder.nextByte();
            cylinder.name = finder.nextCString("UTF-8");
            String textMin = finder.nextCString("UTF-8");
            String textMax = finder.nextCString("UTF-8");
            cylinder.value = (int)finder.nextInt();

            lastMessage.airCylinders[i] = cylinder;
        }

        // The texts arrive in the order clear, then help, which is the reverse of the buttons'
        // array order.
        lastMessage.buttons[1].text = finder.nextCString("UTF-8");
        lastMessage.buttons[0].text = finder.nextCString("UTF-8");
        lastMessage.helpContent = finder.nextCString("UTF-8");
        lastMessage.helpContent = MiscUtils.deleteSpecifiedCharactersForJsonFast(lastMessage.helpContent);

        // Rebuilt from the cache in slot order. Once the cache has wrapped, this is not
        // chronological. For example, after 22 additions, slots 0 and 1 hold the two newest
        // snapshots.
        lastMessage.historyLines = new ArrayList<>();
        for (int i = 0; i < cache.size(); ++i) {
            lastMessage.historyLines.add(cache.getItem(i));
        }

        // A stored, valid input supplies the unlock key and is consumed. Otherwise the default
        // 0xFFF9 is used.
        int unlockValue = 0xFFF9;
        if (lastUserInput != null && lastUserInput.isValid()) {
            unlockValue = lastUserInput.getKey();
            lastUserInput.consume();
        }

        getContext().getGlobalDiagnosticMessage().setBody(lastMessage.toJsonString());
        getContext().getGlobalDiagnosticMessage().setCode(24);
        getContext().postDiagnosticMessageToFrontEnd();
        getContext().unlock(unlockValue);
    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyClient, SharedMessage sharedMessage, DummyDAVMNotification davmNotification) {
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Keys 0xFFFC and 0 to 20 are only stored and take effect on the next onProcess. The clear
        // key empties the history at once. All other keys, including help, return false.
        if (userInput.getKey() == 0xFFFC || userInput.getKey() >= 0 && userInput.getKey() <= 20) {
            lastUserInput = userInput;
        } else if (userInput.getKey() == USER_BUTTON_CLEAR) {
            userInput.consume();
            if (cache != null) {
                cache.clear();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * A fixed 20-slot ring of cylinder snapshots. It appends until full, then overwrites from slot
     * 0 onward, and roundIndex wraps back to 0 after slot 19.
     */
    class HistoryDataCache {
        private static final int CAPACITY = 20;
        private List<PowerGraphMessage.AirCylinder[]> cache = new ArrayList<>();
        private int roundIndex = 0;

        public void addData(PowerGraphMessage.AirCylinder[] airCylinders) {
            // Null arrays from aborted parses are ignored, so they never take a slot.
            if (airCylinders == null) {
                return;
            }

            if (cache.size() < CAPACITY) {
                cache.add(airCylinders);
            } else {
                cache.set(roundIndex, airCylinders);
                ++roundIndex;
                if (roundIndex >= CAPACITY) {
                    roundIndex = 0;
                }
            }
        }

        public void clear() {
            // Resetting roundIndex makes the next additions append from an empty list before
            // wrapping starts again.
            roundIndex = 0;
            if (cache != null) {
                cache.clear();
            }
        }

        public int size() {
            return cache.size();
        }

        public PowerGraphMessage.AirCylinder[] getItem(int index) {
            return cache.get(index);
        }
    }
}
