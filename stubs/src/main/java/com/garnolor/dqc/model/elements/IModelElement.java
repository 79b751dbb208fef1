// Stand-in for the host's IModelElement: an element of a plan model with an id.
package com.garnolor.dqc.model.elements;

public interface IModelElement {

    String getId();
}
