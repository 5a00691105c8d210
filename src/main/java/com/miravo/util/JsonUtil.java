/*
 * Turns JSON text into Gson objects and maps a parsed response onto a ReturnXmlVO. parseJsonStr
 * unwraps a JSON string literal once, and jsonToReturnVo copies four top-level strings and
 * flattens the data object into a BaseVO.
 */
package com.miravo.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miravo.vo.BaseVO;
import com.miravo.vo.ReturnXmlVO;

import java.util.Map;

public class JsonUtil {

    /**
     * 解析 JSON 对象文本；值为带引号的 JSON 文本时解析其内容。不是对象时抛出异常。
     */
    public static JsonObject parseJsonStr(String json) {
        if (json == null) {
            return null;
        }
        JsonElement element = JsonParser.parseString(json);
        // A quoted JSON text parses to a string primitive, so its content is parsed a second time;
        // only one level is unwrapped.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            element = JsonParser.parseString(element.getAsString());
        }
        // getAsJsonObject throws IllegalStateException for arrays, numbers or a string whose
        // content is not an object.
        return element.getAsJsonObject();
    }

    public static ReturnXmlVO jsonToReturnVo(JsonObject json) {
        ReturnXmlVO vo = new ReturnXmlVO();
        vo.setReturnFlag(getString(json, "returnFlag"));
        vo.setReturnDesc(getString(json, "returnDesc"));
        vo.setIswarning(getString(json, "iswarning"));
        vo.setWarningclass(getString(json, "warningclass"));
        JsonElement data = json.get("data");
        if (data != null && data.isJsonObject()) {
            BaseVO baseVO = new BaseVO();
            for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                // Primitives keep their text form (5 becomes "5"), JSON null stays null, and
                // nested arrays or objects are stored as their JSON text.
                baseVO.setValue(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.isJsonNull() ? null : value.toString());
            }
            vo.setBaseVO(baseVO);
        }
        return vo;
    }

    private static String getString(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A missing key and JSON null both give null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
