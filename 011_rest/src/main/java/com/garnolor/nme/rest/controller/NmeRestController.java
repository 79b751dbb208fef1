/*
 * Catch-all controller: any GET, PUT, POST or DELETE request whose path no more specific mapping
 * claims lands on errorUrl. errorUrl always throws a ResponseException with status 400 that names
 * the method and URI.
 */
package com.garnolor.nme.rest.controller;

import com.garnolor.dqc.server.config.IServerConfig;
import com.garnolor.dqc.web.controller.ResponseException;
import com.garnolor.nme.rest.validation.QueryParamsValidator;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class NmeRestController extends NmeRestControllerBase {

    @Autowired
    public NmeRestController(IServerConfig serverConfig, QueryParamsValidator qpValidator) throws Exception {
        super(serverConfig);
    }

    /**
     * Spring prefers more specific patterns over "**", so this handler only receives otherwise
     * unmatched paths. Other HTTP methods, such as PATCH, are not routed here.
     */
    @RequestMapping(value = "**", method = {RequestMethod.GET, RequestMethod.PUT, RequestMethod.POST, RequestMethod.DELETE})
    @ResponseBody
    public Object errorUrl(HttpServletRequest request) {

        throw new ResponseException(request.getMethod() + " " + request.getRequestURI() + " is not valid request",
                HttpStatus.BAD_REQUEST);
    }
}
