package com.gallarel.office.flow;

public class BizTaskVO {
}
