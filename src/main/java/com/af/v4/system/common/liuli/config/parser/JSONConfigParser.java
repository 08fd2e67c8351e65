/*
 * Passes a JSON-type config through unchanged: parse returns the very object it receives.
 */
package com.af.v4.system.common.liuli.config.parser;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;

public class JSONConfigParser extends ConfigParser {

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.JSON;
    }

    @Override
    public JSONObject parse(JSONObject source) {
        return source;
    }
}
