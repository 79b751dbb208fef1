// Stand-in for the host's FormSubmitButton: submits the page's form with an action id, which the
// page step gets in doPost (request parameter FormSubmitButton.ACTION_PARAMETER).
package com.garnolor.dqc.web.page.elements;

public class FormSubmitButton extends Button {

    /** the request parameter carrying the action id of the button pressed */
    public static final String ACTION_PARAMETER = "__action";

    public FormSubmitButton(String actionId, String label) {
        super(label);
        setAttribute("type", "submit");
        setAttribute("name", ACTION_PARAMETER);
        setAttribute("value", actionId);
    }
}
