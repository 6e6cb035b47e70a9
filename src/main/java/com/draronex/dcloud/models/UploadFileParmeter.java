/*
 * Groups three nested parameter holders for file uploads; the outer class holds no state of its
 * own. Only PostUploadFileParmeter has behavior. It turns its fields into an ampersand-separated
 * query string, encoding some values with Uri.encode and leaving out optional values that are
 * empty.
 */
package com.draronex.dcloud.models;

import android.net.Uri;
import android.text.TextUtils;

public class UploadFileParmeter {

    public static class CustomUploadFileParmeter{
        public String path;
        public String savePath;
    }

    public static class ReqUploadFileParmeter {
        public String path;
        public boolean if_private;
        public String openid;

    }

    public static class PostUploadFileParmeter {
        public String url;
        public String md5;
        public String sno;
        public String src_file_name;
        public String source;
        public boolean if_private;
        public String openid;

        /**
         * md5 and sno are appended as they are, while openid, url and src_file_name go through
         * Uri.encode. openid, sno and src_file_name are skipped when null or empty, but md5, url,
         * source and if_private are always present. An & follows every pair except the last, so
         * the string never ends with one. For example, md5 m, url u and if_private false give
         * md5=m&url=u&source=APP&if_private=false.
         */
        public String toHttpGetParameter() {

            StringBuilder paramBuilder = new StringBuilder();

            paramBuilder.append("md5");
            paramBuilder.append("=");
            paramBuilder.append(md5);
            paramBuilder.append("&");

            if (!TextUtils.isEmpty(openid)) {

                paramBuilder.append("openid");
                paramBuilder.append("=");
                paramBuilder.append(Uri.encode(openid));

                paramBuilder.append("&");
            }

            if (!TextUtils.isEmpty(sno)) {

                paramBuilder.append("sno");
                paramBuilder.append("=");
                paramBuilder.append(sno);

                paramBuilder.append("&");
            }

            paramBuilder.append("url");
            paramBuilder.append("=");
            paramBuilder.append(Uri.encode(url));

            paramBuilder.append("&");

            if (!TextUtils.isEmpty(src_file_name)) {

                paramBuilder.append("src_file_name");

                paramBuilder.append("=");
                paramBuilder.append(Uri.encode(src_file_name));

                paramBuilder.append("&");
            }

            paramBuilder.append("source");
            paramBuilder.append("=");
            // The literal APP is sent whatever value the source field holds.
            paramBuilder.append("APP");

            paramBuilder.append("&");

            paramBuilder.append("if_private");
            paramBuilder.append("=");
            paramBuilder.append(if_private);


            return paramBuilder.toString();
        }

    }
}
