package com.gallarel.app.api;

public class BizException {
}
