package com.peldatix.jobs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.AppHarness;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what the page receives: each message is the JavaScript Cordova hands the page,
 * cordova.callbackFromNative('id',success,status,[payload],keepCallback).
 */
final class PageReplies {
    private static final Pattern CALLBACK = Pattern.compile(
            "cordova\\.callbackFromNative\\('([^']*)',(true|false),(\\d+),(.*),(true|false)\\);\\s*$", Pattern.DOTALL);
    /** PluginResult.Status.OK. */
    static final int OK = 1;

    final String callbackId;
    final int status;
    final Object payload;
    final boolean keep;

    private PageReplies(String callbackId, int status, Object payload, boolean keep) {
        this.callbackId = callbackId;
        this.status = status;
        this.payload = payload;
        this.keep = keep;
    }

    static PageReplies parse(String js) {
        Matcher m = CALLBACK.matcher(js);
        if (!m.find()) {
            return null;
        }
        JSONArray args = JSON.parseArray(m.group(4));
        return new PageReplies(m.group(1), Integer.parseInt(m.group(3)), args.isEmpty() ? null : args.get(0),
                Boolean.parseBoolean(m.group(5)));
    }

    String text() {
        return payload == null ? null : payload.toString();
    }

    /** The payload as the JSON object the plugin sent as text (an event, a profile, a result). */
    JSONObject json() {
        return JSON.parseObject(text());
    }

    /** An event's code, or null when the payload is no event. */
    String code() {
        try {
            return payload instanceof String && text().startsWith("{") ? json().getString("code") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The first message from index `from` on that matches, waited for while the app runs. */
    static PageReplies await(AppHarness app, int from, Predicate<PageReplies> match, long timeoutMillis) {
        String js = app.await(m -> {
            PageReplies r = parse(m);
            return r != null && match.test(r);
        }, timeoutMillis, from);
        return js == null ? null : parse(js);
    }

    /** The first answer with a result (not NO_RESULT) on a call's own callback. */
    static PageReplies reply(AppHarness app, String callbackId, long timeoutMillis) {
        return await(app, 0, r -> r.callbackId.equals(callbackId) && r.status != 0, timeoutMillis);
    }

    /** The data of the first event with this code on the event channel from index `from` on. */
    static JSONObject event(AppHarness app, String channel, int from, String code, long timeoutMillis) {
        PageReplies r = await(app, from, m -> m.callbackId.equals(channel) && code.equals(m.code()), timeoutMillis);
        return r == null ? null : r.json();
    }

    /** Opens the event channel as the page does first; returns its callback id. */
    static String openChannel(AppHarness app) {
        return app.exec("initJavascriptContext", "[]");
    }

    /** A commonPost call as the page makes it. */
    static String commonPost(AppHarness app, String type, String data) {
        JSONObject arg = new JSONObject();
        arg.put("type", type);
        arg.put("data", data);
        return app.exec("commonPost", "[" + arg.toJSONString() + "]");
    }
}
