// Stand-in for the host's IEwfTaskExecutable: one run of a workflow task, created by its configuration bean.
package com.garnolor.adt.core;

public interface IEwfTaskExecutable {

    TaskResult run() throws Exception;
}
