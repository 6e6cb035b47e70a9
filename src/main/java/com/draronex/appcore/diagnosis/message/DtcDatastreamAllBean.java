/*
 * Holds a diagnostic report and writes it to JSON by hand. The report has vehicle header strings,
 * per-module ECU entries, trouble codes and live data streams, and separate freeze-frame groups
 * keyed by trouble code. Each level's toJson writes its own fields and then calls toJson on its
 * children, so one call on the top bean walks the whole tree, writing null strings as empty
 * strings and null arrays as empty arrays. The nested DtcCdsAllBean is a slimmer shape: covertTo
 * copies the title, module names and trouble codes, and attaches to each trouble code the
 * freeze-frame readings whose code matches it.
 */
package com.draronex.appcore.diagnosis.message;

import android.text.TextUtils;

import java.io.Serializable;

public class DtcDatastreamAllBean implements Serializable {
    /**
     * One freeze-frame reading, written as three JSON strings with null fields as empty strings;
     * for example name "RPM", value null and unit "rpm" give
     * {"name":"RPM","value":"","unit":"rpm"}.
     */
    public static class FrozenDataStream {
        public String name;
        public String value;
        public String unit;

        public String toJson() {
            return "{\"name\":\"" + (this.name == null ? "" : this.name) +
                    "\",\"value\":\"" + (this.value == null ? "" : this.value) +
                    "\",\"unit\":\"" + (this.unit == null ? "" : this.unit) +
                    "\"}";
        }
    }

    /**
     * One name/value entry listed in a module's ecu array, written with the same null-to-empty
     * rule.
     */
    public static class ECUInfo {
        public String name;
        public String value;

        public String toJson() {
            return "{\"name\":\"" + (this.name == null ? "" : this.name) +
                    "\",\"value\":\"" + (this.value == null ? "" : this.value) +
                    "\"}";
        }
    }

    /**
     * Freeze-frame group for one trouble code; covertTo compares its code with TroubleCode.code to
     * decide which readings to attach.
     */
    public static class Freezon {
        public String code;
        public FrozenDataStream[] dataStream;

        public String toJson() {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("\"code\":\"").append(this.code == null ? "" : this.code).append("\"");

            builder.append(",\"dataStream\":[");
            // A null dataStream still yields "dataStream":[], so the key is always present; each
            // element must be non-null because its toJson is called directly.
            if (this.dataStream != null) {
                for (int i = 0; i < this.dataStream.length; i++) {
                    builder.append(this.dataStream[i].toJson());
                    // A comma follows every element but the last, so three elements give a,b,c
                    // with no trailing comma; every array loop in this file uses the same pattern.
                    if (i < this.dataStream.length - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append("]");
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * One block of freeze-frame groups; a report can hold several blocks in freezonData, and
     * covertTo searches them in array order.
     */
    public static class FreezonData {
        public boolean isNoTrouble;
        public Freezon[] freezon;

        public String toJson() {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            // The flag is written unquoted as a JSON boolean under the key noTrouble, so
            // isNoTrouble true with freezon null gives {"noTrouble":true,"freezon":[]}. covertTo
            // does not read this flag.
            builder.append("\"noTrouble\":").append(this.isNoTrouble ? "true" : "false");

            builder.append(",\"freezon\":[");
            if (this.freezon != null) {
                for (int i = 0; i < this.freezon.length; i++) {
                    builder.append(this.freezon[i].toJson());
                    if (i < this.freezon.length - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append("]");
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * One live data reading; all five fields are strings and are written as JSON strings, max and
     * min included.
     */
    public static class DataStream {
        public String name;
        public String text;
        public String unit;
        public String max;
        public String min;

        public String toJson() {
            return "{\"name\":\"" + (this.name == null ? "" : this.name) +
                    "\",\"text\":\"" + (this.text == null ? "" : this.text) +
                    "\",\"unit\":\"" + (this.unit == null ? "" : this.unit) +
                    "\",\"max\":\"" + (this.max == null ? "" : this.max) +
                    "\",\"min\":\"" + (this.min == null ? "" : this.min) +
                    "\"}";
        }
    }

    /**
     * One trouble code of a module; code is the key covertTo uses to look up freeze-frame data,
     * and code, text and state are the only fields it copies.
     */
    public static class TroubleCode {
        public String code;
        public String text;
        public String state;

        public String toJson() {
            return "{\"code\":\"" + (this.code == null ? "" : this.code) +
                    "\",\"text\":\"" + (this.text == null ? "" : this.text) +
                    "\",\"state\":\"" + (this.state == null ? "" : this.state) +
                    "\"}";
        }
    }

    /**
     * One diagnosed module; toJson writes name, then the ecu, troubleCode and dataStream arrays in
     * that fixed order, each written as [] when null.
     */
    public static class ModuleData {
        public String name;
        public ECUInfo[] ecu;
        public TroubleCode[] troubleCode;
        public DataStream[] dataStream;

        public String toJson() {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("\"name\":\"").append(this.name == null ? "" : this.name).append("\"");

            builder.append(",\"ecu\":[");
            if (this.ecu != null) {
                for (int i = 0; i < this.ecu.length; i++) {
                    builder.append(this.ecu[i].toJson());
                    if (i < this.ecu.length - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append("]");

            builder.append(",\"troubleCode\":[");
            if (this.troubleCode != null) {
                for (int i = 0; i < this.troubleCode.length; i++) {
                    builder.append(this.troubleCode[i].toJson());
                    if (i < this.troubleCode.length - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append("]");

            builder.append(",\"dataStream\":[");
            if (this.dataStream != null) {
                for (int i = 0; i < this.dataStream.length; i++) {
                    builder.append(this.dataStream[i].toJson());
                    if (i < this.dataStream.length - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append("]");
            builder.append("}");
            return builder.toString();
        }
    }

    /**
     * Header strings, each written as a JSON string by toJson; of these, only title is carried
     * over by covertTo.
     */
    public String title;
    public String vin;
    public String mileage;
    public String modelName;
    public String vehicleName;
    public String diagPath;
    public String serialNum;
    /**
     * Per-module results; covertTo keeps only each module's name and trouble codes.
     */
    public ModuleData[] moduleData;
    /**
     * Freeze-frame blocks that covertTo searches by trouble code.
     */
    public FreezonData[] freezonData;

    /**
     * Writes the seven header strings first, then moduleData and freezonData. Every key is emitted
     * even when its field is null, so a new bean gives seven empty strings and two empty arrays.
     */
    public String toJson() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"title\":\"").append(this.title == null ? "" : this.title).append("\"");
        builder.append(",\"vin\":\"").append(this.vin == null ? "" : this.vin).append("\"");
        builder.append(",\"mileage\":\"").append(this.mileage == null ? "" : this.mileage).append("\"");
        builder.append(",\"modelName\":\"").append(this.modelName == null ? "" : this.modelName).append("\"");
        builder.append(",\"vehicleName\":\"").append(this.vehicleName == null ? "" : this.vehicleName).append("\"");
        builder.append(",\"diagPath\":\"").append(this.diagPath == null ? "" : this.diagPath).append("\"");
        builder.append(",\"serialNum\":\"").append(this.serialNum == null ? "" : this.serialNum).append("\"");

        builder.append(",\"moduleData\":[");
        if (this.moduleData != null) {
            for (int i = 0; i < this.moduleData.length; i++) {
                builder.append(this.moduleData[i].toJson());
                if (i < this.moduleData.length - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append("]");

        builder.append(",\"freezonData\":[");
        if (this.freezonData != null) {
            for (int i = 0; i < this.freezonData.length; i++) {
                builder.append(this.freezonData[i].toJson());
                if (i < this.freezonData.length - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append("]");
        builder.append("}");
        return builder.toString();
    }


    /**
     * Slimmer report in which each trouble code carries its own freeze-frame readings instead of
     * pointing into a separate freezonData list; it is filled by covertTo and written by its own
     * toJson.
     */
    public static class DtcCdsAllBean implements Serializable {
        public static class FrozenDataStreamInner {
            public String name;
            public String value;
            public String unit;

            /**
             * Same JSON shape and null handling as FrozenDataStream.
             */
            public String toJson() {
                return "{\"name\":\"" + (this.name == null ? "" : this.name) +
                        "\",\"value\":\"" + (this.value == null ? "" : this.value) +
                        "\",\"unit\":\"" + (this.unit == null ? "" : this.unit) +
                        "\"}";
            }
        }

        /**
         * Trouble code plus the readings matched to it; dataStream stays null when covertTo finds
         * no match, and toJson then writes "dataStream":[].
         */
        public static class TroubleCodeInner {
            public String code;
            public String text;
            public String state;
            public FrozenDataStreamInner[] dataStream;

            public String toJson() {
                StringBuilder builder = new StringBuilder();
                builder.append("{");
                builder.append("\"code\":\"").append(this.code == null ? "" : this.code).append("\"");
                builder.append(",\"text\":\"").append(this.text == null ? "" : this.text).append("\"");
                builder.append(",\"state\":\"").append(this.state == null ? "" : this.state).append("\"");

                builder.append(",\"dataStream\":[");
                if (this.dataStream != null) {
                    for (int i = 0; i < this.dataStream.length; i++) {
                        builder.append(this.dataStream[i].toJson());
                        if (i < this.dataStream.length - 1) {
                            builder.append(",");
                        }
                    }
                }
                builder.append("]");
                builder.append("}");
                return builder.toString();
            }
        }


        /**
         * Module name and trouble codes only; the source module's ECU entries and live data
         * streams are not carried here.
         */
        public static class ModuleDataInner {
            public String name;
            public TroubleCodeInner[] troubleCode;

            public String toJson() {
                StringBuilder builder = new StringBuilder();
                builder.append("{");
                builder.append("\"name\":\"").append(this.name == null ? "" : this.name).append("\"");

                builder.append(",\"troubleCode\":[");
                if (this.troubleCode != null) {
                    for (int i = 0; i < this.troubleCode.length; i++) {
                        builder.append(this.troubleCode[i].toJson());
                        if (i < this.troubleCode.length - 1) {
                            builder.append(",");
                        }
                    }
                }
                builder.append("]");
                builder.append("}");
                return builder.toString();
            }
        }

        public ModuleDataInner[] moduleData;
        public String title;

        /**
         * Writes title then moduleData, so the empty bean returned by covertTo(null) gives
         * {"title":"","moduleData":[]}.
         */
        public String toJson() {
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            builder.append("\"title\":\"").append(this.title == null ? "" : this.title).append("\"");

            builder.append(",\"moduleData\":[");
            if (this.moduleData != null) {
                for (int i = 0; i < this.moduleData.length; i++) {
                    builder.append(this.moduleData[i].toJson());
                    if (i < this.moduleData.length - 1) {
                        builder.append(",");
                    }
                }
            }
            builder.append("]");
            builder.append("}");
            return builder.toString();
        }

        /**
         * Builds a new DtcCdsAllBean from the report and never returns null; a null argument gives
         * a bean whose fields are all null. Strings are shared by reference, but each array and
         * nested object is newly created, so later changes to the result's arrays do not touch the
         * source.
         */
        public static DtcCdsAllBean covertTo(DtcDatastreamAllBean datastreamBean) {
            DtcCdsAllBean cdsAllBean = new DtcCdsAllBean();

            if (datastreamBean != null) {
                cdsAllBean.title = datastreamBean.title;
                // An empty or null source array leaves the target array null rather than
                // zero-length; toJson writes both as [], so the output is the same. Elements are
                // read without null checks, so each module, trouble code, block, group and reading
                // must be non-null.
                if (datastreamBean.moduleData != null && datastreamBean.moduleData.length > 0) {
                    cdsAllBean.moduleData = new ModuleDataInner[datastreamBean.moduleData.length];
                    for (int i = 0; i < datastreamBean.moduleData.length; i++) {
                        cdsAllBean.moduleData[i] = new ModuleDataInner();
                        cdsAllBean.moduleData[i].name = datastreamBean.moduleData[i].name;
                        if (datastreamBean.moduleData[i].troubleCode != null && datastreamBean.moduleData[i].troubleCode.length > 0) {
                            cdsAllBean.moduleData[i].troubleCode = new TroubleCodeInner[datastreamBean.moduleData[i].troubleCode.length];
                            for (int j = 0; j < datastreamBean.moduleData[i].troubleCode.length; j++) {
                                cdsAllBean.moduleData[i].troubleCode[j] = new TroubleCodeInner();
                                cdsAllBean.moduleData[i].troubleCode[j].code = datastreamBean.moduleData[i].troubleCode[j].code;
                                cdsAllBean.moduleData[i].troubleCode[j].text = datastreamBean.moduleData[i].troubleCode[j].text;
                                cdsAllBean.moduleData[i].troubleCode[j].state = datastreamBean.moduleData[i].troubleCode[j].state;
                                // Searches every block for freeze-frame data for this trouble
                                // code, in block order.
                                if (datastreamBean.freezonData != null && datastreamBean.freezonData.length > 0) {
                                    // isFind stops the outer block loop once readings have been
                                    // copied; the inner group loop is left by the break below.
                                    boolean isFind = false;
                                    for (int k = 0; k < datastreamBean.freezonData.length && !isFind; k++) {
                                        if (datastreamBean.freezonData[k].freezon != null && datastreamBean.freezonData[k].freezon.length > 0) {
                                            for (int m = 0; m < datastreamBean.freezonData[k].freezon.length; m++) {
                                                // TextUtils.equals treats two null codes as equal,
                                                // so a trouble code with a null code can match a
                                                // group whose code is also null.
                                                if (TextUtils.equals(datastreamBean.moduleData[i].troubleCode[j].code, datastreamBean.freezonData[k].freezon[m].code)) {
                                                    // A matching group with no readings is skipped and
                                                    // the search goes on. For example, if block 0 has
                                                    // P0101 with dataStream null and block 1 has P0101
                                                    // with two readings, block 0 is passed over, and
                                                    // block 1's two readings are copied before the
                                                    // search ends.
                                                    if (datastreamBean.freezonData[k].freezon[m].dataStream != null && datastreamBean.freezonData[k].freezon[m].dataStream.length > 0) {
                                                        isFind = true;
                                                        cdsAllBean.moduleData[i].troubleCode[j].dataStream = new FrozenDataStreamInner[datastreamBean.freezonData[k].freezon[m].dataStream.length];
                                                        for (int n = 0; n < datastreamBean.freezonData[k].freezon[m].dataStream.length; n++) {
                                                            cdsAllBean.moduleData[i].troubleCode[j].dataStream[n] = new FrozenDataStreamInner();
                                                            cdsAllBean.moduleData[i].troubleCode[j].dataStream[n].name = datastreamBean.freezonData[k].freezon[m].dataStream[n].name;
                                                            cdsAllBean.moduleData[i].troubleCode[j].dataStream[n].value = datastreamBean.freezonData[k].freezon[m].dataStream[n].value;
                                                            cdsAllBean.moduleData[i].troubleCode[j].dataStream[n].unit = datastreamBean.freezonData[k].freezon[m].dataStream[n].unit;
                                                        }
                                                        // Only the first usable match is copied; later
                                                        // groups with the same code are ignored.
                                                        break;
                                                    }
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return cdsAllBean;
        }
    }
}
