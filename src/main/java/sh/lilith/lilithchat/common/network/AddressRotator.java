/*
 * Keeps the current server host from a copied list and moves to the next one after every fifth
 * reported failure, wrapping past the end; with no hosts set, the SDK's biz name is returned
 * instead.
 */
package sh.lilith.lilithchat.common.network;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.sdk.SdkSettings;

public class AddressRotator {

    public static final AddressRotator INSTANCE = new AddressRotator();

    public static AddressRotator getInstance() {
        return INSTANCE;
    }

    /**
     * Left null until setHosts gives a non-empty list; setHosts keeps a copy of the given hosts.
     */
    private List<String> hosts;
    private int failCount = 0;
    private int hostIndex = -1;


    private AddressRotator() {

    }

    public void setHosts(List<String> hosts) {
        if (hosts != null && hosts.size() > 0) {
            this.hosts = new ArrayList<>(hosts);
            hostIndex = 0;
        }
    }

    public void onRequestFailed() {
        failCount++;
        // With hosts A and B, the fifth failure switches to B and the tenth back to A.
        if (failCount >= 5) {
            switchHost();
        }
    }

    private void switchHost() {

        if (hosts == null || hosts.size() == 0) {
            return;
        }

        // failCount is reset only when there are hosts to switch to.
        failCount = 0;
        hostIndex++;
        if (hostIndex >= hosts.size()) {
            hostIndex = 0;
        }
    }

    public String getCurrentHost() {

        if (hosts == null || hosts.size() == 0) {
            return SdkSettings.getInstance().getBizName();
        }

        if (hostIndex < 0 || hostIndex >= hosts.size()) {
            hostIndex = 0;
        }

        return hosts.get(hostIndex);
    }

}
