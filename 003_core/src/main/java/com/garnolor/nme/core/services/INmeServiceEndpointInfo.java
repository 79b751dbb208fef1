package com.garnolor.nme.core.services;

import java.util.List;

/**
 * Describes an endpoint for the console and the REST interface: its label, its main info URL and
 * the info URLs of each service it serves.
 */
public interface INmeServiceEndpointInfo {

    String getLabel();

    String getMainInfoUrl();

    /**
     * Gives the info URLs of the given service on this endpoint.
     */
    List<NmeServiceInfoUrl> getServiceInfos(INmeService service);

    /**
     * A labelled URL.
     */
    class NmeServiceInfoUrl {
        /**
         * Both fields are set only in the constructor and have no setters.
         */
        private final String label;
        private final String url;

        public NmeServiceInfoUrl(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }
    }
}
