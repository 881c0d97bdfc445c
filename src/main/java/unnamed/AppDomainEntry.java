package unnamed;

import java.util.AbstractMap;

/**
 * One app package and the web domain it belongs to.
 */
public final class AppDomainEntry extends AbstractMap.SimpleImmutableEntry<String, String> {
    public AppDomainEntry(String packageName, String domain) {
        super(packageName, domain);
    }
}
