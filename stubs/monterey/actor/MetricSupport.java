// Stand-in for the actor host's API, which can't be had here (see README): only the members this project calls.
package monterey.actor;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One actor's custom properties and metric provider, which the host reads back.
 */
public class MetricSupport {
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    private volatile MetricProvider metricProvider;

    public void setProperty(String key, String val) {
        properties.put(key, val);
    }

    public void clearProperty(String key) {
        properties.remove(key);
    }

    public void clearAllProperties() {
        properties.clear();
    }

    public void setMetricProvider(MetricProvider metricProvider) {
        this.metricProvider = metricProvider;
    }

    public void clearMetricProvider() {
        metricProvider = null;
    }

    public Map<String, String> getProperties() {
        return ImmutableMap.copyOf(properties);
    }

    /** The provider's metrics, empty when there is none. */
    public Map<String, String> getMetrics() {
        MetricProvider provider = metricProvider;
        return (provider == null) ? ImmutableMap.<String, String>of() : provider.getMetrics();
    }
}
