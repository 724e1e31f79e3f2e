package com.gallarel.mybatis;

public class MyBatisThreadContext {
}
