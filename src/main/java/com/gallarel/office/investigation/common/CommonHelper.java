package com.gallarel.office.investigation.common;

public class CommonHelper {
}
