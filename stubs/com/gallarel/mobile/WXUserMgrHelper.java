package com.gallarel.mobile;

public class WXUserMgrHelper {
}
