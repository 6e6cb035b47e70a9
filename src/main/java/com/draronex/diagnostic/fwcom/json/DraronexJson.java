/*
 * Serializes any object to a JSON string through fastjson, writing dates as "yyyy-MM-dd HH:mm:ss".
 */
package com.draronex.diagnostic.fwcom.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class DraronexJson {

	public static final String toJsonString(Object command) {
		// Null numbers become 0, null booleans false, null lists [], and other null fields stay as
		// keys; fields are sorted, and repeated objects are written in full instead of as
		// references.
		return JSON.toJSONStringWithDateFormat(command, "yyyy-MM-dd HH:mm:ss"
				, SerializerFeature.WriteNullListAsEmpty//value为null的list输出为[]
				, SerializerFeature.SortField
				, SerializerFeature.WriteNullBooleanAsFalse
				, SerializerFeature.DisableCircularReferenceDetect
				, SerializerFeature.WriteNullNumberAsZero
				, SerializerFeature.WriteDateUseDateFormat
				, SerializerFeature.WriteMapNullValue
		);
	}
}
