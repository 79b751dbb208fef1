// Stand-in for the host's IDataHandle: a handle to data shared by the steps of one plan request.
package com.garnolor.dqc.commons.shareddata;

public interface IDataHandle {

    Object getData();
}
