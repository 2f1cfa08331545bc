/*
 * One assigned variant, with its experiment, layer and variant ids and the info object taken from
 * the server or the cache.
 */
package app.abtest;

import org.json.JSONObject;

public class TargetVariant {
    public long expId;
    public long layerId;
    public long targetId;
    public JSONObject info;

    public TargetVariant() {
    }

    public TargetVariant(long expId, long layerId, long targetId, JSONObject info) {
        this.expId = expId;
        this.layerId = layerId;
        this.targetId = targetId;
        this.info = info;
    }

}
