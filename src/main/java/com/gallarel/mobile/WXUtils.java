package com.gallarel.mobile;

public class WXUtils {
}
