/*
 * Loads a menu from a JSON file whose path comes in the DAVM message, translates the titles and
 * descriptions through the auth service, and posts the result to the front end with code 44. The
 * translation of the last request is cached under an MD5 of the serialized request, so an
 * identical request skips the service call. onUserInput sends the selected key back in the stored
 * message. For key 65530 with a parameter, it first replaces the body with an encoded string. It
 * relies on onProcess having set lastSharedMessage.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.message.TSLMenuMessage;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.TranslateParameter;
import com.draronex.dcloud.models.TranslateResult;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class PtMenuTSLProcessor extends DiagnosisProcessor {
    private SharedMessage lastSharedMessage;

    /**
     * lastTSLMenu and lastParameterMd5 are set together, and only after a successful translation.
     */
    private TSLMenuMessage.TSLMenu[] lastTSLMenu;
    private String lastParameterMd5;

    protected PtMenuTSLProcessor(ProcessorContext context, int processorType) {
        super(context, processorType);
    }

    @Override
    protected void onProcess(DAVMServiceClient from, SharedMessage msgSrc, DAVMNotification msgFrom) {
        lastSharedMessage = msgSrc;

        String title = msgSrc.getHeader().getTitle();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msgSrc.getBody(), msgSrc.getBodyIndex());

        TSLMenuMessage message = new TSLMenuMessage();
        message.title = title;

        // The body's first string is a file path; an empty path or a missing file ends processing
        // without posting anything.
        String path = finder.nextCString("UTF-8");

        if(TextUtils.isEmpty(path)) {
            return;
        }

        File file = new File(path);

        if(!file.exists()) {
            return;
        }

        try {
            String json = FileUtils.readAllText(file, "UTF-8");

            // The file holds a JSON array of TSLMenu objects; read or parse failures are caught
            // below and nothing is posted.
            TSLMenuMessage.TSLMenu[] menus = JSON.parseObject(json, new TypeReference<TSLMenuMessage.TSLMenu[]>(){});

            message.menus = translateTSLMenu(menus);

            getContext().getGlobalDiagnosticMessage().setBody(message.toString());
            getContext().getGlobalDiagnosticMessage().setCode(44);
            getContext().postDiagnosticMessageToFrontEnd();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onProcessDummy(DAVMDummyServiceClient from, SharedMessage msgSrc, DummyDAVMNotification msgFrom) {
        onProcess(null, msgSrc, null);
    }

    @Override
    protected boolean onUserInput(UserInput in) {
        final String[] parameters = in.getParameters();

        // Only key 65530 with at least one parameter rewrites the body. The first parameter is
        // encoded by buildCStringBody with the user's culture, and a null result becomes a single
        // zero byte.
        if(in.getKey() == 65530 && parameters != null && parameters.length > 0) {
            final String culture = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();

            byte[] body = buildCStringBody(parameters[0], culture);

            if(body == null) {
                body = new byte[]{0};
            }

            if(body != null) {
                lastSharedMessage.setBody(body);
            }
            else {
                return false;
            }
        }

        // The raw key, 65530 included, becomes the selected index, then the message is written and
        // posted in the same order as in the other processors.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(in.getKey());
        lastSharedMessage.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();

        return true;
    }

    /**
     * Keys go out as title and description pairs, so entry i maps to transValues[2i] and [2i+1];
     * for example, 3 menus send 6 keys and need exactly 6 values back. Null or empty input, and
     * any failed or mismatched reply, return the menus untranslated.
     */
    private TSLMenuMessage.TSLMenu[] translateTSLMenu(TSLMenuMessage.TSLMenu[] tslMenus)
    {
        if(tslMenus != null && tslMenus.length != 0)
        {
            TranslateParameter parameter = new TranslateParameter();

            parameter.transKeys = new ArrayList<>();

            for(int i = 0; i < tslMenus.length; i++)
            {
                parameter.transKeys.add(tslMenus[i].title);
                parameter.transKeys.add(tslMenus[i].description);
            }

            // The source language is fixed to en-US and the category to TESLA; the target is the
            // user's culture.
            parameter.originLang = "en-US";

            parameter.destLang = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();

            parameter.category = "TESLA";

            // The hash covers keys, languages and category, so a culture change forces a new
            // request even for the same menu.
            String md5 = FileUtils.getMD5FromString(JSON.toJSONString(parameter));

            // On a cache hit, the earlier translated array is returned in place of the freshly
            // parsed one.
            if(!TextUtils.isEmpty(lastParameterMd5) && !TextUtils.isEmpty(md5) && md5.equals(lastParameterMd5) && lastTSLMenu != null)
            {
                Log.i("---TSL---", "use last request translate result.");

                return lastTSLMenu;
            }

            OperatingResult<TranslateResult> result = getContext().getApplicationContext().getApplicationUpdater().getAuthService().getTransResults(parameter);

            // The exact-length check makes the pair indexing below stay in bounds.
            if(result.isSuccess() && result.Result != null && result.Result.transValues != null && result.Result.transValues.length > 0
                    && result.Result.transValues.length == tslMenus.length * 2)
            {
                for(int i = 0; i < tslMenus.length; i++)
                {
                    tslMenus[i].title = result.Result.transValues[i * 2];

                    tslMenus[i].description = result.Result.transValues[i * 2 + 1];
                }

                // Entries are translated in place, so the cached lastTSLMenu is the same array
                // that is returned.
                lastParameterMd5 = md5;

                lastTSLMenu = tslMenus;

                Log.i("---TSL---", "request new translate result.");
            }
            else {
                Log.i("---TSL---", "request new translate result error.");
            }

        }

        return tslMenus;
    }

    @Override
    protected void onEnter(int oldProcessorType) {
    }

    @Override
    protected void onExit(int newProcessorType) {
    }
}
