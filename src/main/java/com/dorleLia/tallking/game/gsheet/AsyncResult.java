/*
 * Callback that receives a parsed JSON object when a download finishes.
 */
package com.dorleLia.tallking.game.gsheet;

import org.json.JSONObject;

public interface AsyncResult {
    void onResult(JSONObject object);
}
