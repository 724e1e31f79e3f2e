package com.gallarel.commonservice.tool;

public class ToolMgr {
}
