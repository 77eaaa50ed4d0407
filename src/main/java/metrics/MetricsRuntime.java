/*
 * Keeps the identity that metrics are tagged with and writes each tracked event as an info log
 * line.
 */
package metrics;

import com.zb.live.sdk.LiveConfig;
import java.util.Map;
import log.SdkLog;

/** The metrics of a runtime: the identity events are tracked under; events go to the SDK log. */
public final class MetricsRuntime {
    public final LiveConfig config;
    public String userId, merchantId, lastEvent;

    public MetricsRuntime(LiveConfig config) {
        this.config = config;
    }

    public void track(String name, Map properties) {
        // lastEvent is recorded even while debug logging is off and nothing is printed; a null
        // userId or merchantId prints as null.
        lastEvent = name;
        SdkLog.info("Metrics", "track " + name + " user_id=" + userId + " merchant_id=" + merchantId + " " + properties);
    }
}
