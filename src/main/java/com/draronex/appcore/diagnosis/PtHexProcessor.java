/*
 * Shows a file named in the incoming message as hex pages of 512 bytes, each sent to the front end
 * as JSON with code 18. onProcess opens or reuses a paged file helper and sends page 0. Later key
 * input can jump to a page (keeping edits and overlaying them on the view), write pending edits on
 * OK, or close the file and forward the key to the engine. The file helper, the edit list and the
 * last shared and hex messages are shared across calls, so onUserInput depends on onProcess having
 * run first in the view.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.HexMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//
// 处理hex数据的传输
//
public class PtHexProcessor extends DiagnosisProcessor {

    /**
     * Serves both as the helper's page size and as the factor that maps a page index to file
     * offsets, e.g. page 3 covers bytes 1536 to 2047.
     */
    private static final int
            PAGE_SIZE = 512;                               // 默认大小

    /**
     * The previous and next keys are accepted but do nothing here; the any-page key carries the
     * jump in its JSON parameter.
     */
    private static final int
            USER_KEY_PRE_PAGE = 0x0064,
            USER_KEY_NEXT_PAGE = 0x0065,
            USER_KEY_ANY_PAGE = 0x0066;

    /**
     * Kept across messages and replaced only when a different file is named, so page reads and
     * byte edits stay on one file; leaving the view closes it.
     */
    private FileUtils.PagedFileHelper pagedFileHelper;      // 读取临时的hex数据文件
    /**
     * Edits pile up across page jumps until the OK key writes them; leaving the view, or a message
     * naming another file, clears the list.
     */
    private List<HexMessage.HexInput> modifiedBytes;        // 修改的内容

    /**
     * Holds the message from the last onProcess; onUserInput reads its header type and, when
     * forwarding a key, rewrites its selected index and sometimes its body before it is sent back.
     */
    private SharedMessage lastSharedMessage;
    /**
     * Holds the page last sent to the front end; its sourceFile names the file in the body that OK
     * builds.
     */
    private HexMessage lastHexMessage;

    protected PtHexProcessor(ProcessorContext context, int type) {
        super(context, type);
    }

    @Override
    protected void onEnter(int prevType) {
        lastHexMessage = null;
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int nextType) {
        lastHexMessage = null;
        lastSharedMessage = null;

        // Leaving without a key (the run stopped or the engine moved on) also closes the file and
        // drops the edits that no OK wrote.
        closeSourceFile();
    }

    /**
     * Drops the edits that no OK wrote and stops the file helper, when there are any.
     */
    private void closeSourceFile() {
        if (modifiedBytes != null) {
            modifiedBytes.clear();
        }
        modifiedBytes = null;

        if (pagedFileHelper != null) {
            pagedFileHelper.stop();
        }
        pagedFileHelper = null;
    }

    @Override
    protected void onProcess(
            DAVMServiceClient client,
            SharedMessage message,
            DAVMNotification notification) {
        lastSharedMessage = message;

        HexMessage hexMessage = new HexMessage();
        // 解码消息
        hexMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());

        ByteUtils.Finder finder = new ByteUtils.Finder();
        // The body starts, at the body index, with a C string holding the file path; nothing after
        // it is read here.
        finder.setSource(message.getBody(), message.getBodyIndex());
        hexMessage.sourceFile = finder.nextCString("UTF-8");
        // Each new message shows page 0, even when the same file is reused.
        hexMessage.pageIndex = 0;                       // 默认从 0 开始
        hexMessage.pageSize = PAGE_SIZE;                // 默认的大小

        // 准备临时文件读取器
        if (!TextUtils.isEmpty(hexMessage.sourceFile)) {
            if (pagedFileHelper == null) {
                pagedFileHelper = new FileUtils.PagedFileHelper(hexMessage.sourceFile, PAGE_SIZE);
            } else {
                // The helper is reused only when its absolute path equals the incoming string
                // exactly; otherwise the old one is stopped, and the edits made on its file
                // dropped, before a new one is made.
                if (!pagedFileHelper.getSourceFile().getAbsolutePath().equals(hexMessage.sourceFile)) {
                    pagedFileHelper.stop();
                    pagedFileHelper = new FileUtils.PagedFileHelper(hexMessage.sourceFile, PAGE_SIZE);
                    modifiedBytes = null;
                }
            }

            // When start fails, nothing is read and data stays null, so the empty-page fallback
            // below applies; the edit list is created only once a file has opened.
            if (pagedFileHelper.start()) {
                if (modifiedBytes == null) {
                    modifiedBytes = new ArrayList<>();
                }

                hexMessage.pageCount = pagedFileHelper.getPageCount();          // 总共的页面数量
                hexMessage.data = pagedFileHelper.readPage(hexMessage.pageIndex);
                hexMessage.hexData = MiscUtils.byteArrayToHexString(hexMessage.data);
            }
        }

        // A missing path or a file that won't start still sends a page, with data of length 0 and
        // hexData set to "".
        if (hexMessage.data == null) {
            hexMessage.data = new byte[0];
            hexMessage.hexData = "";
        }

        lastHexMessage = hexMessage;

        String message_record = lastHexMessage.toJsonString();

        // Code 18 marks a hex page for the front end; processInputAnyPage posts with the same
        // code.
        getContext().getGlobalDiagnosticMessage().setBody(message_record);
        getContext().getGlobalDiagnosticMessage().setCode(18);

        getContext().postDiagnosticMessageToFrontEnd();
    }

    @Override
    protected void onProcessDummy(
            DAVMDummyServiceClient client,
            SharedMessage sharedMessage,
            DummyDAVMNotification notification) {

        // Dummy mode runs the same decode, since onProcess uses neither the client nor the
        // notification.
        onProcess(null, sharedMessage, null);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        boolean processed = false;

        // 在什么样的条件下才进行处理 ?
        int type = lastSharedMessage.getHeader().getFixedHeader().getType();
        if (type == 0x05 || type == 0x06 || type == 0x07 || type == 0x12 || type == 0x11 || type == 0x13) {
            processHexInput(input.getKey(), input.getParameters());
            processed = true;
        }

        return processed;
    }

    // ================================================================================================================
    // ================================================================================================================

    private boolean processHexInput(int key, String[] parameters) {
        // An OK with no parameters is dropped, and nothing goes to the engine.
        if ((parameters == null || parameters.length == 0) && key == 65530) {
            return false;
        }

        boolean processed = false;
        if (key == 65530) {
            // processed stays false after OK, so the edits are written first and the key is then
            // forwarded below like any other key, which closes the file.
            processInputOk(key, parameters);
        } else if (key == USER_KEY_PRE_PAGE) {
            // 某页
            processed = true;
        } else if (key == USER_KEY_NEXT_PAGE) {
            // 某页
            processed = true;
        } else if (key == USER_KEY_ANY_PAGE) {
            processInputAnyPage(key, parameters);
            processed = true;
        }

        // OK and every key other than the three page keys end up here: the view state is dropped,
        // the last shared message is serialized into the global buffer with the key as selected
        // index, and its bytes are stored with the current time before posting.
        if (!processed) {
            // 先关闭hex文件
            lastHexMessage.data = null;
            lastHexMessage = null;

            closeSourceFile();

            // 跳转到下一个状态
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
            lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());

            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));

            getContext().postMessageToDAVMAutoReset();
            processed = true;
        }

        return processed;
    }

    private boolean processInputOk(int key, String[] parameters) {
        // parameters[0] is a JSON array of index/value pairs whose indexes are file offsets, the
        // same ones processInputAnyPage maps onto pages.
        List<HexMessage.HexInput> hexInputList = JSON.parseArray(parameters[0], HexMessage.HexInput.class);
        // Edits are kept only while a file is open; when modifiedBytes is null, the parsed list is
        // discarded.
        if (modifiedBytes != null && hexInputList.size() > 0) {
            modifiedBytes.addAll(hexInputList);
        }

        // 重新更新一次数据，保存到文件中
        if (modifiedBytes != null && modifiedBytes.size() > 0) {
            // Edits are applied in the order they arrived, so when two share an offset the later
            // one is applied last.
            for (HexMessage.HexInput hex_input : modifiedBytes) {
                pagedFileHelper.modifyByte(hex_input.index, hex_input.value);
            }
        }

        // 发送更新消息给到DAVM
        final String lang = getContext().getApplicationContext().getEnvironmentBuilder()
                .getEnvironment().getSettings().getUserProfile().getCulture();
        // The body is rebuilt as C strings of the source path and the user's culture; the forward
        // in processHexInput then sends it.
        lastSharedMessage.setBody(buildCStringBody(lastHexMessage.sourceFile, lang));

        return true;
    }

    private boolean processInputAnyPage(int key, String[] parameters) {
        boolean processed = false;

        // 任意页
        if (parameters != null && parameters.length != 0) {
            // parameters[0] is a JSON object holding from, to and the edits made on the page being
            // left.
            HexMessage.AnyPageParameter parameter = JSON.parseObject(parameters[0], HexMessage.AnyPageParameter.class);
            if (parameter == null) {
                return false;
            }

            // Edits made on the current page are kept even when no jump follows, while a file is
            // open to take them.
            if (modifiedBytes != null && parameter.data != null && parameter.data.length > 0) {
                for (HexMessage.HexInput data : parameter.data) {
                    modifiedBytes.add(data);
                }
            }

            // 跳转了，才更新参数
            if (pagedFileHelper != null && parameter.from != parameter.to && parameter.to < pagedFileHelper.getPageCount()) {
                HexMessage hexMessage = new HexMessage();

                // 解码消息
                hexMessage.title = lastSharedMessage.getHeader().getTitle();
                hexMessage.sourceFile = pagedFileHelper.getSourceFile().getPath();
                hexMessage.pageIndex = parameter.to;
                hexMessage.pageSize = PAGE_SIZE;
                hexMessage.pageCount = pagedFileHelper.getPageCount();

                hexMessage.data = pagedFileHelper.readPage(hexMessage.pageIndex);
                if (hexMessage.data == null) {
                    hexMessage.data = new byte[0];
                    hexMessage.hexData = "";
                } else {
                    // 用来显示更新
                    if (modifiedBytes != null && modifiedBytes.size() > 0) {
                        // Pending edits are overlaid on the page so the view shows them before OK
                        // writes the file: on page 2, index is 1024, and an edit at offset 1030
                        // sets data[6].
                        int index = hexMessage.pageIndex * PAGE_SIZE;
                        int end = index + hexMessage.data.length;

                        for (HexMessage.HexInput bin : modifiedBytes) {
                            if (bin != null && (bin.index >= index && bin.index < end)) {
                                // value & 0xFF keeps only the low byte of the edit value.
                                hexMessage.data[bin.index - index] = (byte) (bin.value & 0xFF);
                            }
                        }
                    }

                    hexMessage.hexData = MiscUtils.byteArrayToHexString(hexMessage.data);
                }

                lastHexMessage = hexMessage;

                String message_record = lastHexMessage.toJsonString();

                getContext().getGlobalDiagnosticMessage().setBody(message_record);
                getContext().getGlobalDiagnosticMessage().setCode(18);

                getContext().postDiagnosticMessageToFrontEnd();
            }

            // processHexInput ignores this result and marks the any-page key handled itself, so
            // this key never reaches the engine.
            processed = true;
        }

        return processed;
    }
}
