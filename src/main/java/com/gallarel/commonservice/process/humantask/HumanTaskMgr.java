package com.gallarel.commonservice.process.humantask;

public class HumanTaskMgr {
}
