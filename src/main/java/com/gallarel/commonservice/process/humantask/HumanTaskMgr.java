package com.gallarel.commonservice.process.humantask;

/**
 * The human task service of the form platform, registered in Spring under the name "HumanTaskMgr".
 * The mobile task list looks it up; the tasks themselves are read through the execution service.
 */
public class HumanTaskMgr {
}
