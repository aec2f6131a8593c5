/*
 * Splits an IM message's msg JSON into its type string and its data, rendered back to text.
 */
package com.weldemex.eslive.athena.entity;

import com.weldemex.kuozhi.imserver.entity.MessageEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type and the data of an IM message, read from its msg text {"type":…,"data":{…}}.
 */
public class LiveMessageBody {
    private String type = "";
    private String data;

    /**
     * A null or unparsable msg leaves type empty and data null. A missing type key also yields an
     * empty string, and data that is an object or array becomes its JSON text.
     */
    public LiveMessageBody(MessageEntity messageEntity) {
        try {
            JSONObject body = new JSONObject(messageEntity.getMsg());
            type = body.optString("type");
            Object value = body.opt("data");
            data = value == null ? null : value.toString();
        } catch (JSONException | NullPointerException e) {
            data = null;
        }
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
