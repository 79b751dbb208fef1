// Stand-in for the host's IWebRequestHandler: what a plug-in registers at the host's HTTP
// dispatcher under a path prefix.
package com.garnolor.dqc.web;

public interface IWebRequestHandler {

    /**
     * @param request the request (and its response)
     * @return true when the request was handled; false gives 404
     * @throws Exception error, answered with status 500 when nothing was written yet
     */
    boolean handleRequest(IWebRequest request) throws Exception;
}
