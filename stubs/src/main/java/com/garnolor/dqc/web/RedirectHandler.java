// Stand-in for the host's RedirectHandler: deployed on an HTTP listener at a path, it answers each
// request there with a redirect (302) to the target path or URL.
package com.garnolor.dqc.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectHandler extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final String target;

    /**
     * @param target path or URL the requests are redirected to, e.g. "/rest/"
     */
    public RedirectHandler(String target) {
        this.target = target;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.sendRedirect(target);
    }
}
