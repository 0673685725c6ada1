/*
 * has() is true only when json is non-null and the key holds a value other than JSON null.
 */
package com.misatix.minecraft.utils;

import org.json.JSONObject;

/** JSON helpers. */
public class JUtils {

    public boolean has(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }
}
