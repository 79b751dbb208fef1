// Stand-in for the host's IRenderingContext: what page elements may need while rendering (the
// request, the message resources, the base URL of the page).
package com.garnolor.dqc.web.page.elements;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.web.IWebRequest;

public interface IRenderingContext {

    IWebRequest getRequest();

    IMessageResources getMessageResources();

    /** @return the URL relative links of the page resolve against ("" for the current one) */
    String getBaseUrl();
}
