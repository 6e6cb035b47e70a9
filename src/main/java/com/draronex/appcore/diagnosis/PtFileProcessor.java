/*
 * Shows a file picker for a DAVM file message and sends the user's choice back. onProcess decodes
 * the folder path, wildcard filter, required file names and optional prompt from the message body,
 * lists and sorts the folder's entries, and posts them to the front end as JSON while saving both
 * the raw message and the built FileMessage. onUserInput then writes the selection into that same
 * SharedMessage and posts it to the DAVM, so it depends on onProcess having run since the last
 * onEnter, which clears the saved state.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.FileMessage;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PtFileProcessor extends DiagnosisProcessor{
    /**
     * Saved by onProcess and reused by processFileInput to build the reply; both are reset to null
     * on enter and on exit.
     */
    private SharedMessage lastSharedMessage;
    private FileMessage lastFileMessage;
    protected PtFileProcessor(ProcessorContext context, int type) {
        super(context, type);
    }
    @Override
    protected void onEnter(int fromType) {
        lastSharedMessage = null;
        lastFileMessage = null;
    }
    @Override
    protected void onExit(int toType) {
        lastSharedMessage = null;
        lastFileMessage = null;
    }
    /**
     * Sorts in place by name with a bubble sort, then moves folders ahead of files: folder dir2,
     * a.txt, folder dir1 and b.txt end up as dir1, dir2, a.txt, b.txt. compareTo is
     * case-sensitive, so uppercase names sort before lowercase ones.
     */
    private FileMessage.FileItem[] sortFileItem(FileMessage.FileItem[] fileItems) {
        if(fileItems==null)
            return null;
        if(fileItems.length==0)
            return fileItems;
        //冒泡排序
        int size = fileItems.length;
        for(int i=0; i<size-1; i++) {
            for(int j=0; j<size-1-i; j++){
                if(fileItems[j].name.compareTo(fileItems[j+1].name)>0) {
                    FileMessage.FileItem temp = fileItems[j];
                    fileItems[j] = fileItems[j + 1];
                    fileItems[j+1] = temp;
                }
            }
        }
        //再按文件夹分类排序
        List<FileMessage.FileItem> listFolderItem = new ArrayList<FileMessage.FileItem>();
        List<FileMessage.FileItem> listFileItem = new ArrayList<FileMessage.FileItem>();
        for(FileMessage.FileItem item:fileItems){
            if(item.isFolder)
                listFolderItem.add(item);
            else
                listFileItem.add(item);
        }
        // Appending files after folders and copying back keeps each group in the name order from
        // the first pass.
        listFolderItem.addAll(listFileItem);
        listFileItem.clear();
        for(int i=0;i<listFolderItem.size();i++){
            fileItems[i]=listFolderItem.get(i);
        }
        listFolderItem.clear();
        return  fileItems;
    }


    @Override
    protected void onProcess(DAVMServiceClient davmServiceClient, SharedMessage sm, DAVMNotification notification) {
        lastSharedMessage = sm;
        FileMessage msg = new FileMessage();
        msg.title = sm.getHeader().getTitle();
        // Header fields set the picker options: flag above 0 enables select-all, state 1 allows
        // typed input, state 2 asks for notification on file selection, and mark 0 or below allows
        // multiple selection.
        msg.selectAll = sm.getHeader().getFixedHeader().getFlag() > 0;
        msg.canInput = sm.getHeader().getFixedHeader().getState() == 1;
        msg.notifyWhenSelectFile = sm.getHeader().getFixedHeader().getState() == 2;
        msg.canMultiSelected = sm.getHeader().getFixedHeader().getMark() <= 0;
        ByteUtils.Finder parser = new ByteUtils.Finder();
        // Body fields are read in a fixed order: folder path, filter, a short count, that many
        // required names, then prompt and default only when input is allowed; reading out of order
        // would misparse every later field.
        parser.setSource(sm.getBody(), sm.getBodyIndex());
        msg.folderPath = parser.nextCString("UTF-8");
        String filter = parser.nextCString("UTF-8");
        int count = parser.nextShort();
        msg.mustSelectedFiles = new String[count];
        for(int i = 0; i < count; i++) {
            //必须填充文件名称
            String nextName = parser.nextCString("UTF-8");
            // Required names are lower-cased and empty ones stored as "", so the array never holds
            // null.
            if (!TextUtils.isEmpty(nextName))
                msg.mustSelectedFiles[i] = nextName.toLowerCase();
            else
                msg.mustSelectedFiles[i] = "";
        }
        if(msg.canInput) {
            msg.prompt = parser.nextCString("UTF-8");
            msg.defaultValue = parser.nextCString("UTF-8");
        }
        //prepare file items
        msg.items = listFileItems(msg.folderPath, filter, true);
        // createIfNotFound true makes a missing folder get created and shown as empty.
        msg.items=sortFileItem(msg.items);
        lastFileMessage = msg;
        String body = JSON.toJSONString(msg);
        getContext().getGlobalDiagnosticMessage().setBody(body);
        getContext().getGlobalDiagnosticMessage().setCode(7);
        getContext().postDiagnosticMessageToFrontEnd();
    }
    @Override
    protected void onProcessDummy(DAVMDummyServiceClient davmServiceClient, SharedMessage sm, DummyDAVMNotification notification) {
        onProcess(null, sm, null);
    }

    @Override
    protected boolean onUserInput(DiagnosisProcessor.UserInput input) {
        // lastSharedMessage must already be set by onProcess; its header type decides whether this
        // processor answers, with true for the listed types and false otherwise.
        int messageType = lastSharedMessage.getHeader().getFixedHeader().getType();
        // only the file related message types are handled here
        if (messageType == 5 ||
                messageType == 6 ||
                messageType == 7 ||
                messageType == 18 ||
                messageType == 17 ||
                messageType == 19) {
            String lang = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
            processFileInput(input.getKey(), input.getParameters(), lang);
            return true;
        }
        return false;
    }
    /**
     * 处理文件选择的用户输入信息。
     */
    private boolean processFileInput(int selected, String[] results, String lang){
        // 65532: nothing selected, 65530: custom selection, 65529: existing file selected
        if(results == null || results.length == 0){
            // Missing results are allowed only with 65532; any other key without results returns
            // false and nothing is sent.
            if(selected != 65532){
                return false;
            }
        }
        // Ensure the folder path ends with a separator.
        String folder = lastFileMessage.folderPath;
        if (!folder.endsWith("/")) {
            folder += "/";
        }

        // For an ordinary pick, results[0] is appended to the folder, e.g. "/data/logs/" plus
        // "a.txt" gives "/data/logs/a.txt"; the containment check rejects names such as "../x"
        // that lead out of the base folder.
        if (selected != 65530
                && selected != 65532) {
            String baseFolder = folder;
            folder += results[0];
            File file = new File(folder);
            if (!isInsideFolder(baseFolder, file)) {
                return false;
            }
            if (file.exists() && file.isFile()) {		//direct selected and existed, and current is file
                // An existing file with notify set is answered as 65529 with the name as body;
                // without notify the method returns true and nothing is sent to the DAVM.
                if (lastFileMessage.notifyWhenSelectFile) {    //it's select file and notify
                    lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(65529);
                    byte[] bytes = buildCStringBody(results[0], lang);

                    if (bytes == null) {
                        return false;
                    }
                    lastSharedMessage.setBody(bytes);
                } else {
                    //just return
                    return true;
                }
            } else {        //maybe the dir is not existed, or is a folder
                // A missing path is created as a single directory with mkdir, not mkdirs, and the
                // original key is sent with the name as body.
                if (!file.exists()) {
                    file.mkdir();
                }
                lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selected);
                byte[] bytes = buildCStringBody(results[0], lang);
                if (bytes == null) {
                    return false;
                }
                lastSharedMessage.setBody(bytes);
            }
        } else {
            // For 65530 all results are packed into the body and the item count is set to their
            // number; if packing fails the count is 0 and the old body stays. For 65532 only the
            // selected index changes.
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(selected);
            if (selected == 65530) {
                byte[] content = buildMessageBody(results, lang);
                if (content != null) {
                    lastSharedMessage.getHeader().getFixedHeader().setItemCount(results.length);
                    lastSharedMessage.setBody(content);
                } else {
                    lastSharedMessage.getHeader().getFixedHeader().setItemCount(0);
                }
            }
        }
        // Every sending path ends here: the message is written into the shared buffer, the send
        // time and the buffer's bytes go on the DAVM parameter, and then it is posted.
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();

        return true;
    }

    /**
     * Returns an empty array for a missing folder, which is created when asked, and for an empty
     * or unreadable listing where listFiles gives null; otherwise it builds one item per accepted
     * entry in listFiles order.
     */
    public static FileMessage.FileItem[] listFileItems(String rootPath, final String filter, boolean createIfNotFound){
        File root = new File(rootPath);
        FileMessage.FileItem[] items;
        if (root.exists() == false) {
            if (createIfNotFound) {
                root.mkdirs();
                //It has just been created, so there are no files at all.
            }
            items = new FileMessage.FileItem[0];
        } else {
            fixRegexString(filter);
            //Used to filter the files
            PtFileFilter fileFilter = new PtFileFilter(filter);
            File[] files = root.listFiles(fileFilter);
            items = new FileMessage.FileItem[files == null || files.length == 0 ? 0 : files.length];

            if(files==null ||files.length == 0)
            {
                return items;
            }

            for (int i = 0; i < items.length; i++) {
                items[i] = new FileMessage.FileItem();
                items[i].isFolder = files[i].isDirectory();
                items[i].name = files[i].getName();
            }

        }
        return items;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The target must
     * equal the base or start with the base plus a separator, so "/data/logs2" is not inside
     * "/data/logs"; an IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same mapping as in PtFileFilter: every "*" becomes a match-anything regex and an empty
     * pattern matches any name.
     */
    private static String fixRegexString(String regexp){
        if(TextUtils.isEmpty(regexp))
            return "[\\s\\S]*";
        if(regexp.equals("*"))
            return "[\\s\\S]*";
        if(regexp.indexOf("*")>=0)
            return regexp.replace("*","[\\s\\S]*");
        return regexp;
    }

}
